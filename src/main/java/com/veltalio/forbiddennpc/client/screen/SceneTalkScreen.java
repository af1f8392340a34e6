/*
 * Turns a "Name: line" script into tracks of the scene being edited. The editor text and the
 * option toggles live in static fields, so they survive closing the screen and every
 * rebuildWidgets call. A toggle click flips its flag and rebuilds the widgets to refresh the
 * labels. Pressing make parses the text and, starting at the playhead, appends face steps, an
 * optional opening wide shot, and per line a say act, a subtitle and a camera shot, then moves the
 * playhead past the result. The load button cycles through the NPC's dialogue trees and converts
 * each into editor text.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.CamPath;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.phys.Vec3;

/** "Make the NPC talk" from a script. Multi-line editor. Separate speaker names with ":" and the tool generates speech bubbles, subtitles, and appropriate angles. */
public class SceneTalkScreen extends Screen {

    /**
     * Name colours, handed to speakers in order of first appearance; a seventh speaker wraps back
     * to the first colour.
     */
    private static final int[] WHO = {0xFFD27F, 0x7FD0FF, 0x9CF29C, 0xFF9C9C, 0xD8A8FF, 0xFFB870};

    /**
     * Static, so the script and the flags persist across instances and across init being rerun.
     */
    private static String text = "";
    private static boolean subs = true, bubbles = true, camera = true, opening = true, faces = true;
    private static float tempo = 1F;

    private final Screen parent;
    private final List<String> actors;
    private MultiLineEditBox box;
    private int left, top, w, h;
    /**
     * Index of the last loaded dialogue tree; starting at -1 makes the first press load index 0.
     */
    private int convoAt = -1;

    public SceneTalkScreen(Screen parent, List<String> actors) {
        super(Component.translatable("gui.forbiddennpc.talk.title"));
        this.parent = parent;
        this.actors = new ArrayList<>(actors);
        // Seeds a two-line sample only when no text is kept, using the first two actor names or
        // the fallback names.
        if (text.isEmpty()) {
            String a = actors.isEmpty() ? "Anna" : actors.get(0);
            String b = actors.size() > 1 ? actors.get(1) : "Bob";
            text = a + ": " + Component.translatable("gui.forbiddennpc.talk.sample1").getString() + "\n"
                    + b + ": " + Component.translatable("gui.forbiddennpc.talk.sample2").getString();
        }
    }

    @Override
    protected void init() {
        // The panel is capped at 440x300 and kept 5 pixels inside the window on each side.
        w = Math.min(width - 10, 440);
        h = Math.min(height - 10, 300);
        left = (width - w) / 2;
        top = (height - h) / 2;

        // The height h - 130 leaves room below the box for the toggle rows, the slider and the
        // bottom buttons.
        box = addRenderableWidget(new MultiLineEditBox(font, left + 10, top + 36, w - 20, h - 130,
                Component.translatable("gui.forbiddennpc.talk.placeholder"), Component.literal("talk")));
        box.setCharacterLimit(4000);
        box.setValue(text);
        // Writing every edit back to the static field is what keeps the typed text across
        // rebuildWidgets.
        box.setValueListener(v -> text = v);
        setInitialFocus(box);

        int toggleY = top + h - 88;
        String[] keys = {"subs", "bubbles", "camera", "opening", "faces"};
        // A snapshot of the flags, used only for the labels; a click changes the static field, and
        // the rebuild then shows the new mark.
        boolean[] on = {subs, bubbles, camera, opening, faces};
        int x = left + 10;
        for (int i = 0; i < keys.length; i++) {
            final int j = i;
            MutableComponent label = Component.literal(on[i] ? "✔ " : "✖ ")
                    .append(Component.translatable("gui.forbiddennpc.talk." + keys[i]));
            int bw = font.width(label) + 12;
            // Wraps to a new row 20 pixels lower when the button would cross the right margin.
            if (x + bw > left + w - 10) { x = left + 10; toggleY += 20; }
            FlatButton b = FlatButton.of(label, btn -> {
                switch (j) {
                    case 0 -> subs = !subs;
                    case 1 -> bubbles = !bubbles;
                    case 2 -> camera = !camera;
                    case 3 -> opening = !opening;
                    default -> faces = !faces;
                }
                rebuildWidgets();
            }).bounds(x, toggleY, bw, 18)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.talk." + keys[i] + "_hint"))).build();
            b.setSelected(on[i]);
            addRenderableWidget(b);
            x += bw + 3;
        }

        int bottom = top + h - 46;
        // Tempo runs from 0.5 to 2.0 in 0.1 steps and is stored both while dragging and on
        // release.
        addRenderableWidget(new ValueSlider(left + 10, bottom, 150, 0.5, 2.0, 0.1, tempo,
                v -> Component.translatable("gui.forbiddennpc.talk.tempo", String.format(Locale.ROOT, "%.1f", v)),
                v -> tempo = (float) v).live(v -> tempo = (float) v));

        // The list is read once per init, so the count in the label is fixed until the next
        // rebuild.
        List<CompoundTag> convos = convos();
        FlatButton load = FlatButton.of(Component.translatable("gui.forbiddennpc.talk.load", convos.size()), btn -> {
            if (convos.isEmpty()) return;
            // With 3 trees, presses load 0, 1, 2, then 0 again.
            convoAt = (convoAt + 1) % convos.size();
            text = fromConvo(convos.get(convoAt));
            rebuildWidgets();
        }).bounds(left + 166, bottom, 150, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.talk.load_hint"))).build();
        load.active = !convos.isEmpty();
        addRenderableWidget(load);

        // The screen returns to the parent even when make finds no scene or no lines and changes
        // nothing.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.talk.make"), btn -> {
            make();
            minecraft.setScreen(parent);
        }).bounds(left + w - 120, top + h - 24, 110, 18).style(FlatButton.Style.PRIMARY).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), btn -> onClose())
                .bounds(left + w - 196, top + h - 24, 72, 18).build());
    }

    /** All dialogue trees of the NPC's scripts — offered as source material to convert to a scene. */
    private static List<CompoundTag> convos() {
        List<CompoundTag> out = new ArrayList<>();
        // Type 10 selects compound entries; scripts without a "Convo" entry are skipped.
        ListTag scripts = ClientNpcState.data.getList("Scripts", 10);
        for (int i = 0; i < scripts.size(); i++) {
            if (scripts.getCompound(i).contains("Convo")) out.add(scripts.getCompound(i).getCompound("Convo"));
        }
        return out;
    }

    /** Converts a dialogue tree into talk text, one "Name: line" per line. */
    private static String fromConvo(CompoundTag convo) {
        List<String> who = new ArrayList<>();
        // Speaker index 0 is the NPC's own name with colour codes stripped; the talkers of the
        // tree follow from index 1.
        who.add(StringUtil.stripColor(ClientNpcState.data.getString("Name")));
        who.addAll(NpcScripts.talkers(convo));
        StringBuilder out = new StringBuilder();
        ListTag lines = convo.getList("Lines", 10);
        for (int i = 0; i < lines.size(); i++) {
            CompoundTag line = lines.getCompound(i);
            // Blank lines are dropped, so they produce no empty "Name: " lines.
            if (line.getString("Text").isBlank()) continue;
            // Speaker comes from "S", else from the "B" flag as 1, else 0; clamping maps an
            // out-of-range index to the nearest name, e.g. S=5 with 3 names gives index 2.
            int s = line.contains("S") ? line.getInt("S") : (line.getBoolean("B") ? 1 : 0);
            if (out.length() > 0) out.append('\n');
            out.append(who.get(Mth.clamp(s, 0, who.size() - 1))).append(": ").append(line.getString("Text").trim());
        }
        return out.toString();
    }

    /** Parses the text → generates camera, subtitles, bubbles and facing into the scene being edited. */
    private void make() {
        // Without a scene being edited there is nothing to write into.
        CompoundTag scene = SceneScreen.editing();
        if (scene == null) return;

        List<String[]> lines = new ArrayList<>();
        // A line without a speaker prefix inherits the previous speaker; before any prefix that is
        // the first actor.
        String last = actors.isEmpty() ? "" : actors.get(0);
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            String who, what;
            int c = line.indexOf(':');
            // A colon counts as a separator only at positions 1 to 31, so "Anna: Hi" splits at 4,
            // while a leading colon or a late one keeps the whole line as text.
            if (c > 0 && c < 32) { who = line.substring(0, c).trim(); what = line.substring(c + 1).trim(); }
            else { who = last; what = line; }
            // This skips a line whose speaker is empty, as happens when there are no actors and no
            // prefix.
            if (what.isEmpty() || who.isEmpty()) continue;
            lines.add(new String[]{who, what});
            last = who;
        }
        if (lines.isEmpty()) return;

        SceneScreen.mark();
        // Assign name colors & ensure actors exist in the scene + compute camera anchor
        Map<String, Integer> colors = new LinkedHashMap<>();
        Map<String, NpcEntity> who = new LinkedHashMap<>();
        Vec3 origin = null;
        ListTag oTag = scene.getList("Origin", 6);
        // The origin is used only when exactly three numbers are stored; otherwise CamPath.find
        // gets null.
        if (oTag.size() == 3) origin = new Vec3(oTag.getDouble(0), oTag.getDouble(1), oTag.getDouble(2));
        for (String[] ln : lines) {
            if (!colors.containsKey(ln[0])) colors.put(ln[0], WHO[colors.size() % WHO.length]);
            // The entity lookup may give null; that speaker then gets no camera shots and is left
            // out of the opening framing.
            if (!who.containsKey(ln[0])) who.put(ln[0], CamPath.find(ln[0], origin));
            SceneScreen.addActor(ln[0]);
        }

        ListTag camT = scene.getList("Cam", 10);
        ListTag subT = scene.getList("Subs", 10);
        ListTag actT = scene.getList("Acts", 10);
        // Everything generated is timed from the playhead onward.
        int at = SceneScreen.playhead;
        boolean hasCam = false;
        // If any camera keyframe already exists at or before the start, the first new keyframe is
        // marked as a cut.
        for (int i = 0; i < camT.size(); i++) if (camT.getCompound(i).getInt("T") <= at) hasCam = true;

        List<String> talkers = new ArrayList<>(colors.keySet());

        // Face each other
        if (faces && talkers.size() >= 2) {
            for (int i = 0; i < talkers.size(); i++) {
                CompoundTag step = new CompoundTag();
                step.putString("Do", "face");
                // The first talker faces the second; every other talker faces the first.
                step.putString("Target", talkers.get(i == 0 ? 1 : 0));
                actT.add(act(at, talkers.get(i), step));
            }
        }

        // Opening two-shot
        if (camera && opening) {
            List<Vec3> pts = new ArrayList<>();
            for (NpcEntity e : who.values()) if (e != null) pts.add(e.getEyePosition());
            if (!pts.isEmpty()) {
                // The mid point is the average eye position; the spread is the largest distance
                // from it, at least 2.
                Vec3 mid = Vec3.ZERO; for (Vec3 p : pts) mid = mid.add(p); mid = mid.scale(1.0 / pts.size());
                double spread = 2.0; for (Vec3 p : pts) spread = Math.max(spread, p.distanceTo(mid));
                Vec3 ax = new Vec3(1, 0, 0);
                if (pts.size() >= 2) {
                    Vec3 d = pts.get(1).subtract(pts.get(0));
                    // The axis is horizontal and perpendicular to the line between the first two
                    // speakers; it falls back to +X when that vector's squared length is below
                    // 0.01.
                    ax = new Vec3(-d.z, 0, d.x); ax = ax.lengthSqr() < 1.0E-2 ? new Vec3(1, 0, 0) : ax.normalize();
                    LocalPlayer p = Minecraft.getInstance().player;
                    // Flips the axis so the camera ends up on the same side as the local player.
                    if (p != null && p.getEyePosition().subtract(mid).dot(ax) < 0) ax = ax.scale(-1);
                }
                // A 50-tick static shot whose keyframes then get their position, aim and easing
                // overwritten.
                List<CompoundTag> wide = ShotPresets.make("static", mid, null, "", null, at, 50, 4.0);
                Vec3 pos = mid.add(ax.scale(spread * 2.2 + 2.0)).add(0, 1.2, 0);
                for (CompoundTag f : wide) {
                    f.put("Pos", SceneScreen.list3(pos));
                    float[] dir = CamPath.lookAt(pos, mid);
                    f.putFloat("Yaw", Math.round(dir[0] * 10F) / 10F);
                    f.putFloat("Pitch", Math.round(dir[1] * 10F) / 10F);
                    f.putString("Ease", "smooth");
                }
                // The second keyframe is pulled closer, e.g. spread 2 gives 5.2 instead of 6.4
                // blocks along the axis, which makes a slow push-in.
                CompoundTag close = wide.get(1);
                close.put("Pos", SceneScreen.list3(mid.add(ax.scale(spread * 1.8 + 1.6)).add(0, 1.0, 0)));
                if (hasCam) wide.get(0).putBoolean("Cut", true);
                camT.addAll(wide);
                hasCam = true;
                // The dialogue starts after the 50-tick opening.
                at += 50;
            }
        }

        String prev = null;
        for (String[] ln : lines) {
            String speaker = ln[0], txt = ln[1];
            // Duration in ticks is (1.1 + 0.055 per char) seconds × 20 / tempo, clamped to
            // 40..240; 20 chars at tempo 1 gives 44, and at tempo 2 it gives 22, raised to 40.
            int dur = Mth.clamp(Math.round((1.1F + txt.length() * 0.055F) * 20F / tempo), 40, 240);
            if (bubbles) {
                CompoundTag step = new CompoundTag();
                step.putString("Do", "say");
                step.putString("Text", txt);
                actT.add(act(at, speaker, step));
            }
            if (subs) {
                CompoundTag sub = new CompoundTag();
                sub.putInt("T", at);
                sub.putInt("Dur", dur);
                sub.putString("Text", txt);
                sub.putString("Who", speaker);
                sub.putInt("WhoColor", colors.get(speaker));
                subT.add(sub);
            }
            NpcEntity npc = who.get(speaker);
            if (camera && npc != null) {
                // The listener is the previous speaker if different, else the first other talker,
                // or null when only one person speaks.
                String other = prev != null && !prev.equals(speaker) ? prev
                        : talkers.stream().filter(s -> !s.equals(speaker)).findFirst().orElse(null);
                NpcEntity o = other == null ? null : who.get(other);
                // With a listener found, an over-the-shoulder shot from the listener toward the
                // speaker; otherwise a close-up on the speaker.
                List<CompoundTag> shot = o != null
                        ? ShotPresets.make("shoulder", o.getEyePosition(), o, "", npc, at, dur, 3.0)
                        : ShotPresets.make("close_up", npc.getEyePosition(), npc, speaker, null, at, dur, 3.0);
                if (!shot.isEmpty()) {
                    if (hasCam) shot.get(0).putBoolean("Cut", true);
                    camT.addAll(shot);
                    hasCam = true;
                }
            }
            prev = speaker;
            // Leaves a 4-tick gap between lines.
            at += dur + 4;
        }

        // The lists are stored back so new tracks created by getList for missing keys are kept in
        // the scene.
        scene.put("Cam", camT);
        scene.put("Subs", subT);
        scene.put("Acts", actT);
        // Extends the scene length to 20 ticks past the last line when needed.
        if (at + 20 > scene.getInt("Len")) scene.putInt("Len", at + 20);
        // Moving the playhead to the end makes a second make append after the first.
        SceneScreen.playhead = at;
    }

    /**
     * Wraps a step with its start tick and actor name, the form the "Acts" track holds.
     */
    private static CompoundTag act(int t, String npc, CompoundTag step) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("T", t);
        tag.putString("Npc", npc);
        tag.put("Step", step);
        return tag;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Draws the dimmed backdrop, the panel frame, the title and the hint line behind the
        // widgets.
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
        g.drawString(font, Component.literal("💬 ").append(title), left + 10, top + 8, Panel.TITLE, false);
        g.drawString(font, Component.translatable("gui.forbiddennpc.talk.hint"),
                left + 10, top + 22, Panel.MUTED, false);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
