package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.UiFx;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Gravação ao vivo do path da câmera: cada {@link #click} transforma a posição/mira atual do player numa
 * {@link CineCam#toKey key} relativa ao NPC e a acrescenta ao path. A ROLAGEM ({@link #scroll}) ajusta o intervalo
 * gravado na próxima chave; SHIFT usa passos menores.
 */
public final class CineRec {

    private CineRec() {}

    /** Máximo de chaves gravadas num path. */
    private static final int MAX = 24;

    /**
     * All recording state is static, so only one recording exists at a time. An npcId of -1 means
     * none was set.
     */
    private static boolean on;
    private static int npcId = -1;

    /** Base de yaw da gravação (depende do modo Turn do preset). */
    private static float base;

    /** Intervalo (segundos) até a próxima tomada, gravado em cada chave como "D" em ticks; ajustado pela rolagem. */
    private static float gap = 1.5F;
    /**
     * Holds copies of the preset's keys, so the preset is only affected through the done callback
     * on save.
     */
    private static final List<CompoundTag> keys = new ArrayList<>();
    @Nullable
    private static Consumer<ListTag> done;
    @Nullable
    private static Screen back;

    public static boolean active() {
        return on;
    }

    /** Inicia a gravação ao vivo com o preset (Path, Turn) sobre o NPC e fecha a tela atual. */
    public static void start(int entity, CompoundTag preset, Screen back, Consumer<ListTag> done) {
        Minecraft mc = Minecraft.getInstance();
        // On a bad entity this returns before touching any state, so recording stays off and the
        // screen stays open.
        if (mc.player == null || mc.level == null || !(mc.level.getEntity(entity) instanceof NpcEntity npc)) {
            return;
        }
        // Fixed for the whole recording. Every key recorded here and drawn in renderWorld uses
        // this same base.
        base = CineCam.baseYaw(npc, mc.player.position(), preset.getBoolean("Turn"));
        keys.clear();
        ListTag path = preset.getList("Path", Tag.TAG_COMPOUND);
        for (int i = 0; i < path.size(); i++) {
            keys.add(path.getCompound(i).copy());
        }
        CineRec.npcId = entity;
        CineRec.back = back;
        CineRec.done = done;
        on = true;
        // Closing the screen hands control back to the player, who moves around to frame each key.
        mc.setScreen(null);
    }

    /** O NPC gravado, por id (null se já saiu do mundo). */
    @Nullable
    private static NpcEntity npc() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null || !(mc.level.getEntity(npcId) instanceof NpcEntity npc) ? null : npc;
    }

    /**
     * Um clique na gravação: com {@code save}, encerra e salva o path; senão grava uma chave na posição/mira atual
     * (até {@link #MAX}). Sem player ou NPC, encerra descartando.
     */
    public static void click(boolean save) {
        Minecraft mc = Minecraft.getInstance();
        NpcEntity npc = npc();
        // If the NPC has left the world, the recording is discarded even when save was requested.
        if (mc.player == null || npc == null) {
            finish(false);
            return;
        }
        if (save) {
            finish(true);
            return;
        }
        if (keys.size() >= MAX) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.forbiddennpc.cinerec_full", MAX), true);
            return;
        }
        // Uses the NPC's current tick position (no partial tick) as the reference for the key.
        CompoundTag key = CineCam.toKey(npc.position(), base, mc.player.getEyePosition(), mc.player.getYRot(), mc.player.getXRot());
        // 1.5 s becomes 30 ticks; the 0.1 s minimum becomes 2.
        key.putInt("D", Math.round(gap * 20F)); // intervalo em ticks (20 ticks/s)
        keys.add(key);
        UiFx.click(); // feedback de "clique registrado"
        mc.player.displayClientMessage(net.minecraft.network.chat.Component.translatable("msg.forbiddennpc.cinerec_key",
                keys.size(), String.format(java.util.Locale.ROOT, "%.1f", gap)), true);
    }

    /** Desfaz a última chave; com {@code cancel}, encerra descartando a gravação. */
    public static void undo(boolean cancel) {
        Minecraft mc = Minecraft.getInstance();
        if (cancel) {
            finish(false);
            return;
        }
        // Undo on an empty list does nothing but still shows the count.
        if (!keys.isEmpty()) {
            keys.remove(keys.size() - 1);
        }
        if (mc.player != null) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.forbiddennpc.cinerec_undo", keys.size()), true);
        }
    }

    /**
     * Um SCROLL: ajusta o intervalo em passos de 0,25 s (SHIFT: 0,1 s), entre 0,1 e 20. As chaves já gravadas
     * guardam o próprio "D" — ajustar aqui não as mexe.
     */
    public static void scroll(double dir) {
        float step = Screen.hasShiftDown() ? 0.1F : 0.25F;
        // signum makes any scroll amount move exactly one step.
        gap = Mth.clamp(gap + (float) Math.signum(dir) * step, 0.1F, 20F);
        // Rounds to hundredths so repeated 0.1 steps do not accumulate float error in the
        // displayed and stored value.
        gap = Math.round(gap * 100F) / 100F;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.forbiddennpc.cinerec_gap",
                            String.format(java.util.Locale.ROOT, "%.2f", gap)), true);
        }
    }

    /** Encerra a gravação: devolve o path completo ao callback (save) ou descarta, e volta pra tela anterior. */
    private static void finish(boolean save) {
        Minecraft mc = Minecraft.getInstance();
        // Cleared first, so the HUD and world overlay stop even if the callback or screen change
        // throws.
        on = false;
        if (save && done != null) {
            ListTag path = new ListTag();
            path.addAll(keys);
            done.accept(path);
        }
        Screen prev = back;
        back = null; // libera a referência ao terminar
        done = null; // e o callback
        // A null previous screen simply closes the current one.
        mc.setScreen(prev);
    }

    /** Limpa o estado da gravação. */
    public static void reset() {
        // Leaves keys, npcId and gap as they are. start() overwrites keys and npcId.
        on = false;
        back = null;
        done = null;
    }

    // ======================================================================
    // HUD: grade de terços, mira própria e painel de ajuda
    // ======================================================================

    /** Esconde o crosshair VANILLA enquanto grava; {@link #renderHud} desenha a mira própria. */
    public static boolean hideLayer(ResourceLocation layer) {
        return on && layer.equals(VanillaGuiLayers.CROSSHAIR);
    }

    public static void renderHud(GuiGraphics g) {
        if (!on) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        NpcEntity npc = npc();
        // These hold the full GUI width and height; halves give the centre.
        int cx = g.guiWidth();
        int cy = g.guiHeight();

        // ---- A GRADE de terços (rule of thirds) + uma cruz pequena no centro. ----
        int thirds = 0x30FFFFFF;
        // Vertical lines start at y 48, just below the help panel (which ends at 44), and stop 30
        // px above the bottom.
        g.fill(cx / 3, 48, cx / 3 + 1, cy - 30, thirds);
        g.fill(cx * 2 / 3, 48, cx * 2 / 3 + 1, cy - 30, thirds);
        g.fill(20, cy / 3, cx - 20, cy / 3 + 1, thirds);
        g.fill(20, cy * 2 / 3, cx - 20, cy * 2 / 3 + 1, thirds);
        int dc = 0x80FFFFFF;
        // A 9 px cross centred on the screen, replacing the hidden crosshair.
        g.fill(cx / 2 - 4, cy / 2, cx / 2 + 5, cy / 2 + 1, dc);
        g.fill(cx / 2, cy / 2 - 4, cx / 2 + 1, cy / 2 + 5, dc);

        // ---- Painel de ajuda centralizado no TOPO. ----
        Component c1 = Component.translatable("hud.forbiddennpc.cinerec_title",
                npc == null ? "?" : npc.getName().getString(), keys.size(), MAX).withStyle(ChatFormatting.LIGHT_PURPLE);
        Component c2 = Component.translatable("hud.forbiddennpc.cinerec_help");
        Component c3 = Component.translatable("hud.forbiddennpc.cinerec_help2",
                String.format(java.util.Locale.ROOT, "%.2f", gap));
        // The panel is as wide as its widest line plus 16 px of padding.
        int w = Math.max(mc.font.width(c1), Math.max(mc.font.width(c2), mc.font.width(c3))) + 16;
        int x = cx / 2 - w / 2;
        // The panel spans y 4..44 to fit the three text rows at 9, 20 and 31.
        g.fill(x, 4, x + w, 44, 0xC0121419);
        g.fill(x, 4, x + w, 6, 0xFFC07FFF); // faixa lavanda no topo do painel
        g.drawCenteredString(mc.font, c1, cx / 2, 9, 0xFFFFFFFF);
        g.drawCenteredString(mc.font, c2, cx / 2, 20, 0xFFAAAAAA);
        g.drawCenteredString(mc.font, c3, cx / 2, 31, 0xFFAAAAAA);
    }

    // ======================================================================
    // 3D: curva do path ao vivo + frustum das chaves + marcador do personagem
    // ======================================================================

    public static void renderWorld(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        NpcEntity npc = npc();
        if (!on || npc == null || mc.player == null) {
            return;
        }
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 orig = npc.getPosition(pt);
        Vec3 cam = e.getCamera().getPosition();
        // Identity pose; the camera position is passed separately to SceneOverlay.
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());

        // ---- Curva: os pontos já gravados + o olho do player (o "agora"), costurados por Catmull-Rom. ----
        List<Vec3> ctrl = new ArrayList<>();
        // ctrl index i matches keys index i, which the frustum loop below relies on. The eye is
        // appended last, so ctrl has keys.size() + 1 points.
        for (CompoundTag key : keys) {
            ctrl.add(CineCam.keyPos(orig, base, key));
        }
        Vec3 eye = mc.player.getEyePosition(pt); // o "agora": onde o player está ao vivo
        ctrl.add(eye);
        final int SEG = 12;
        // With no keys, ctrl holds only the eye and no curve is drawn.
        for (int i = 0; i + 1 < ctrl.size(); i++) {
            // At both ends the neighbour is clamped to the endpoint itself, as in CamPath.
            Vec3 p0 = ctrl.get(Math.max(0, i - 1));
            Vec3 p1 = ctrl.get(i);
            Vec3 p2 = ctrl.get(i + 1);
            Vec3 p3 = ctrl.get(Math.min(ctrl.size() - 1, i + 2));
            boolean live = (i + 1 == ctrl.size() - 1); // segmento até o player: mais tênue
            Vec3 prev = p1;
            // s starts at 1 because prev already holds p1, the f = 0 point.
            for (int s = 1; s <= SEG; s++) {
                double f = (double) s / SEG;
                Vec3 pt2 = new Vec3(kb(p0.x, p1.x, p2.x, p3.x, f), kb(p0.y, p1.y, p2.y, p3.y, f),
                        kb(p0.z, p1.z, p2.z, p3.z, f));
                SceneOverlay.line(vc, pose.last(), prev, pt2, cam,
                        live ? 0.6F : 0.75F, live ? 0.6F : 0.5F, 1.0F, live ? 0.35F : 0.9F);
                prev = pt2;
            }
        }
        // chaves: violeta = anteriores, âmbar = a última gravada
        for (int i = 0; i < keys.size(); i++) {
            CompoundTag key = keys.get(i);
            boolean liveKey = (i == keys.size() - 1);
            // Yaw is stored relative to base, so base is added back for drawing.
            SceneOverlay.frustum(vc, pose.last(), ctrl.get(i), base + key.getFloat("Yaw"), key.getFloat("Pitch"), cam,
                    liveKey ? 1.0F : 0.75F, liveKey ? 0.85F : 0.50F, liveKey ? 0.30F : 1.0F, 0.5F);
        }

        // ---- Foco: marcador âmbar fino acima da cabeça do personagem ----
        Vec3 head = npc.getEyePosition(pt);
        SceneOverlay.line(vc, pose.last(), head.add(0, 0.35, 0), head.add(0, 0.75, 0), cam, 1.0F, 0.65F, 0.25F, 1.0F);

        // Flushes the line batch now so the overlay is drawn in this render stage.
        buffers.endBatch(RenderType.lines());
    }

    /** Passo Catmull-Rom sobre um eixo (para a curva suave do path ao vivo). */
    private static double kb(double p0, double p1, double p2, double p3, double f) {
        double f2 = f * f;
        double f3 = f2 * f;
        return 0.5D * ((2D * p1) + (-p0 + p2) * f + (2D * p0 - 5D * p1 + 4D * p2 - p3) * f2 + (-p0 + 3D * p1 - 3D * p2 + p3) * f3);
    }
}
