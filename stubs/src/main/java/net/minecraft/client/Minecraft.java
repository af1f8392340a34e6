// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client. The host sets the player, level, connection and server, and runs the queued tasks;
 * setScreen opens a screen at the window's gui size.
 */
public class Minecraft {
    /**
     * Always false in this stub, while Minecraft sets it from the operating system the client runs
     * on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private Entity cameraEntity;

    private final Window window = new Window();
    private final DeltaTracker timer = new DeltaTracker();
    private final SoundManager soundManager = new SoundManager();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final SkinManager skinManager = new SkinManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderTarget mainRenderTarget;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PackRepository packRepository = new PackRepository(List.of(new Pack("vanilla", Component.literal("Default"))));

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        ItemInHandRenderer hands = new ItemInHandRenderer();
        this.gameRenderer = new GameRenderer(this, hands);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, hands);
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        packRepository.setSelected(List.of("vanilla"));
    }

    /** The one client; made on first use, its game directory is the run folder. */
    public static synchronized Minecraft getInstance() {
        // Here the client is made lazily on first call, with its game directory taken from a
        // system property or the temp folder; in Minecraft the instance is set while the client
        // starts, and the directory comes from the launch arguments.
        if (instance == null) {
            String run = System.getProperty("forbiddennpc.run",
                    new File(System.getProperty("java.io.tmpdir"), "forbiddennpc-run").getPath());
            instance = new Minecraft(new File(run));
        }
        return instance;
    }

    /** Closes the open screen (removed()) and opens the new one at the gui size. */
    public void setScreen(Screen next) {
        // A null screen is kept as given here, while Minecraft opens the title screen when no
        // level is loaded, or the death screen when the player is dying, and also grabs or
        // releases the mouse.
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    /**
     * Always queued here until runTasks is called, while Minecraft may run the task at once when
     * called on the client thread.
     */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Host side: runs the tasks queued with execute(), as the client thread does each frame. */
    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /**
     * Falls back to the player when no camera is set, while Minecraft returns its camera field as
     * it stands.
     */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return packRepository;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
