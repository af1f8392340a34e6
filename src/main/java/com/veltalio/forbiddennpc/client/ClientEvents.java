package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.DialogScreen;
import com.veltalio.forbiddennpc.client.screen.DialogTreeScreen;
import com.veltalio.forbiddennpc.client.screen.NpcScreen;
import com.veltalio.forbiddennpc.client.screen.PlaceMenuScreen;
import com.veltalio.forbiddennpc.client.screen.PointScreen;
import com.veltalio.forbiddennpc.client.screen.QuestHudScreen;
import com.veltalio.forbiddennpc.client.screen.RadialScreen;
import com.veltalio.forbiddennpc.client.screen.SceneScreen;
import com.veltalio.forbiddennpc.client.screen.ScriptMapScreen;
import com.veltalio.forbiddennpc.client.screen.StallScreen;
import com.veltalio.forbiddennpc.client.screen.ToolWheelScreen;
import com.veltalio.forbiddennpc.client.shop.BuyAnim;
import com.veltalio.forbiddennpc.client.shop.StallRender;
import com.veltalio.forbiddennpc.compat.jei.FnpcJeiPlugin;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.WandItem;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Client-side game events: the Wand's clicks, scrolls and keys, the scene
 * and cinematic cameras, and the HUD/render hooks.
 */
@EventBusSubscriber(modid = "forbiddennpc", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ClientEvents {
    // Ticks left before another click or scroll is handled.
    private static int cooldown;

    private ClientEvents() {
    }

    /**
     * Read once at class load. FnpcJeiPlugin is only called when JEI is loaded.
     */
    private static final boolean JEI =
            ModList.get() != null && ModList.get().isLoaded("jei");

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // The cooldown drops by one per tick, so 6 means six ticks, or 0.3 s at 20 ticks per
        // second.
        if (cooldown > 0) {
            cooldown--;
        }
        // These key loops run before the player check, so presses are drained even with no world
        // loaded.
        while (ClientSetup.HELP_KEY.consumeClick()) {
            WandHud.toggleHelp();
        }
        // Hides/shows the quest HUD.
        while (ClientSetup.QUESTS_KEY.consumeClick()) {
            QuestHud.hidden = !QuestHud.hidden;
        }
        // Opens the screen to edit the quest HUD.
        while (ClientSetup.QUESTS_EDIT_KEY.consumeClick()) {
            // Presses made while another screen is open are drained and dropped.
            if (Minecraft.getInstance().screen == null) {
                Minecraft.getInstance().setScreen(new QuestHudScreen(null));
            }
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        // If the selected NPC disappeared from the world (removed, out of view radius)
        // leave the selection so the HUD and outline don't point at a ghost.
        if (ClientNpcState.selectedId >= 0
                && ClientNpcState.selected() == null
                && mc.level != null
                && player.tickCount % 20 == 0
                && mc.level.getEntity(ClientNpcState.selectedId) == null) {
            ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
        }
        // While recording, the tick samples the player's position and look.
        if (ClientNpcState.mode == ClientNpcState.Mode.RECORD) {
            PathRecorder.tick(player);
        }
        ActorMode.tick(player);
        ScenePlayer.tick();
        CineCam.tick();
        // Periodic JEI check, only with JEI installed.
        if (JEI && mc.player != null && mc.player.tickCount % 40 == 0) {
            FnpcJeiPlugin.check();
        }
        StallRec.tick();
        StallRender.tick();
        BuyAnim.tick();
        AnimCompat.tick();
        GhostPreview.tick();
        FreeDialog.tick();
        DialogScreen.tickFov();
        // Hotbar keys taken by the Wand or the free dialog are consumed again
        // here, so vanilla doesn't change the slot.
        for (int i = 0; i < 9; i++) {
            if (consumeHotbar[i]) {
                // The empty body is intended: the loop only drains the queued clicks.
                while (mc.options.keyHotbarSlots[i].consumeClick()) {
                }
                consumeHotbar[i] = false;
            }
        }
    }

    // Hotbar slots whose key press must be consumed at the end of the tick.
    private static final boolean[] consumeHotbar = new boolean[9];

    /**
     * Left Alt in PATH MODE with the Wand opens the Tool Wheel; keys 1-9 answer
     * the free dialog or pick a PATH MODE tool instead of changing the hotbar slot.
     */
    @SubscribeEvent
    public static void onNumberKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // Only PRESS is handled; repeats and releases are ignored, as are all keys while a screen
        // is open.
        if (mc.player == null || mc.screen != null || event.getAction() != InputConstants.PRESS) {
            return;
        }
        if (event.getKey() == InputConstants.KEY_LALT
                && ClientNpcState.mode == ClientNpcState.Mode.PATH
                && WandItem.holding(mc.player)) {
            mc.setScreen(new ToolWheelScreen(event.getKey()));
            return;
        }
        // Digit keys 1..9 have consecutive key codes, so slot runs 0..8. Key 0 gives -1 and is
        // ignored.
        int slot = event.getKey() - InputConstants.KEY_1;
        if (slot < 0 || slot > 8) {
            return;
        }
        boolean used = false;
        // An active free dialog takes digit keys ahead of the PATH tool choice.
        if (FreeDialog.active()) {
            used = FreeDialog.key(slot);
        } else if (ClientNpcState.mode == ClientNpcState.Mode.PATH
                && WandItem.holding(mc.player)) {
            // Digits past the last tool are not taken and change the hotbar slot as usual.
            if (slot < ClientNpcState.Tool.values().length) {
                ClientNpcState.tool = ClientNpcState.Tool.values()[slot];
                used = true;
            }
        }
        // Only digits actually used are consumed, so the others still reach vanilla.
        if (used) {
            consumeHotbar[slot] = true;
            while (mc.options.keyHotbarSlots[slot].consumeClick()) {
            }
        }
    }

    /**
     * The dialog's zoom-in and the scene player's zoom act on the FOV.
     */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // A multiplier below 1 narrows the view; 70° times 0.8 gives 56°. Values of 0.999 and
        // above leave the FOV alone.
        float fov = DialogScreen.fov;
        if (fov < 0.999F) {
            event.setFOV(event.getFOV() * fov);
        }
        float zoom = ScenePlayer.zoom();
        if (Math.abs(zoom - 1.0F) > 0.001F) {
            // Zoom divides the FOV and composes with the dialog factor: 70 × 0.8 / 2 = 28°.
            event.setFOV(event.getFOV() / zoom);
        }
    }

    /**
     * LOWEST priority makes this run after onFov, so the monitor sees the FOV with the dialog and
     * scene zoom already applied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMonitorFov(ViewportEvent.ComputeFov event) {
        SceneMonitor.onFov(event);
    }

    /**
     * Runs after onCineFrame and onAngles, so the monitor sees the angles with roll and shake
     * already added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMonitorAngles(ViewportEvent.ComputeCameraAngles event) {
        SceneMonitor.onAngles(event);
    }

    /**
     * HIGHEST priority makes the cinematic camera set its angles first. Roll and shake in onAngles
     * are added on top of them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCineFrame(ViewportEvent.ComputeCameraAngles event) {
        CineCam.frame(event);
    }

    /**
     * The hand is hidden during the buy animation and while the cinematic
     * camera is active.
     */
    @SubscribeEvent
    public static void onCineHand(RenderHandEvent event) {
        // BuyAnim.renderHand runs on every hand render, even while the cinematic camera is active.
        // Swapping the two operands would skip it whenever CineCam is active.
        if (BuyAnim.renderHand(event)
                || CineCam.active()) {
            event.setCanceled(true);
        }
    }

    /**
     * The scene player's camera: roll and handheld shake.
     */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!ScenePlayer.active()) {
            return;
        }
        float roll = ScenePlayer.roll();
        if (Math.abs(roll) > 0.01F) {
            event.setRoll(event.getRoll() + roll);
        }
        // Partial tick keeps the shake smooth between ticks. A null result means no shake; index 0
        // is yaw and index 1 is pitch.
        float[] shake = ScenePlayer.shake((float) event.getPartialTick());
        if (shake != null) {
            event.setYaw(event.getYaw() + shake[0]);
            event.setPitch(event.getPitch() + shake[1]);
        }
    }

    /**
     * The cinematic camera may hide the player model.
     */
    @SubscribeEvent
    public static void onPlayerRender(RenderPlayerEvent.Pre event) {
        if (CineCam.hidePlayer(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Draws the stalls and the cinematic camera stand after the entities.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // onRender listens to this same event type and keeps AFTER_PARTICLES, so each handler acts
        // at its own stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        StallRender.render(event);
        CineCam.renderStand(StallRender.copy(event.getPoseStack()),
                event.getCamera().getPosition(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /**
     * The cinematic camera's walk: the player moves straight forward on its own.
     */
    @SubscribeEvent
    public static void onCineWalk(MovementInputUpdateEvent event) {
        if (!CineCam.walking()) {
            return;
        }
        Input input = event.getInput();
        // Full forward with no strafing. Jumping and sneaking are cleared so the walk keeps a
        // steady walking speed.
        input.forwardImpulse = 1.0F;
        input.leftImpulse = 0.0F;
        input.up = true;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /**
     * Disconnecting or going back to the menu: cameras and HUDs don't leak to another
     * session or the menu.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        CineCam.reset();
        CineRec.reset();
        StallRec.reset();
        StallRender.clear();
        BuyAnim.stop();
        OrdersHud.clear();
        ClientNpcState.clear();
        FileSyncClient.clear();
        ActorMode.stop(false);
        ScenePlayer.reset();
        SceneMonitor.hide();
        QuestHud.clear();
        // camMode is a static flag and would otherwise survive into the next session.
        SceneScreen.camMode = false;
    }

    /**
     * Actor mode may take the chat message; then it is not sent.
     */
    @SubscribeEvent
    public static void onChat(ClientChatEvent event) {
        if (ActorMode.onChat(event.getMessage())) {
            event.setCanceled(true);
        }
    }

    /**
     * While the scene player locks the player, movement keys do nothing.
     */
    @SubscribeEvent
    public static void onMoveInput(MovementInputUpdateEvent event) {
        if (!ScenePlayer.locked()) {
            return;
        }
        Input input = event.getInput();
        input.forwardImpulse = 0;
        input.leftImpulse = 0;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /**
     * While a scene plays ONLY the scene layer is drawn; the cinematic camera
     * and the recorders may hide other layers.
     */
    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        // During a scene the recorder checks in the else branch are not consulted at all.
        if (ScenePlayer.active()
                && !event.getName().equals(ClientSetup.SCENE_LAYER)) {
            event.setCanceled(true);
        } else if (CineCam.hideLayer(event.getName())
                || CineRec.hideLayer(event.getName())
                || StallRec.hideLayer(event.getName())) {
            event.setCanceled(true);
        }
    }

    /**
     * Left/right clicks for the stall recorder, the cinematic recorder, actor
     * mode, the scene camera, test mode and the Wand's modes.
     */
    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.screen != null) {
            return;
        }
        // The order of these checks is the precedence: stall recorder, cinematic recorder, actor
        // mode or scene camera, scene lock, test toggle, then the Wand. The first active one takes
        // the click and returns, so a later one never sees it.
        if (StallRec.active() && event.isPickBlock()) {
            event.setCanceled(true);
            StallRec.pickToggle();
            return;
        }
        if (StallRec.active() && (event.isUseItem() || event.isAttack())) {
            // A block-placing click is not cancelled, so vanilla still places the block; the
            // cooldown limits placements to one per 6 ticks.
            if (event.isUseItem() && StallRec.placesBlock()) {
                if (cooldown > 0) {
                    event.setCanceled(true);
                    event.setSwingHand(false);
                    return;
                }
                cooldown = 6;
                StallRec.blockPlaced();
                return;
            }
            // A plain attack that is not aimed at a good passes through to vanilla, so normal
            // attacking and mining still work.
            if (event.isAttack() && !player.isShiftKeyDown() && !StallRec.onGood()) {
                return;
            }
            // The click is cancelled before the cooldown check, so clicks during the cooldown
            // never reach vanilla.
            event.setCanceled(true);
            event.setSwingHand(false);
            if (cooldown > 0) {
                return;
            }
            cooldown = 6;
            if (event.isUseItem()) {
                StallRec.click(player.isShiftKeyDown());
            } else {
                StallRec.undo(player.isShiftKeyDown());
            }
            return;
        }
        if (CineRec.active() && (event.isUseItem() || event.isAttack())) {
            event.setCanceled(true);
            event.setSwingHand(false);
            if (cooldown > 0) {
                return;
            }
            cooldown = 6;
            if (event.isUseItem()) {
                CineRec.click(player.isShiftKeyDown());
            } else {
                CineRec.undo(player.isShiftKeyDown());
            }
            return;
        }
        // If both are on, actor mode takes the click rather than the scene camera.
        if ((ActorMode.active() || SceneScreen.camMode) && (event.isUseItem() || event.isAttack())) {
            event.setCanceled(true);
            event.setSwingHand(false);
            if (cooldown > 0) {
                return;
            }
            cooldown = 6;
            if (ActorMode.active()) {
                if (event.isUseItem()) {
                    ActorMode.stop(true);
                } else {
                    ActorMode.onSwing();
                }
            } else if (event.isUseItem()) {
                SceneScreen.camClick(player.isShiftKeyDown());
            } else {
                SceneScreen.camUndo();
            }
            return;
        }
        // A locked scene swallows every interaction that reaches this point, including pick-block.
        if (ScenePlayer.locked()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // This takes precedence over every Wand mode, with a longer 10-tick cooldown.
        if (TestMode.on && WandItem.holding(player) && player.isShiftKeyDown() && event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            if (cooldown <= 0) {
                cooldown = 10;
                TestMode.toggle();
            }
            return;
        }
        if (!WandItem.holding(player)) {
            return;
        }
        // Pick-block while holding the Wand reaches vanilla.
        if (!event.isUseItem() && !event.isAttack()) {
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
        if (cooldown > 0) {
            return;
        }
        boolean rightClick = event.isUseItem();
        // The cooldown is spent before dispatch, even for clicks a mode ignores, such as left
        // clicks in NORMAL. RECORD waits 10 ticks and the other modes 5.
        cooldown = ClientNpcState.mode == ClientNpcState.Mode.RECORD ? 10 : 5;
        switch (ClientNpcState.mode) {
            case NORMAL -> normal(mc, player, rightClick);
            case PATH -> path(mc, player, rightClick);
            case RECORD -> record(player, rightClick);
            case MOVE, COPY -> place(player, rightClick);
            case PICK -> pick(mc, player, rightClick);
            // Any other mode swallows the click and does nothing.
            default -> {
            }
        }
    }

    /**
     * The Wand's scroll wheel: on an NPC in NORMAL mode it goes to the wand
     * wheel; in PATH MODE it cycles the tool, with Ctrl it turns the look of the
     * point under the crosshair in 15° steps or, with no point, adjusts a setting
     * (Ctrl+Shift cycles the setting).
     */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            return;
        }
        if (CineRec.active()) {
            event.setCanceled(true);
            CineRec.scroll(event.getScrollDeltaY());
            return;
        }
        // The stall recorder keeps a scroll only when it reports handling it; otherwise the scroll
        // falls through to the checks below.
        if (StallRec.active() && StallRec.scroll(event.getScrollDeltaY())) {
            event.setCanceled(true);
            return;
        }
        if (SceneScreen.camMode) {
            event.setCanceled(true);
            SceneScreen.camScroll(event.getScrollDeltaY());
            return;
        }
        if (WandItem.holding(mc.player)
                && ClientNpcState.mode == ClientNpcState.Mode.NORMAL) {
            NpcEntity target = targetNpc(mc);
            if (target != null) {
                event.setCanceled(true);
                if (cooldown > 0) {
                    return;
                }
                cooldown = 2;
                // The direction is reduced to ±1 whatever the delta's size, so a large delta still
                // counts as one step. A 2-tick cooldown paces the steps.
                WandWheel.scroll(target, event.getScrollDeltaY() > 0 ? 1 : -1,
                        Screen.hasShiftDown(),
                        Screen.hasControlDown());
                return;
            }
        }
        if (!WandItem.holding(mc.player)
                || ClientNpcState.mode != ClientNpcState.Mode.PATH) {
            return;
        }
        int dir = event.getScrollDeltaY() > 0 ? 1 : -1;
        if (!Screen.hasControlDown()) {
            event.setCanceled(true);
            // While a point is dragged, scrolling is swallowed but the tool stays as it is.
            if (ClientNpcState.dragIndex >= 0) {
                return;
            }
            // Scroll cycles the tool.
            ClientNpcState.Tool[] tools = ClientNpcState.Tool.values();
            // Tools step against the scroll direction while settings step with it. floorMod wraps:
            // with five tools, ordinal 0 and dir 1 give index 4.
            ClientNpcState.tool = tools[Math.floorMod(ClientNpcState.tool.ordinal() - dir,
                    tools.length)];
            return;
        }
        event.setCanceled(true);
        if (ClientNpcState.selected() != null) {
            // CTRL+scroll: rotates the look of the point under the crosshair
            // in 15° steps, aligned to the world.
            int idx = WandTools.hoveredPoint(mc.player, 1.0F);
            if (idx >= 0) {
                CompoundTag look = new CompoundTag();
                look.putInt("I", idx);
                look.putFloat("Delta", dir * 15.0F);
                // The base is the player's yaw rounded to the nearest 15°. Example: yaw 37 gives
                // 37 / 15 = 2.47, which rounds to 2 and becomes 30; yaw -50 becomes -45.
                look.putFloat("Base", Math.round(Mth.wrapDegrees(mc.player.getYRot())
                        / 15.0F) * 15.0F);
                CompoundTag nbt = new CompoundTag();
                nbt.put("LookDelta", look);
                // One undo step is pushed per turn.
                ClientNpcState.pushUndo();
                ClientNpcState.send(nbt);
                return;
            }
        }
        if (Screen.hasShiftDown()) {
            ClientNpcState.Setting[] settings = ClientNpcState.Setting.values();
            ClientNpcState.setting = settings[Math.floorMod(ClientNpcState.setting.ordinal() + dir,
                    settings.length)];
            return;
        }
        switch (ClientNpcState.setting) {
            case SMOOTH -> {
                // The result is rounded to one decimal before clamping to 0..1. Example: 0.34 +
                // 0.1 = 0.44, times 10 gives 4.4, which rounds to 4, giving 0.4.
                float smooth = Mth.clamp(Math.round((ClientNpcState.path().smooth() + dir * 0.1F) * 10.0F)
                        / 10.0F, 0.0F, 1.0F);
                CompoundTag nbt = new CompoundTag();
                nbt.putFloat("Smooth", smooth);
                // Unlike speed, smooth is only sent and not written into the local data. No
                // setting change pushes an undo step.
                ClientNpcState.send(nbt);
            }
            case SPEED -> {
                // Steps of 0.5 within 0.5..10 with no rounding, so an off-grid value stays
                // off-grid. Example: 0.7 becomes 1.2.
                float speed = Mth.clamp(ClientNpcState.speed() + dir * 0.5F, 0.5F, 10.0F);
                ClientNpcState.data.putFloat("Speed", speed);
                CompoundTag nbt = new CompoundTag();
                nbt.putFloat("Speed", speed);
                ClientNpcState.send(nbt);
            }
            // This is local only: the wait in seconds given to newly added points, within 0..60.
            // It is turned into ticks when a point is added.
            case WAIT -> ClientNpcState.newPointWait =
                    Mth.clamp(ClientNpcState.newPointWait + dir * 0.5F, 0.0F, 60.0F);
            case SNAP -> {
                ClientNpcState.Snap[] snaps = ClientNpcState.Snap.values();
                ClientNpcState.snap = snaps[Math.floorMod(ClientNpcState.snap.ordinal() + dir, snaps.length)];
            }
            default -> {
            }
        }
    }

    /**
     * Stall recorder shortcuts, and Ctrl+Z undo in PATH MODE.
     */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || event.getAction() != InputConstants.PRESS) {
            return;
        }
        // G
        if (StallRec.active() && event.getKey() == 71) {
            StallRec.cycleGrid();
            return;
        }
        if (StallRec.active()) {
            // Modifier bit 2 is Ctrl, bit 1 is Shift.
            switch (event.getKey()) {
                case 66: // B
                    StallRec.toggleModel();
                    return;
                case 67: // C
                    StallRec.copyLook();
                    return;
                case 72: // H
                    StallRec.toggleHelp();
                    return;
                case 74: // J
                    StallRec.alignRow();
                    return;
                case 75: // K
                    StallRec.linkChest();
                    return;
                case 78: // N
                    StallRec.faceMe();
                    return;
                case 80: // P
                    StallRec.prices();
                    return;
                case 85: // U
                    StallRec.matchFirst();
                    return;
                case 86: // V
                    StallRec.pasteLook();
                    return;
                case 88: // X
                    StallRec.duplicate();
                    return;
                case 89: // Y
                    // Ctrl+Y steps with false, as does Ctrl+Shift+Z; plain Ctrl+Z steps with true.
                    // Without Ctrl both keys fall through.
                    if ((event.getModifiers() & 2) != 0) {
                        StallRec.step(false);
                        return;
                    }
                    break;
                case 90: // Z
                    if ((event.getModifiers() & 2) != 0) {
                        StallRec.step((event.getModifiers() & 1) == 0);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // Ctrl+Z
        if (event.getKey() == 90 && (event.getModifiers() & 2) != 0) {
            if (WandItem.holding(mc.player) && ClientNpcState.mode == ClientNpcState.Mode.PATH) {
                msg(mc.player,
                        ClientNpcState.undo() ? "msg.forbiddennpc.undo" : "msg.forbiddennpc.undo_empty");
            }
        }
    }

    // Armor piece swapped out while the stall's try-on item is rendered.
    private static ItemStack tryOld = ItemStack.EMPTY;
    /**
     * The value -1 means no armor slot is currently swapped.
     */
    private static int tryIdx = -1;

    /**
     * Shows the stall's try-on item on the player by putting it in the armor
     * slot while the player renders.
     */
    @SubscribeEvent
    public static void onLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getEntity() != mc.player) {
            return;
        }
        ItemStack stack = StallScreen.tryStack();
        if (stack == null) {
            return;
        }
        EquipmentSlot slot = mc.player.getEquipmentSlotForItem(stack);
        // Items that belong in the hands rather than an armor slot get no try-on.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
            return;
        }
        tryIdx = slot.getIndex();
        // The real armor piece is kept in tryOld. onLivingPost writes it back into the same index,
        // so a Pre without its Post would leave the try-on item in the inventory.
        tryOld = mc.player.getInventory().armor.get(tryIdx);
        mc.player.getInventory().armor.set(tryIdx, stack);
    }

    /**
     * Puts the real armor piece back after the player rendered.
     */
    @SubscribeEvent
    public static void onLivingPost(RenderLivingEvent.Post<?, ?> event) {
        Minecraft mc = Minecraft.getInstance();
        // Resetting tryIdx to -1 makes any further Post event a no-op until the next swap.
        if (tryIdx >= 0 && mc.player != null && event.getEntity() == mc.player) {
            mc.player.getInventory().armor.set(tryIdx, tryOld);
            tryIdx = -1;
            tryOld = ItemStack.EMPTY;
        }
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof NpcPuppet) {
            // NpcPuppet entities never show a name tag.
            event.setCanRender(TriState.FALSE);
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        PathOverlay.render(event);
    }

    /**
     * The NPC under the crosshair, if any.
     */
    private static NpcEntity targetNpc(Minecraft mc) {
        if (mc.hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof NpcEntity npc) {
            return npc;
        }
        return null;
    }

    private static void swing(LocalPlayer player) {
        player.swing(InteractionHand.MAIN_HAND);
    }

    private static void msg(LocalPlayer player, String key, Object... args) {
        // The true flag sends the message to the action bar instead of chat.
        player.displayClientMessage(Component.translatable(key, args), true);
    }

    // === NORMAL ================================================================
    private static void normal(Minecraft mc, LocalPlayer player, boolean rightClick) {
        // In NORMAL mode a left click does nothing.
        if (!rightClick) {
            return;
        }
        NpcEntity npc = targetNpc(mc);
        // Shift+right on an NPC opens the radial.
        if (npc != null && player.isShiftKeyDown()) {
            mc.setScreen(new RadialScreen(npc));
            return;
        }
        if (npc != null) {
            selectAndOpen(npc.getId(), true);
            swing(player);
            return;
        }
        BlockHitResult hit = WandTools.blockHit(player, 1.0F);
        if (player.isShiftKeyDown() && hit != null) {
            // Shift+right on a block: creates a new NPC there, centered, facing the player.
            ClientNpcState.Snap saved = ClientNpcState.snap;
            ClientNpcState.snap = ClientNpcState.Snap.CENTER;
            Vec3 pos = WandTools.candidate(hit);
            ClientNpcState.snap = saved;
            CompoundTag nbt = new CompoundTag();
            nbt.putBoolean("Create", true);
            nbt.putDouble("X", pos.x);
            nbt.putDouble("Y", pos.y);
            nbt.putDouble("Z", pos.z);
            // Adding 180 makes the NPC face the player. Example: player yaw 30 becomes 210, which
            // wraps to -150.
            nbt.putFloat("Yaw", Mth.wrapDegrees(player.getYRot() + 180));
            ClientNpcState.lastTab = -1;
            ClientNpcState.send(-1, nbt);
            swing(player);
            return;
        }
        if (ClientNpcState.selected() == null) {
            // Requests the NPC list from the server to open the manager.
            ClientNpcState.requestList();
            return;
        }
        // Shift with a block in aim was handled above, so this is reached only with Shift and no
        // block hit.
        if (player.isShiftKeyDown()) {
            // With a selected NPC and Shift it enters PATH MODE.
            ClientNpcState.setMode(ClientNpcState.Mode.PATH);
            msg(player, "msg.forbiddennpc.path_mode_on");
            return;
        }
        // The Wand's ray and vanilla's crosshair hit must both be blocks; the menu receives
        // vanilla's hit.
        if (hit != null
                && mc.hitResult instanceof BlockHitResult h
                && h.getType() == HitResult.Type.BLOCK) {
            // Right-clicking on a block opens the place menu for it.
            mc.setScreen(new PlaceMenuScreen(h));
            swing(player);
            return;
        }
        openPanel();
    }

    // === PATH ==================================================================
    private static void path(Minecraft mc, LocalPlayer player, boolean rightClick) {
        NpcEntity npc = targetNpc(mc);

        // Right-click on an NPC while not dragging: selects it, or opens the
        // panel of the already selected one.
        if (rightClick && npc != null && ClientNpcState.dragIndex < 0) {
            // While an errand is being edited, right-clicking any NPC finishes the edit instead.
            if (ErrandEdit.active()) {
                ErrandEdit.finish();
                return;
            }
            // Selecting another NPC sends no Open, so the panel opens only on a second click of
            // the same NPC.
            if (npc.getId() != ClientNpcState.selectedId) {
                CompoundTag nbt = new CompoundTag();
                nbt.putBoolean("Select", true);
                ClientNpcState.send(npc.getId(), nbt);
            } else {
                ClientNpcState.lastTab = 5;
                openPanel();
            }
            swing(player);
            return;
        }

        // This comes after the NPC click, so NPCs can still be selected with no current selection.
        if (ClientNpcState.selected() == null) {
            ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
            msg(player, "msg.forbiddennpc.no_selection");
            return;
        }

        NpcPath p = ClientNpcState.path();

        // A point is being dragged: right-click drops it on the aimed block,
        // any click ends the drag.
        if (ClientNpcState.dragIndex >= 0) {
            if (rightClick) {
                BlockHitResult hit = WandTools.blockHit(player, 1.0F);
                // The index is checked against the current size because the path may have shrunk
                // since the point was grabbed.
                if (hit != null && ClientNpcState.dragIndex < p.size()) {
                    Vec3 ghost = WandTools.candidate(hit);
                    // The multi-selection keeps its formation: every point
                    // follows the drag by translation.
                    if (ClientNpcState.multi.size() > 1
                            && ClientNpcState.multi.contains(ClientNpcState.dragIndex)) {
                        // The offset comes from the dragged point alone. Example: dragged point
                        // (0,64,0) and ghost (2,64,1) give delta (2,0,1), added to every selected
                        // point.
                        Vec3 delta = ghost.subtract(p.get(ClientNpcState.dragIndex).pos);
                        // One undo step covers the whole formation move. Selected indices at or
                        // beyond the path size are skipped.
                        ClientNpcState.pushUndo();
                        for (int i : ClientNpcState.multi) {
                            if (i >= p.size()) {
                                continue;
                            }
                            Vec3 nw = p.get(i).pos.add(delta);
                            CompoundTag off = new CompoundTag();
                            off.putInt("I", i);
                            off.putDouble("X", nw.x);
                            off.putDouble("Y", nw.y);
                            off.putDouble("Z", nw.z);
                            CompoundTag nbtOff = new CompoundTag();
                            nbtOff.put("MovePoint", off);
                            ClientNpcState.send(nbtOff);
                        }
                        swing(player);
                        ClientNpcState.dragIndex = -1;
                        return;
                    }
                    CompoundTag move = new CompoundTag();
                    move.putInt("I", ClientNpcState.dragIndex);
                    move.putDouble("X", ghost.x);
                    move.putDouble("Y", ghost.y);
                    move.putDouble("Z", ghost.z);
                    CompoundTag nbtMove = new CompoundTag();
                    nbtMove.put("MovePoint", move);
                    ClientNpcState.pushUndo();
                    ClientNpcState.send(nbtMove);
                    swing(player);
                }
            }
            ClientNpcState.dragIndex = -1;
            return;
        }

        int hovered = WandTools.hoveredPoint(player, 1.0F);
        ClientNpcState.Tool tool = ClientNpcState.tool;

        // Multi-selection with Ctrl+right: toggles the point under the crosshair;
        // with no point it clears the selection.
        if (rightClick && Screen.hasControlDown()) {
            if (hovered >= 0) {
                // multi acts as a set: a point already selected is removed, otherwise it is added.
                // This works whatever tool is current.
                if (!ClientNpcState.multi.remove(hovered)) {
                    ClientNpcState.multi.add(hovered);
                }
                msg(player, "msg.forbiddennpc.multi", ClientNpcState.multi.size());
            } else {
                ClientNpcState.multi.clear();
                msg(player, "msg.forbiddennpc.multi_clear");
            }
            swing(player);
            return;
        }

        // Left click removes the point under the crosshair.
        if (!rightClick) {
            if (hovered >= 0) {
                removePoint(hovered);
                swing(player);
            }
            return;
        }

        // Right click on a point applies the current tool to it.
        if (hovered >= 0 && tool != ClientNpcState.Tool.ADD) {
            switch (tool) {
                case MOVE -> {
                    // Grabs the point: the next right click drops it.
                    ClientNpcState.dragIndex = hovered;
                    msg(player, "msg.forbiddennpc.drag", hovered + 1);
                }
                case WAIT -> {
                    // One second more, or less with Shift.
                    CompoundTag wait = new CompoundTag();
                    wait.putInt("I", hovered);
                    // 20 ticks is one second.
                    wait.putInt("Delta", player.isShiftKeyDown() ? -20 : 20);
                    CompoundTag nbtWait = new CompoundTag();
                    nbtWait.put("WaitDelta", wait);
                    ClientNpcState.pushUndo();
                    ClientNpcState.send(nbtWait);
                }
                case LOOK -> {
                    // Sets the point's look to the player's yaw; Shift clears it.
                    CompoundTag look = new CompoundTag();
                    look.putInt("I", hovered);
                    look.putFloat("Yaw", Mth.wrapDegrees(player.getYRot()));
                    look.putBoolean("Clear", player.isShiftKeyDown());
                    CompoundTag nbtYaw = new CompoundTag();
                    nbtYaw.put("SetLook", look);
                    ClientNpcState.pushUndo();
                    ClientNpcState.send(nbtYaw);
                }
                case LINK -> {
                    ClientNpcState.linkIndex = hovered;
                    msg(player, "msg.forbiddennpc.link_point", hovered + 1);
                }
                case EDIT -> {
                    mc.setScreen(new PointScreen(hovered, 0));
                }
                case DELETE -> {
                    // With a multi-selection delete the whole batch, highest
                    // index first so the others don't shift.
                    if (ClientNpcState.multi.contains(hovered) && ClientNpcState.multi.size() > 1) {
                        ClientNpcState.pushUndo();
                        List<Integer> deln = new ArrayList<>(ClientNpcState.multi);
                        // Removing index 2 before index 5 would shift the old 5 down to 4 and
                        // delete the wrong point, so indices go from highest to lowest.
                        deln.sort(Comparator.reverseOrder());
                        for (int i : deln) {
                            CompoundTag nbtDel = new CompoundTag();
                            nbtDel.putInt("RemovePoint", i);
                            ClientNpcState.send(nbtDel);
                        }
                        ClientNpcState.multi.clear();
                    } else {
                        removePoint(hovered);
                    }
                }
                default -> {
                }
            }
            swing(player);
            return;
        }

        // MOVE on a segment: inserts a bend at its middle and starts dragging it.
        if (tool == ClientNpcState.Tool.MOVE && p.size() > 1) {
            int segment = WandTools.hoveredSegment(player, 1.0F);
            if (segment >= 0) {
                // The modulo makes the last segment join back to point 0. Example: points (0,64,0)
                // and (4,64,2) give a bend at (2,64,1), inserted at segment + 1.
                Vec3 hp = p.get(segment).pos.add(p.get((segment + 1) % p.size()).pos).scale(0.5);
                CompoundTag insert = new CompoundTag();
                insert.putDouble("X", hp.x);
                insert.putDouble("Y", hp.y);
                insert.putDouble("Z", hp.z);
                insert.putInt("I", segment + 1);
                CompoundTag nbtIns = new CompoundTag();
                nbtIns.put("InsertPoint", insert);
                ClientNpcState.pushUndo();
                ClientNpcState.send(nbtIns);
                // The drag targets the new point's index. Messages are 1-based, so the bend is
                // reported as segment + 2.
                ClientNpcState.dragIndex = segment + 1;
                msg(player, "msg.forbiddennpc.bend", segment + 2);
                swing(player);
                return;
            }
        }

        BlockHitResult hit = WandTools.blockHit(player, 1.0F);

        // LINK: links the point chosen before to the clicked block.
        if (tool == ClientNpcState.Tool.LINK && hit != null) {
            int lp = ClientNpcState.linkIndex;
            // The linked index is checked against the current size. It is cleared only on success,
            // so a failed link can be retried.
            if (lp >= 0 && lp < p.size()) {
                if (WorkSpots.applyPoint("point:" + lp, hit.getBlockPos())) {
                    swing(player);
                    ClientNpcState.linkIndex = -1;
                    msg(player, "msg.forbiddennpc.link_done", lp + 1);
                    mc.setScreen(new PointScreen(lp, 0));
                }
                return;
            }
            msg(player, "msg.forbiddennpc.link_first");
            return;
        }
        if (hit == null && ErrandEdit.active()) {
            ErrandEdit.finish();
            return;
        }

        // Tools other than ADD do nothing when a block is hit.
        if (hit == null || tool != ClientNpcState.Tool.ADD) {
            if (hit == null && player.isShiftKeyDown()) {
                // Shift+aim at nothing: leaves the mode.
                ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
                msg(player, "msg.forbiddennpc.path_mode_off");
            } else if (hit == null) {
                // Aim at nothing opens the panel.
                ClientNpcState.lastTab = 5;
                openPanel();
            }
            return;
        }

        Vec3 np = WandTools.candidate(hit);
        // While editing an errand, a work spot gives the standing position and
        // the block faced.
        BlockPos area = null;
        if (ErrandEdit.active()) {
            // With a faced block, the work spot's standing position replaces the aimed one. The
            // faced block is stored packed as a long.
            var spot = WorkSpots.spot(player, hit);
            if (spot.face() != null) {
                np = spot.stand();
                area = spot.face();
            }
        }
        // A click on the last point again adds nothing.
        if (p.size() > 0
                && p.get(p.size() - 1).pos.distanceToSqr(np) < 0.04D) {
            return;
        }
        // On a segment the point is inserted there, otherwise appended.
        int segment = WandTools.hoveredSegment(player, 1.0F);

        CompoundTag nbt = new CompoundTag();
        nbt.putDouble("X", np.x);
        nbt.putDouble("Y", np.y);
        nbt.putDouble("Z", np.z);
        // Seconds become ticks: 1.5 s gives 30.
        nbt.putInt("Wait", Math.round(ClientNpcState.newPointWait * 20.0F));
        if (area != null) {
            nbt.putLong("Face", area.asLong());
        }
        CompoundTag msg = new CompoundTag();
        // Aiming at a segment inserts the point after that segment's first point.
        if (segment >= 0) {
            nbt.putInt("I", segment + 1);
            msg.put("InsertPoint", nbt);
        } else {
            msg.put("AddPoint", nbt);
        }
        ClientNpcState.pushUndo();
        ClientNpcState.send(msg);
        swing(player);
    }

    // === PICK (a destination is picked in the world) =========================
    /**
     * Destination picking in the world. A "point:" target takes the clicked
     * block. Other targets: a plain click on a spot without a faced block adds a
     * waypoint; a spot with a faced block, Shift, or clicking the last waypoint
     * again finishes. Left click removes the last waypoint, or cancels (with
     * Shift or no waypoints).
     */
    private static void pick(Minecraft minecraft, LocalPlayer player, boolean rightClick) {
        String target = ClientNpcState.pickTarget;
        boolean shift = player.isShiftKeyDown();

        if (!rightClick) {
            // Without Shift, a left click drops the last waypoint. With Shift or an empty route it
            // cancels the pick.
            if (!shift && !ClientNpcState.pickRoute.isEmpty()) {
                ClientNpcState.pickRoute.remove(ClientNpcState.pickRoute.size() - 1);
                msg(player, "msg.forbiddennpc.pick_undo",
                        ClientNpcState.pickRoute.size());
                swing(player);
                return;
            }
            ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
            msg(player, "msg.forbiddennpc.pick_cancel");
            reopen();
            return;
        }

        BlockHitResult hit = WandTools.blockHit(player, 1.0F);
        if (hit == null) {
            return;
        }
        WorkSpots.Spot spot = WorkSpots.spot(player, hit);
        if (target.startsWith("point:")) {
            if (!WorkSpots.applyPoint(target, hit.getBlockPos())) {
                return;
            }
        } else {
            // Clicking the last waypoint again removes it and finishes there.
            boolean repeated = !ClientNpcState.pickRoute.isEmpty()
                    && ClientNpcState.pickRoute.get(ClientNpcState.pickRoute.size() - 1)
                    .distanceToSqr(spot.stand()) < 0.25D;
            if (repeated) {
                ClientNpcState.pickRoute.remove(ClientNpcState.pickRoute.size() - 1);
            }
            if (spot.face() == null && !shift && !repeated) {
                // The route holds at most 63 waypoints; further clicks are ignored without a
                // swing.
                if (ClientNpcState.pickRoute.size() >= 63) {
                    return;
                }
                ClientNpcState.pickRoute.add(spot.stand());
                swing(player);
                msg(player, "msg.forbiddennpc.pick_way", ClientNpcState.pickRoute.size());
                return;
            }
            // The route is passed as a new list. If apply fails, PICK mode and the route stay as
            // they are.
            if (!WorkSpots.apply(target, spot.stand(), spot.face(),
                    new ArrayList<>(ClientNpcState.pickRoute))) {
                return;
            }
        }
        swing(player);
        msg(player, "msg.forbiddennpc.pick_done");
        ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
        reopen();
    }

    /** Navigates back to the screen where the pick was started. */
    static void reopen() {
        // If the script map cannot be reopened, the checks below still run.
        if (ClientNpcState.pickTab == -4
                && ScriptMapScreen.reopen()) {
            return;
        }
        // Back to the point's sheet.
        if (ClientNpcState.pickTab == -3
                && ClientNpcState.pickTarget.startsWith("point:")) {
            // The index is the text after "point:", parsed as an int.
            int idx = Integer.parseInt(ClientNpcState.pickTarget.substring("point:".length()));
            Minecraft.getInstance().setScreen(new PointScreen(
                    idx, 0));
            return;
        }
        if (ClientNpcState.pickTab == -2) {
            // If the pick started from the dialog editor, load the tree from
            // the current data and reopen the editor.
            ClientNpcState.lastTab = 8;
            NpcDialog dlg = new NpcDialog();
            dlg.load(ClientNpcState.data.getCompound("Dialog"));
            NpcScreen parent = new NpcScreen(ClientNpcState.lastTab);
            Minecraft.getInstance().setScreen(new DialogTreeScreen(parent, dlg));
            return;
        }
        ClientNpcState.lastTab = ClientNpcState.pickTab;
        Minecraft.getInstance().setScreen(new NpcScreen(
                ClientNpcState.pickTab));
    }

    private static void removePoint(int index) {
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("RemovePoint", index);
        ClientNpcState.pushUndo();
        ClientNpcState.send(nbt);
    }

    // === PLACE (MOVE / COPY) ===================================================
    private static void place(LocalPlayer player, boolean rightClick) {
        boolean duplicate = ClientNpcState.mode == ClientNpcState.Mode.COPY;
        if (!rightClick || ClientNpcState.selected() == null) {
            ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
            msg(player, "msg.forbiddennpc.place_cancel");
            return;
        }

        BlockHitResult hit = WandTools.blockHit(player, 1.0F);
        if (hit == null) {
            return;
        }

        // Lands where you aim; with COPY and Shift the mode stays on for more copies.
        Vec3 pos = WandTools.candidate(hit);
        CompoundTag nbt = new CompoundTag();
        nbt.putDouble("X", pos.x);
        nbt.putDouble("Y", pos.y);
        nbt.putDouble("Z", pos.z);
        CompoundTag msg = new CompoundTag();
        msg.put(duplicate ? "Duplicate" : "MoveTo", nbt);
        ClientNpcState.send(msg);
        swing(player);
        // MOVE always ends after one placement; COPY with Shift stays on for more copies. With no
        // block hit, the mode stays unchanged.
        if (!duplicate || !player.isShiftKeyDown()) {
            ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
        }
    }

    // === RECORD ================================================================
    /**
     * Full-body recording: Shift+right finishes, Shift+left cancels, left
     * records a swing. Otherwise: left cancels, Shift+right finishes, right
     * marks a stop.
     */
    private static void record(LocalPlayer player, boolean rightClick) {
        boolean shift = player.isShiftKeyDown();

        if (PathRecorder.fullBody) {
            // In full-body mode, a right click without Shift only swings.
            if (rightClick && shift) {
                PathRecorder.finish();
                ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
            }
            else if (!rightClick && shift) {
                ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
                msg(player, "msg.forbiddennpc.record_cancel");
            }
            else if (!rightClick) {
                PathRecorder.swingNow();
            }
            swing(player);
            return;
        }

        if (!rightClick) {
            ClientNpcState.setMode(ClientNpcState.Mode.NORMAL);
            msg(player, "msg.forbiddennpc.record_cancel");
            swing(player);
            return;
        }

        // With shift, finish; without it, mark a stop.
        if (shift) {
            // The sample count and target are read before finish(), so the mode decision uses
            // values from before it.
            int points = PathRecorder.samples().size();
            boolean wasPath = "path".equals(PathRecorder.target);
            PathRecorder.finish();
            // A recorded path of at least two samples lands in PATH MODE.
            ClientNpcState.setMode(points >= 2 && wasPath
                            ? ClientNpcState.Mode.PATH
                            : ClientNpcState.Mode.NORMAL);
        }
        else PathRecorder.markStop(player);
        swing(player);
    }

    // === Helper methods ========================================================
    /**
     * Selects the NPC and optionally opens the panel.
     */
    private static void selectAndOpen(
            int npcId, boolean openPanel) {
        CompoundTag nbt = new CompoundTag();
        nbt.putBoolean("Select", true);
        // Open is added only when asked.
        if (openPanel) {
            nbt.putInt("Open", 1);
        }
        ClientNpcState.send(npcId, nbt);
    }

    private static void openPanel() {
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("Open", 1);
        ClientNpcState.send(nbt);
    }
}
