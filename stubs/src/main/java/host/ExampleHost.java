// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: the example host that starts the mod
// as FML would and plays one player's part from standard input.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.veltalio.forbiddennpc.ForbiddenNPC;
import dev.ftb.mods.ftblibrary.icon.ItemIcon;
import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import org.lwjgl.glfw.GLFW;

/** Starts the mod, makes a flat world with one operator in creative mode, and plays that player's part. */
public final class ExampleHost {
    public final IEventBus modBus = BusBuilder.builder().build();
    public final Minecraft mc = Minecraft.getInstance();
    public final IntegratedServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final LocalPlayer client;
    public final RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
    public final RegisterMenuScreensEvent menuScreens = new RegisterMenuScreensEvent();
    public final RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
    /** JEI's runtime, when JEI is present: its ingredient list is what JEI shows. */
    public final IJeiRuntime jei = new IJeiRuntime();

    private static ExampleHost started;
    private double mouseX, mouseY;

    /** The host of this process: the mod starts once, as in the game. */
    public static synchronized ExampleHost start() {
        if (started == null) started = new ExampleHost();
        return started;
    }

    private ExampleHost() {
        // 1. the mod bus, the container, the mod, and the subscriber classes on the bus their annotation names (the
        // optional mods present are those the setting forbiddennpc.mods names, see ModList)
        ModContainer container = new ModContainer(ForbiddenNPC.MODID, "Forbidden NPC", ForbiddenNPC.VERSION);
        if (ModList.get().isLoaded("kubejs")) loadKubePlugins();
        new ForbiddenNPC(modBus, container);
        for (Class<?> c : annotated(EventBusSubscriber.class))
            (c.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);

        // 2. the registration events
        modBus.post(new RegisterEvent());
        EntityAttributeCreationEvent attributes = modBus.post(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(keys);
        EntityRenderersEvent.RegisterLayerDefinitions layerDefs = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        for (Map.Entry<ModelLayerLocation, java.util.function.Supplier<LayerDefinition>> e : layerDefs.layers.entrySet())
            mc.getEntityModels().register(e.getKey(), e.getValue().get());
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderers.renderers.forEach(this::renderer);
        modBus.post(layers);
        modBus.post(menuScreens);
        modBus.post(new RegisterShadersEvent(mc.getResourceManager()));
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        for (PreparableReloadListener l : reload.listeners) l.reload(mc.getResourceManager());
        modBus.post(new FMLClientSetupEvent());

        // 3. a server with one flat level and one operator in creative mode, logged in
        Path world = FMLPaths.GAMEDIR.get().resolve("world");
        server = new IntegratedServer(world);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(Level.OVERWORLD, level);
        for (int x = -32; x <= 32; x++)
            for (int z = -32; z <= 32; z++) level.setBlock(new BlockPos(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        ServerLifecycleHooks.setCurrentServer(server);
        mc.setSingleplayerServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server.setSingleplayerProfile(profile);
        player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        player.setPos(0.5, 0, 0.5);
        player.setGameMode(GameType.CREATIVE);
        player.setPermissionLevel(4);
        server.getPlayerList().placeNewPlayer(player);
        mc.level = new ClientLevel(level);
        client = new LocalPlayer(mc.level, profile);
        client.setPos(0.5, 0, 0.5);
        client.getAbilities().instabuild = true;
        client.setPermissionLevel(4);
        mc.player = client;
        mc.setCameraEntity(client);
        ServerPlayer.menuOpenListener = this::openMenu;
        ServerPlayer.teleportListener = p -> {
            if (p == player) client.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        };
        ServerPlayer.abilitiesListener = p -> {
            if (p == player) {
                var a = client.getAbilities();
                a.instabuild = p.getAbilities().instabuild; a.invulnerable = p.getAbilities().invulnerable;
                a.mayfly = p.getAbilities().mayfly; a.flying = p.getAbilities().flying;
            }
        };
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // JEI, when present, lists every item and hands its runtime to each @JeiPlugin.
        if (ModList.get().isLoaded("jei")) {
            jei.getIngredientManager().addIngredientsAtRuntime(VanillaTypes.ITEM_STACK,
                    java.util.stream.StreamSupport.stream(BuiltInRegistries.ITEM.spliterator(), false)
                            .map(ItemStack::new).filter(st -> !st.isEmpty()).toList());
            for (Class<?> c : annotated(JeiPlugin.class)) {
                try {
                    ((IModPlugin) c.getDeclaredConstructor().newInstance()).onRuntimeAvailable(jei);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot start the JEI plugin " + c, e);
                }
            }
        }
        // FTB Quests, when present, gives the client its quest book: one chapter with one quest.
        if (ModList.get().isLoaded("ftbquests")) {
            ClientQuestFile.INSTANCE = new ClientQuestFile();
            new Quest(new Chapter(ClientQuestFile.INSTANCE, 1L, net.minecraft.network.chat.Component.literal("Start")),
                    0x1A2BL, net.minecraft.network.chat.Component.literal("Gather wood"), new ItemIcon(new ItemStack(Items.WRITABLE_BOOK)));
        }
    }

    /** KubeJS, when present, loads the plugins that mods list in kubejs.plugins.txt. */
    private static void loadKubePlugins() {
        try {
            dev.latvian.mods.kubejs.event.EventGroupRegistry.loadPlugins(ExampleHost.class.getClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the KubeJS plugins", e);
        }
    }

    /** The mod's classes that carry an annotation, found in its class folder as FML and JEI scan them. */
    private static List<Class<?>> annotated(Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Class<?>> found = new ArrayList<>();
        try {
            Path root = Path.of(ForbiddenNPC.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String pkg = ForbiddenNPC.class.getPackageName().replace('.', File.separatorChar);
            try (var files = Files.walk(root.resolve(pkg))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(p).toString();
                    if (!name.endsWith(".class") || name.contains("$")) continue;
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'), false,
                            ExampleHost.class.getClassLoader());
                    if (c.isAnnotationPresent(annotation)) found.add(c);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot scan the mod's classes", e);
        }
        return found;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderer(EntityType<?> type, EntityRendererProvider<?> provider) {
        mc.getEntityRenderDispatcher().register((EntityType) type, (EntityRendererProvider) provider);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openMenu(ServerPlayer who, net.minecraft.world.inventory.AbstractContainerMenu menu,
                          net.minecraft.network.chat.Component title, net.minecraft.network.RegistryFriendlyByteBuf data) {
        MenuScreens.ScreenConstructor ctor = menuScreens.screens.get(menu.getType());
        if (ctor != null) mc.setScreen((Screen) ctor.create(menu, client.getInventory(), title));
    }

    // -- the player's part ---------------------------------------------------------------------

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
            for (int s = 0; s < player.getInventory().getContainerSize(); s++) // the server's changed slots reach the client
                if (!ItemStack.matches(player.getInventory().getItem(s), client.getInventory().getItem(s)))
                    client.getInventory().setItem(s, player.getInventory().getItem(s).copy());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            mc.runTasks();
            if (mc.screen != null) mc.screen.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            paint(); // the client draws a frame after each tick
        }
    }

    /** A chat command typed by the player. */
    public void command(String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        tick(1);
    }

    /** Turns both sides of the player toward a point and aims at what lies there. */
    public void look(double x, double y, double z) {
        for (Player p : List.of(player, client)) {
            Vec3 d = new Vec3(x, y, z).subtract(p.getEyePosition());
            float yaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
            float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
            p.setYRot(yaw);
            p.setXRot(pitch);
            p.setYHeadRot(yaw);
        }
        aim();
        tick(1); // turning takes the game a tick, so the client sees the new aim before the next click
    }

    /** Walks both sides of the player to a point in a straight line, a step a tick at the game's walking pace (4.317 blocks a second). */
    public void walk(double x, double y, double z) {
        Vec3 to = new Vec3(x, y, z);
        for (Vec3 at = client.position(); !at.equals(to); ) {
            Vec3 d = to.subtract(at);
            at = d.length() <= 0.21585 ? to : at.add(d.normalize().scale(0.21585));
            float yaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
            for (Player p : List.of(player, client)) {
                p.setPos(at.x, at.y, at.z);
                p.setYRot(yaw);
                p.setYHeadRot(yaw);
                p.setOnGround(true);
            }
            tick(1);
        }
    }

    /** A chat line of the player: the client's chat event may take it, else the server's chat shows it to everyone. */
    public void chat(String text) {
        if (!NeoForge.EVENT_BUS.post(new ClientChatEvent(text)).isCanceled())
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                p.sendSystemMessage(net.minecraft.network.chat.Component.literal("<" + player.getScoreboardName() + "> " + text));
        tick(1);
    }

    private void aim() {
        Vec3 eye = client.getEyePosition();
        Vec3 end = eye.add(client.getViewVector(1.0F).scale(5.0));
        mc.hitResult = client.pick(5.0, 1.0F, false);
        double best = mc.hitResult.getLocation().distanceToSqr(eye);
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(eye, end).inflate(1.0), e -> e != player)) {
            var hit = e.getBoundingBox().clip(eye, end);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < best) {
                best = hit.get().distanceToSqr(eye);
                mc.hitResult = new EntityHitResult(e, hit.get());
            }
        }
    }

    /** Right click (use) or left click (attack) on what the player aims at, with the held item. */
    public void click(boolean use, boolean shift) {
        client.setShiftKeyDown(shift);
        player.setShiftKeyDown(shift);
        aim();
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(use ? 1 : 0);
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
            if (mc.hitResult instanceof EntityHitResult hit) {
                Entity target = level.getEntity(hit.getEntity().getId());
                if (use) player.interactOn(target, InteractionHand.MAIN_HAND);
                else player.attack(target);
            } else if (mc.hitResult instanceof BlockHitResult hit && hit.getType() != HitResult.Type.MISS) {
                if (use) player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
                else player.gameMode.handleBlockBreakAction(hit.getBlockPos());
            }
        }
        tick(1);
        client.setShiftKeyDown(false);
        player.setShiftKeyDown(false);
    }

    /** Puts an item in the player's hand, on both sides. */
    public void give(String id, int count) {
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.contains(":") ? id : "minecraft:" + id));
        for (Player p : List.of(player, client)) p.getInventory().setItem(p.getInventory().selected, new ItemStack(item, count));
    }

    /**
     * Presses a key: a key mapping's name, or a key such as G, 1, ESCAPE or LEFT_ALT, with modifiers held
     * (ctrl+z, ctrl+shift+z); it goes to the open screen if any, else to the mappings bound to it and the key event.
     */
    public void key(String name) {
        key(name, 1);
    }

    /** Presses a key and holds it down for some ticks (e.g. key.sneak for 25 ticks). */
    public void key(String name, int ticks) {
        String[] parts = name.split("\\+");
        String last = parts[parts.length - 1];
        KeyMapping named = KeyMapping.ALL.stream().filter(k -> k.getName().equals(last)).findFirst().orElse(null);
        int code = named != null ? named.getKey().getValue() : keyCode(last);
        int mods = hold(name.substring(0, Math.max(0, name.lastIndexOf('+'))));
        try {
            if (mc.screen != null) {
                mc.screen.keyPressed(code, 0, mods);
            } else {
                List<KeyMapping> bound = KeyMapping.ALL.stream()
                        .filter(k -> k == named || code != GLFW.GLFW_KEY_UNKNOWN && k.getKey().getValue() == code).toList();
                bound.forEach(k -> k.setDown(true));
                NeoForge.EVENT_BUS.post(new InputEvent.Key(code, GLFW.GLFW_PRESS, mods));
                tick(ticks);
                bound.forEach(k -> k.setDown(false));
                NeoForge.EVENT_BUS.post(new InputEvent.Key(code, GLFW.GLFW_RELEASE, mods));
            }
            tick(1);
        } finally {
            InputConstants.HELD.clear();
        }
    }

    /** Holds modifier keys such as shift or ctrl+shift down (until HELD is cleared); gives their GLFW bits. */
    private static int hold(String names) {
        int mods = 0;
        for (String n : names.split("\\+")) {
            if (n.isEmpty()) continue;
            int[] m = MODIFIERS.get(n.toLowerCase());
            if (m == null) throw new IllegalArgumentException("no modifier " + n);
            mods |= m[0];
            InputConstants.HELD.add(m[1]);
        }
        return mods;
    }

    private static final Map<String, int[]> MODIFIERS = Map.of(
            "shift", new int[] {GLFW.GLFW_MOD_SHIFT, GLFW.GLFW_KEY_LEFT_SHIFT},
            "ctrl", new int[] {GLFW.GLFW_MOD_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL},
            "alt", new int[] {GLFW.GLFW_MOD_ALT, GLFW.GLFW_KEY_LEFT_ALT});
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
            Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("ENTER", GLFW.GLFW_KEY_ENTER), Map.entry("TAB", GLFW.GLFW_KEY_TAB),
            Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("DELETE", GLFW.GLFW_KEY_DELETE),
            Map.entry("LEFT", GLFW.GLFW_KEY_LEFT), Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT),
            Map.entry("UP", GLFW.GLFW_KEY_UP), Map.entry("DOWN", GLFW.GLFW_KEY_DOWN),
            Map.entry("HOME", GLFW.GLFW_KEY_HOME), Map.entry("END", GLFW.GLFW_KEY_END),
            Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry("LEFT_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL),
            Map.entry("LEFT_ALT", GLFW.GLFW_KEY_LEFT_ALT));

    /** GLFW's key code: letters and digits are their upper-case character (the constants are read at compile time, GLFW is never loaded). */
    private static int keyCode(String name) {
        String n = name.toUpperCase();
        if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return n.charAt(0);
        Integer code = NAMED_KEYS.get(n);
        if (code == null) throw new IllegalArgumentException("no key " + name);
        return code;
    }

    /** A mouse click at a place of the open screen. */
    public void clickScreen(double x, double y) {
        if (mc.screen == null) return;
        mouseX = x;
        mouseY = y;
        paint(); // the pointer has moved there
        mc.screen.mouseClicked(x, y, 0);
        if (mc.screen != null) mc.screen.mouseReleased(x, y, 0);
        tick(1);
    }

    /** A mouse click at a place of the open screen with modifier keys held (shift, ctrl+shift...). */
    public void clickScreen(double x, double y, String mods) {
        hold(mods);
        try {
            clickScreen(x, y);
        } finally {
            InputConstants.HELD.clear();
        }
    }

    /**
     * The mouse wheel turned some notches (up is positive) with the pointer at x, y and modifier keys held: on the
     * open screen there, else in the world, where unless a listener takes it the hotbar selection moves.
     */
    public void scroll(double notches, double x, double y, String mods) {
        mouseX = x;
        mouseY = y;
        hold(mods);
        try {
            paint(); // the pointer has moved there
            if (mc.screen != null) mc.screen.mouseScrolled(x, y, 0, notches);
            else {
                aim();
                if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(notches)).isCanceled())
                    for (Player p : List.of(player, client))
                        p.getInventory().selected = Math.floorMod(p.getInventory().selected - (int) Math.signum(notches), 9);
            }
            tick(1);
        } finally {
            InputConstants.HELD.clear();
        }
    }

    public void type(String text) {
        if (mc.screen == null) return;
        for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
        tick(1);
    }

    /** The open screen's class, then the text of its widgets and fields, one a line. */
    public String screenText() {
        Screen s = mc.screen;
        if (s == null) return "no screen";
        StringBuilder out = new StringBuilder(s.getClass().getName()).append(": ").append(s.getTitle().getString());
        for (var child : s.children()) {
            if (!(child instanceof AbstractWidget w) || !w.visible) continue;
            out.append('\n').append(w.getX()).append(',').append(w.getY()).append(' ')
                    .append(w instanceof EditBox box ? "[" + box.getValue() + "]" : w.getMessage().getString());
        }
        return out.toString();
    }

    /** Paints a frame (world stages, HUD layers, then the open screen) and saves it as a PNG. */
    public GuiGraphics frame(Path png) throws Exception {
        GuiGraphics g = paint();
        if (png != null) {
            Files.createDirectories(png.toAbsolutePath().getParent());
            ImageIO.write(g.image(), "png", png.toFile());
        }
        return g;
    }

    private GuiGraphics paint() {
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        var camera = mc.gameRenderer.getMainCamera();
        camera.setup(mc.getCameraEntity(), 1.0F);
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // as the game's renderer: the view's FOV and angles, then the world pass draws each entity of the client level
        // (the local player, whom the server's player stands for here, only when the view is elsewhere)
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, pt, mc.options.fov().get()));
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, pt, camera.getYRot(), camera.getXRot(), 0.0F));
        PoseStack pose = new PoseStack();
        for (Entity e : mc.level.entitiesForRendering()) {
            Entity shown = e == player ? client : e;
            if (shown == camera.getEntity()) continue;
            Vec3 at = shown.getPosition(pt).subtract(camera.getPosition());
            mc.getEntityRenderDispatcher().render(shown, at.x, at.y, at.z, shown.getViewYRot(pt), pt, pose,
                    mc.renderBuffers().bufferSource(), mc.getEntityRenderDispatcher().getPackedLightCoords(shown, pt));
        }
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera, mc.getTimer()));
        for (RegisterGuiLayersEvent.Layer layer : layers.layers)
            if (layer.draw() != null && !NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer.id())).isCanceled())
                layer.draw().render(g, mc.getTimer());
        if (mc.screen != null) mc.screen.renderWithTooltip(g, (int) mouseX, (int) mouseY, 1.0F);
        return g;
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = start();
        System.out.println("Forbidden NPC started; world in " + FMLPaths.GAMEDIR.get() + ". Type /commands or: "
                + "tick N | look X Y Z | walk X Y Z | chat TEXT | key NAME [TICKS] | use [shift] | attack | give ITEM [N] | click X Y [MODS] | scroll N [X Y] [MODS] | type TEXT | screen | shot FILE | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            String[] a = rest.split("\\s+");
            try {
                switch (w[0]) {
                    case "quit" -> { host.server.getPlayerList().remove(host.player); return; }
                    case "tick" -> host.tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
                    case "look" -> host.look(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                    case "walk" -> host.walk(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                    case "chat" -> host.chat(rest);
                    case "key" -> host.key(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1);
                    case "use" -> host.click(true, rest.equals("shift"));
                    case "attack" -> host.click(false, rest.equals("shift"));
                    case "give" -> host.give(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1);
                    case "click" -> host.clickScreen(Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? a[2] : "");
                    case "scroll" -> host.scroll(Double.parseDouble(a[0]), a.length > 2 ? Double.parseDouble(a[1]) : host.mouseX,
                            a.length > 2 ? Double.parseDouble(a[2]) : host.mouseY, a.length % 2 == 0 ? a[a.length - 1] : "");
                    case "type" -> host.type(rest);
                    case "screen" -> System.out.println(host.screenText());
                    case "shot" -> { host.frame(Path.of(rest)); System.out.println("saved " + Path.of(rest).toAbsolutePath()); }
                    default -> {
                        if (line.startsWith("/")) host.command(line);
                        else System.out.println("unknown: " + line);
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
