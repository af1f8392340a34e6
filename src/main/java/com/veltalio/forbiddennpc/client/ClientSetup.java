/*
 * Registers the client side of the mod once, as each mod-bus event fires: the NPC and outfit model
 * layers, the NPC renderer, menu screens, reload listeners, the filter shader, key mappings and
 * HUD overlays. onSetup also applies the saved UI theme, prepares the skin and animation folders,
 * and plugs client-only model and look hooks into NpcEntity's static fields. Layer locations and
 * key mappings are public constants, so other client code refers to the same instances that were
 * registered here.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.ForbiddenNPC;
import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;
import com.veltalio.forbiddennpc.client.screen.NpcEquipScreen;
import com.veltalio.forbiddennpc.client.screen.Panel;
import com.veltalio.forbiddennpc.client.screen.TradeEditScreen;
import com.veltalio.forbiddennpc.client.shop.ElementFx;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.registry.ModEntities;
import com.veltalio.forbiddennpc.registry.ModMenus;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * value = Dist.CLIENT keeps these handlers off dedicated servers, where the client classes they
 * touch don't exist.
 */
@EventBusSubscriber(modid = "forbiddennpc", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    private ClientSetup() {}

    /**
     * Base NPC body layers, wide-armed and slim-armed, both built in onLayers from the player mesh
     * without deformation.
     */
    public static final ModelLayerLocation NPC_LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "npc"), "main");
    public static final ModelLayerLocation NPC_SLIM_LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "npc_slim"), "main");

    /** Outfit layers: 4 wide + 4 slim variants, cube deformation stepped per piece. */
    public static final ModelLayerLocation[] OUTFIT = new ModelLayerLocation[8];
    static {
        // Indices 0–3 are wide and 4–7 slim, each suffixed with i % 4; e.g. i = 5 gives
        // npc_outfit_slim_1.
        for (int i = 0; i < 8; i++)
            OUTFIT[i] = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
                    "forbiddennpc", "npc_outfit_" + (i < 4 ? "wide" : "slim") + "_" + (i % 4)), "main");
    }

    /** 场景演出用的 GUI 层（镜头黑边与场景播放）。 */
    public static final ResourceLocation SCENE_LAYER =
            ResourceLocation.fromNamespaceAndPath("forbiddennpc", "scene");

    @SubscribeEvent
    public static void onLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Per-piece cube deformation.
        for (int i = 0; i < 8; i++) {
            // Inflation grows by 0.07 per piece: 0.28, 0.35, 0.42, 0.49, so e.g. i = 6 gets 0.42
            // on the slim mesh and higher pieces draw slightly larger than lower ones.
            final float cube = 0.28f + (i % 4) * 0.07f;
            final boolean slim = i >= 4;
            // cube and slim are copied into finals because the supplier lambda can't capture the
            // changing loop index.
            event.registerLayerDefinition(OUTFIT[i], () ->
                    LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(cube), slim), 64, 64));
        }
        // 64×64 is the texture size the mesh's UVs are laid out for.
        event.registerLayerDefinition(NPC_LAYER, () ->
                LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        event.registerLayerDefinition(NPC_SLIM_LAYER, () ->
                LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
    }

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.NPC.get(), NpcRenderer::new);
    }

    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        // 启动时即应用保存的主题与强调色
        Panel.custom = UiPrefs.num("ui.accent", 0);
        // The accent is assigned before the theme is applied, with 0 and 1 passed to UiPrefs.num
        // as fallbacks.
        Panel.apply(UiPrefs.num("ui.theme2", 1));
        NpcSkins.ensureFolder();
        NpcSkins.ensureExtraFolders();
        // NpcEntity reaches client model creation and automatic look handling only through these
        // static hooks, so they are set here on the client.
        NpcEntity.modelFactory = ClientModels::create;
        NpcEntity.autoLook = AnimCompat::auto;
        NpcEntity.autoModel = "minecraft:player";
        AnimationLibrary.ensureFolder();
    }

    @SubscribeEvent
    public static void onMenus(RegisterMenuScreensEvent event) {
        // Links each mod menu type to the screen the client opens when the server opens that menu.
        event.register(ModMenus.TRADE_EDIT.get(), (menu, inv, title) -> new TradeEditScreen(menu, inv, title));
        event.register(ModMenus.NPC_EQUIP.get(), (menu, inv, title) -> new NpcEquipScreen(menu, inv, title));
    }

    @SubscribeEvent
    public static void onReload(RegisterClientReloadListenersEvent event) {
        // The animation library reloads together with client resources.
        event.registerReloadListener(AnimationLibrary.INSTANCE);
        // re-resolve the animation compatibility hooks on every resource reload
        event.registerReloadListener((ResourceManagerReloadListener)
                rm -> AnimCompat.refresh());
    }

    @SubscribeEvent
    public static void onShaders(RegisterShadersEvent event) {
        try {
            // On success the loaded shader is stored in ElementFx.SHADER; if loading throws, only
            // a warning is logged and the field is left as it was, so the game keeps running
            // without the filter.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("forbiddennpc", "filter"),
                            DefaultVertexFormat.POSITION_TEX),
                    s -> ElementFx.SHADER = s);
        } catch (IOException | RuntimeException e) {
            ForbiddenNPC.LOGGER.warn("filter shader not loaded", e);
        }
    }

    /**
     * The help key defaults to H, while both quest keys below start unbound through
     * InputConstants.UNKNOWN.
     */
    public static final KeyMapping HELP_KEY = new KeyMapping(
            "key.forbiddennpc.help", InputConstants.KEY_H, "key.categories.forbiddennpc");

    /** 任务记事簿快捷键，默认未绑定。 */
    public static final KeyMapping QUESTS_KEY = new KeyMapping(
            "key.forbiddennpc.quests", InputConstants.UNKNOWN.getValue(), "key.categories.forbiddennpc");

    /** 任务编辑快捷键，默认未绑定。 */
    public static final KeyMapping QUESTS_EDIT_KEY = new KeyMapping(
            "key.forbiddennpc.quests_edit", InputConstants.UNKNOWN.getValue(), "key.categories.forbiddennpc");

    @SubscribeEvent
    public static void onKeys(RegisterKeyMappingsEvent event) {
        // Mappings appear in the controls menu and receive input only once registered here.
        event.register(HELP_KEY);
        event.register(QUESTS_KEY);
        event.register(QUESTS_EDIT_KEY);
    }

    @SubscribeEvent
    public static void onGuiLayers(RegisterGuiLayersEvent event) {
        // The wand, quest and orders HUDs draw above the hotbar, and the free dialog draws above
        // chat.
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("forbiddennpc", "wand_hud"),
                WandHud::render);
        event.registerAbove(VanillaGuiLayers.CHAT,
                ResourceLocation.fromNamespaceAndPath("forbiddennpc", "free_dialog"),
                FreeDialog::render);
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("forbiddennpc", "quest_hud"),
                QuestHud::render);
        // The orders panel at the top left; its height is for stacking and unused here.
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("forbiddennpc", "orders_hud"),
                (graphics, tracker) -> OrdersHud.render(graphics, 8, 8, 150));
        // 演出叠加层放在所有层之上：先画镜头黑边，再画场景播放
        event.registerAboveAll(SCENE_LAYER,
                (graphics, tracker) -> {
                    // The bars are drawn first so the scene playback paints over them, and both
                    // get the same partial tick for interpolation.
                    CineCam.renderBars(graphics,
                            tracker.getGameTimeDeltaPartialTick(false));
                    ScenePlayer.render(graphics,
                            tracker.getGameTimeDeltaPartialTick(false));
                });
    }
}
