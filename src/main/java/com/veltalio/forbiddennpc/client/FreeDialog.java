/*
 * Runs one NPC conversation at a time on the client, kept in static fields. `start` records the
 * dialog, NPC, id and theme and opens a node through `show`, which resets the typewriter, reframes
 * the camera and starts the node's voice sound. `tick` reveals more text each tick and closes the
 * dialog when the player or NPC is gone, out of range, or has idled after a line with no answers.
 * `key` either finishes the typing or reports the chosen answer to the server and moves to the
 * next node locally. `render` draws the overlay from the same state, and `close` stops the sound
 * and clears the dialog.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.theme.Theme;
import com.veltalio.forbiddennpc.client.theme.Themes;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.PlayerActionPayload;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The free-dialog runtime on the client: a local typewriter over an
 * {@link NpcDialog}. Only chosen answers and closes are sent to the server.
 * <p>
 * Navigation to another node (anything but end/trade/missions) is resolved
 * locally.
 */
public final class FreeDialog {

    /**
     * A null value means no dialog is open; every public entry point checks it first.
     */
    @Nullable
    private static NpcDialog dialog;
    @Nullable
    private static NpcEntity npc;
    private static int npcId;
    private static int node;
    /**
     * Counts the characters revealed so far as a float, so a speed below one still advances. For
     * example, 0.5 reveals one character every two ticks.
     */
    private static float shown;
    /**
     * Counts the ticks spent after a line without answers has finished typing. `show` resets it on
     * every new node.
     */
    private static int idle;
    private static Theme theme = Themes.get("dark");
    @Nullable
    private static SimpleSoundInstance voice;

    private FreeDialog() {}

    public static boolean active() {
        return dialog != null;
    }

    /** The NPC currently talking, or null when no dialog is open. */
    @Nullable
    public static NpcEntity npcNow() {
        return dialog != null ? npc : null;
    }

    public static void start(int npcId, @Nullable NpcEntity npc, NpcDialog dialog,
                              int node, String themeId) {
        // A dialog already in progress is closed first.
        if (FreeDialog.dialog != null) close(true);
        FreeDialog.dialog = dialog;
        FreeDialog.npc = npc;
        FreeDialog.npcId = npcId;
        theme = Themes.get(themeId);
        // The requested node is clamped into the dialog's range, so a node of 7 in a dialog of
        // three nodes opens node 2.
        show(Mth.clamp(node, 0, dialog.nodes.size() - 1));
    }

    private static NpcDialog.Node current() {
        return dialog.nodes.get(Mth.clamp(node, 0, dialog.nodes.size() - 1));
    }

    private static List<NpcDialog.Answer> answers() {
        List<NpcDialog.Answer> out = new ArrayList<>();
        // Hidden answers are dropped, so the numbers shown to the player are positions in this
        // list, not in the node's full list.
        for (NpcDialog.Answer a : current().answers) if (!a.hidden) out.add(a);
        return out;
    }

    private static String text() {
        Minecraft mc = Minecraft.getInstance();
        String player = mc.player != null ? mc.player.getName().getString() : "";
        // Replaces `{player}` with the player's name and turns `&` into the section sign used for
        // formatting codes.
        return current().text.replace("{player}", player).replace('&', '\u00A7');
    }

    private static void show(int index) {
        node = index;
        shown = 0;
        if (FreeDialog.dialog != null && !FreeDialog.dialog.nodes.isEmpty()) CineCam.npcSays(npc, current(), text()); // a new line: frame the speaker again
        Voice.reset();
        idle = 0;
        // Stops the previous node's sound first so two lines never play over each other.
        stopVoice();
        String pack = current().voice;
        Minecraft mc = Minecraft.getInstance();
        if (pack != null && !pack.isBlank() && mc.player != null) {
            // A bare name such as `greet` gets the mod namespace, giving `forbiddennpc:greet`. A
            // name that already has a colon is used as is. If `tryParse` rejects the id, no sound
            // plays.
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.tryParse(
                            pack.contains(":") ? pack.trim() : "forbiddennpc:" + pack.trim());
            if (id != null) {
                // The sound is placed at the NPC's eyes, or at the player's when no NPC entity is
                // known.
                net.minecraft.world.phys.Vec3 ear = npc != null
                        ? npc.getEyePosition() : mc.player.getEyePosition();
                voice = new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                        net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id),
                        net.minecraft.sounds.SoundSource.VOICE, 1f, 1f,
                        net.minecraft.util.RandomSource.create(), ear.x, ear.y, ear.z);
                mc.getSoundManager().play(voice);
            }
        }
    }

    private static void stopVoice() {
        if (voice != null) Minecraft.getInstance().getSoundManager().stop(voice);
        voice = null;
    }

    /** Ticks the local typewriter and runs the local auto-close conditions. */
    public static void tick() {
        if (dialog == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || npc == null || !npc.isAlive()
                || npc.distanceToSqr(mc.player) > dialog.range * dialog.range) {
            close(true);
            return;
        }
        shown += dialog.speed;
        Voice.tick(dialog.voice, dialog.pitch, TextFx.plain(text()), (int) shown);
        // Only a fully typed line with no visible answers can idle. For example, a 30-character
        // text closes once idle passes 80 ticks, and formatting codes count toward that length.
        if (shown >= TextFx.length(text()) && answers().isEmpty()) {
            idle++;
            if (idle > 50 + text().length()) close(true); // read time + a beat, then close
        }
    }

    /** Answer key pressed; {@code digit} is the index among the visible answers. */
    public static boolean key(int digit) {
        if (dialog == null) return false;
        // While text is still typing, the key press only completes the line.
        if (shown < TextFx.length(text())) { // a key skips the typewriter, never answers it
            shown = TextFx.length(text());
            return true;
        }
        List<NpcDialog.Answer> visible = answers();
        if (digit >= 0 && digit < visible.size()) {
            NpcDialog.Answer chosen = visible.get(digit);
            // The server is told about every choice; navigation happens locally.
            int index = current().answers.indexOf(chosen);
            net.minecraft.nbt.CompoundTag msg = new net.minecraft.nbt.CompoundTag();
            msg.putInt("FreeAnswer", index);
            msg.putInt("Node", node);
            PacketDistributor.sendToServer(new PlayerActionPayload(npcId, msg));
            if ("end".equals(chosen.target) || "trade".equals(chosen.target)
                    || "missions".equals(chosen.target)) {
                // The server already has the answer, so closing here sends no extra close message.
                close(false);
            } else {
                int next = dialog.indexOf(chosen.target);
                // A target that matches no node ends the dialog instead of failing.
                if (next < 0) close(false); else show(next);
            }
            return true;
        }
        return false;
    }

    public static void close(boolean notifyServer) {
        // Calling `close` twice is harmless, because the second call finds no dialog and returns.
        if (dialog == null) return;
        if (notifyServer) {
            net.minecraft.nbt.CompoundTag msg = new net.minecraft.nbt.CompoundTag();
            msg.putBoolean("FreeClosed", true);
            PacketDistributor.sendToServer(new PlayerActionPayload(npcId, msg));
        }
        stopVoice();
        dialog = null;
        npc = null;
    }

    // ---- overlay ------------------------------------------------------------

    /** Draws the dialog box, the typed text, the answers and the key hint. */
    public static void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // The overlay is skipped when the GUI is hidden or any screen is open.
        if (dialog == null || mc.options.hideGui || mc.screen != null) return;
        Font font = mc.font;
        // The box is 380 wide, or the GUI width minus 40 on narrower screens.
        int w = Math.min(380, g.guiWidth() - 40);
        String full = text();
        String partial = full.substring(0, Math.min(full.length(), (int) shown));
        java.util.List<net.minecraft.util.FormattedCharSequence> measured =
                TextFx.wrap(font, full, Integer.MAX_VALUE, w - 16);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                TextFx.wrap(font, full, (int) shown, w - 16);
        // Answers appear only after the whole text has been revealed.
        List<NpcDialog.Answer> visible = shown >= TextFx.length(full) ? answers() : List.of();
        // The height is measured from the full text, so the frame keeps its
        // size while the text is still being typed.
        int h = 22 + measured.size() * 10 + (visible.isEmpty() ? 6 : 4 + visible.size() * 12) + 6;
        int x = (g.guiWidth() - w) / 2;
        // The box's bottom edge sits 70 pixels above the bottom of the screen.
        int y = g.guiHeight() - 70 - h;
        theme.frame(g, x, y, w, h);
        g.drawString(font, npc != null ? npc.getName() : Component.literal("NPC"),
                x + 8, y + 7, theme.title, theme.shadow);
        int ty = y + 20;
        // Flat themes, and dialogs whose colour is not plain white, draw the text in the dialog's
        // colour made fully opaque. Otherwise the theme's text colour is used.
        int talk = theme.flat() || dialog.color != 0xFFFFFF ? (0xFF000000 | dialog.color) : theme.text;
        for (var line : lines) {
            RichText.draw(g, font, line, x + 8, ty, talk, theme.shadow || theme.flat());
            ty += 10;
        }
        // Answers start below the full measured text, not below the lines typed so far.
        int ay = y + 22 + measured.size() * 10 + 4;
        for (int i = 0; i < visible.size(); i++) {
            g.drawString(font, "[" + (i + 1) + "] " + visible.get(i).text.replace('&', '\u00A7'),
                    x + 10, ay, theme.flat() ? 0xFFC8CDD8 : theme.text, theme.shadow || theme.flat());
            ay += 12;
        }
        Component hint = Component.translatable(visible.isEmpty()
                ? "gui.forbiddennpc.free.hint_wait" : "gui.forbiddennpc.free.hint_keys");
        g.drawString(font, hint, x + w - 6 - font.width(hint), y + 7, theme.muted, false);
    }
}
