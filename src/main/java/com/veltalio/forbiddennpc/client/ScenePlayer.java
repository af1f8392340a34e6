/*
 * Plays a scene compound on the client using static state, so only one scene runs at a time.
 * play() stores the tag, and if the scene has a camera path it builds an invisible armor stand
 * without gravity and makes it the camera entity. tick() runs once per game tick: it handles
 * skipping, fires sounds due at the current tick, advances the counter, moves the camera and ends
 * playback after "Len". render() and shake() read the same state every frame with a partial tick
 * to draw bars, subtitles, effects, fades and hints. stop(boolean) hands the view back to the
 * player and may reopen the editor, depending on backToEditor.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.SceneScreen;
import com.veltalio.forbiddennpc.network.ToolPayload;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client player for the cinematic: entity-bound camera, sounds, HUD overlays & fades. */
public final class ScenePlayer {
    /**
     * A non-null scene means playback is running, and every query method keys off this field.
     */
    private static @Nullable CompoundTag scene;
    /**
     * tick is the playback tick and from is the starting tick; the bar and fade-in timings count
     * from from.
     */
    private static int tick, from;
    private static @Nullable CamPath path;
    /**
     * Set only when the path is non-empty; this code positions it and passes it to
     * setCameraEntity.
     */
    private static @Nullable ArmorStand camera;
    /**
     * Counts consecutive ticks with sneak held, toward the skip threshold.
     */
    private static int skipHold;
    /**
     * These are the last values sampled from the path; zoom() and roll() return 1 and 0 whenever
     * nothing is playing.
     */
    private static float zoom = 1f, roll;
    /** While true: the editor reopens when playback ends, and the editor clock and progress bar are shown. */
    public static boolean backToEditor;

    private ScenePlayer() {
    }

    public static boolean active() {
        return scene != null;
    }

    /** Whether player input should be locked during playback (locked scene or camera path). */
    public static boolean locked() {
        // Playback locks input either because the scene asks for it or because a camera path is
        // steering the view.
        return scene != null && (scene.getBoolean("Lock") || (path != null && !path.isEmpty()));
    }

    /** The current playback tick. */
    public static int now() {
        return tick;
    }

    public static void play(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // stop(false) clears backToEditor, so the flag is saved and restored here; that way a
        // scene started from the editor still returns there after a restart.
        boolean keepEdit = backToEditor;
        stop(false);
        backToEditor = keepEdit;
        scene = data;
        // A negative From is clamped to 0.
        from = Math.max(0, data.getInt("From"));
        tick = from;
        skipHold = 0;
        path = CamPath.of(data);
        if (!path.isEmpty()) {
            CamPath.Shot start = path.at(tick);
            camera = new ArmorStand(mc.level, start.pos().x, start.pos().y, start.pos().z);
            camera.setInvisible(true);
            camera.setNoGravity(true);
            // The snap places the entity with its old position equal to its new one, so the first
            // frame does not interpolate in from the spawn point.
            place(tick, true);
            mc.setCameraEntity(camera);
        }
    }

    public static void stop() {
        stop(true);
    }

    /** @param toEditor reopen the editor if the scene was started from it; false = silent cleanup. */
    private static void stop(boolean toEditor) {
        Minecraft mc = Minecraft.getInstance();
        // The view is handed back only if this class took it over.
        if (camera != null && mc.player != null) mc.setCameraEntity(mc.player);
        boolean wasActive = scene != null;
        camera = null;
        scene = null;
        path = null;
        zoom = 1f;
        roll = 0f;
        // The editor reopens only when this call asks for it, a scene was actually playing, and
        // playback was started from the editor.
        if (toEditor && wasActive && backToEditor && mc.player != null) mc.setScreen(new SceneScreen(null));
        backToEditor = false;
    }

    /** Full cleanup — including the backToEditor flag. */
    public static void reset() {
        backToEditor = false;
        stop(false);
    }

    public static void tick() {
        if (scene == null) return;
        Minecraft mc = Minecraft.getInstance();
        // With no world or player the scene cannot continue, so everything is cleared, including
        // the editor flag.
        if (mc.player == null || mc.level == null) { reset(); return; }
        // Skip: hold SHIFT for a moment
        if (scene.getBoolean("Skip") && mc.options.keyShift.isDown()) {
            // The counter must pass 20, so sneak has to be held for 21 ticks in a row; letting go
            // resets it. The server is then told SceneStop and playback stops locally.
            if (++skipHold > 20) {
                CompoundTag skip = new CompoundTag();
                skip.putString("Action", "SceneStop");
                PacketDistributor.sendToServer(new ToolPayload(skip));
                stop();
                return;
            }
        } else {
            skipHold = 0;
        }
        // sounds at their tick
        ListTag sounds = scene.getList("Sounds", 10);
        for (int i = 0; i < sounds.size(); i++) {
            CompoundTag s = sounds.getCompound(i);
            if (s.getInt("T") != tick) continue;
            ResourceLocation id = ResourceLocation.tryParse(s.getString("Id"));
            if (id == null) continue;
            // An id that is missing from the registry still produces a sound event built from the
            // id.
            SoundEvent ev = BuiltInRegistries.SOUND_EVENT.containsKey(id)
                    ? BuiltInRegistries.SOUND_EVENT.get(id)
                    : SoundEvent.createVariableRangeEvent(id);
            float vol = s.contains("Vol") ? s.getFloat("Vol") : 1f;
            float pitch = s.contains("Pitch") ? s.getFloat("Pitch") : 1f;
            // forUI takes pitch before volume and plays without a position in the world.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, vol));
        }
        tick++;
        // The camera is moved after the increment, so the entity's old and new positions bracket
        // the tick that render interpolates with tick + pt.
        if (camera != null) place(tick, false);
        // The last tick to run is Len itself: with Len 100, the sounds at 100 play, tick becomes
        // 101 and playback ends. When "Next" is set, the editor is not reopened and the flag is
        // kept for the following play call.
        if (tick > scene.getInt("Len")) {
            if (!scene.getString("Next").isEmpty()) {
                boolean keepEdit = backToEditor;
                stop(false); // Keep editor flag for the next scene
                backToEditor = keepEdit;
            } else {
                stop();
            }
        }
    }

    /** Positions the camera on the path at <code>t</code>; <code>snap</code> = jump directly without interpolation (scene start). */
    private static void place(int t, boolean snap) {
        if (camera == null || path == null) return;
        CamPath.Shot s = path.at(t);
        if (s == null) return;
        zoom = s.zoom();
        roll = s.roll();
        // The path stores the eye position, so the eye height is subtracted to get the entity's
        // feet position.
        Vec3 p = s.pos().subtract(0, camera.getEyeHeight(), 0);
        // A move of more than 8 blocks in one tick counts as a cut.
        boolean teleport = snap || p.distanceToSqr(camera.position()) > 8 * 8;
        if (teleport) {
            // Cut / scene start: previous ticks were invalid → settle
            camera.setPos(p.x, p.y, p.z);
            // Setting the old position and rotation equal to the new ones stops the renderer from
            // smearing the jump across the frame.
            camera.xo = p.x; camera.yo = p.y; camera.zo = p.z;
            camera.setYRot(s.yaw()); camera.yRotO = s.yaw();
            camera.setXRot(s.pitch()); camera.xRotO = s.pitch();
        } else {
            // Smooth play: move entity from old position to now (interpolates between ticks).
            camera.xo = camera.getX(); camera.yo = camera.getY(); camera.zo = camera.getZ();
            camera.yRotO = camera.getYRot(); camera.xRotO = camera.getXRot();
            camera.setPos(p.x, p.y, p.z);
            // wrapDegrees picks the short way round. Going from 170 to -170 gives dy = 20, so the
            // yaw becomes 190 rather than turning back by 340.
            float dy = Mth.wrapDegrees(s.yaw() - camera.yRotO);
            camera.setYRot(camera.yRotO + dy);
            camera.setXRot(s.pitch());
            // Beyond 60° of yaw or 45° of pitch in one tick, the old values are set equal to the
            // new ones and the frame snaps instead of sweeping.
            if (Math.abs(dy) > 60f || Math.abs(s.pitch() - camera.xRotO) > 45f) {
                // Keyframe turn too fast: settle instead of head-spin
                camera.yRotO = camera.getYRot();
                camera.xRotO = camera.getXRot();
                camera.xo = p.x; camera.yo = p.y; camera.zo = p.z;
            }
        }
        // The head rotation and its previous value are copied from the body, so the head turns
        // with the body.
        camera.setYHeadRot(camera.getYRot());
        camera.yHeadRotO = camera.yRotO;
    }

    /** Currently valid zoom factor (1 = no change). */
    public static float zoom() {
        return scene == null ? 1f : zoom;
    }

    /** Current roll angle (degrees). */
    public static float roll() {
        return scene == null ? 0f : roll;
    }

    /** Screen-shake offset ({x,y} in GUI pixels) from active "shake" effects, or null. */
    public static float[] shake(float pt) {
        // The strongest active shake wins, and each shake fades linearly over its duration. For
        // example, Power 2, T 100 and Dur 20 give 2 × (1 − 5/20) = 1.5 at t = 105. A minimum
        // duration of 2 keeps the division valid.
        if (scene == null) return null;
        float t = tick + pt;
        float str = 0;
        ListTag fx = scene.getList("Fx", 10);
        for (int i = 0; i < fx.size(); i++) {
            CompoundTag e = fx.getCompound(i);
            if (!e.getString("Type").equals("shake")) continue;
            int start = e.getInt("T"), dur = Math.max(2, e.getInt("Dur"));
            if (t < start || t > start + dur) continue;
            float s = e.contains("Power") ? e.getFloat("Power") : 1f;
            str = Math.max(str, s * (1f - (t - start) / dur)); // fades out
        }
        if (str <= 0) return null;
        // Adding sines of unrelated frequencies gives an irregular wobble. The x offset is scaled
        // by 1.6 and the y offset by 1.2, times the strength.
        double a = Math.sin(t * 2.3) + Math.sin(t * 5.1) * 0.5;
        double b = Math.cos(t * 2.9) + Math.sin(t * 4.3) * 0.5;
        return new float[] {(float) a * str * 1.6f, (float) b * str * 1.2f};
    }

    /**
     * Layers are drawn in order — bars, subtitles, effects, fades, then hints — so fades cover the
     * subtitles while the skip hint and editor hint stay on top.
     */
    public static void render(GuiGraphics g, float pt) {
        if (scene == null) return;
        Minecraft mc = Minecraft.getInstance();
        int sw = g.guiWidth(), sh = g.guiHeight();
        float t = tick + pt;

        // Cinematic bars (optional)
        int bar = 0;
        float played = t - from, rest = scene.getInt("Len") - t;
        if (scene.getBoolean("Bars")) {
            // The bars grow over the first 12 ticks after From and shrink over the last 12 before
            // Len.
            float barAlpha = Mth.clamp(played / 12f, 0f, 1f) * Mth.clamp(rest / 12f, 0f, 1f);
            // BarSize is a fraction of screen height clamped to 0.04–0.25, with 0.11 as the
            // default; at a height of 240 that is 26 px per bar at full alpha.
            float frac = scene.contains("BarSize") ? Mth.clamp(scene.getFloat("BarSize"), 0.04f, 0.25f) : 0.11f;
            bar = Math.round(sh * frac * barAlpha);
            g.fill(0, 0, sw, bar, 0xFF000000);
            g.fill(0, sh - bar, sw, sh, 0xFF000000);
        }

        // subtitles ("Text" with simple & color codes, optional "Who" name (colored))
        ListTag subs = scene.getList("Subs", 10);
        // The baseline for bottom subtitles sits at least 26 px up, or higher when the bars are
        // taller.
        int y = sh - Math.max(bar, 26) - 8;
        for (int i = 0; i < subs.size(); i++) {
            CompoundTag s = subs.getCompound(i);
            // Dur defaults to 60 ticks and is at least 10.
            int st = s.getInt("T"), dur = Math.max(10, s.contains("Dur") ? s.getInt("Dur") : 60);
            if (t < st || t > st + dur) continue;
            // Each subtitle fades in over 6 ticks and out over the last 6 ticks.
            float a = Mth.clamp((t - st) / 6f, 0, 1) * Mth.clamp((st + dur - t) / 6f, 0, 1);
            // & is turned into the section sign so that the text can use formatting codes.
            String txt = s.getString("Text").replace('&', '§');
            boolean typewriter = s.getBoolean("Type"); // typewriter effect
            // The typewriter reveals 1.4 characters per tick, so 10 ticks in, 14 characters are
            // shown.
            if (typewriter) txt = txt.substring(0, Mth.clamp(Math.round((t - st) * 1.4f), 0, txt.length()));
            String layout = s.getString("Style");
            // Color is masked to RGB so that the fade alpha can be ORed into the top byte.
            int col = s.contains("Color") ? (s.getInt("Color") & 0xFFFFFF) : 0xFFFFFF;

            MutableComponent line = s.getString("Who").isEmpty()
                    ? Component.empty()
                    : Component.literal(s.getString("Who") + ": ")
                            .withStyle(st2 -> st2.withColor(s.contains("WhoColor") ? s.getInt("WhoColor") : 0xFFD27F));
            MutableComponent body = Component.literal(txt).withStyle(st2 -> st2.withColor(col));
            switch (layout) {
                case "title" -> {
                    // title card: large, centered, over a soft dim, in its own color
                    float sc = 3f;
                    int al = Math.max(5, Math.round(a * 255));
                    // Behind the title, the screen dims to an alpha of up to 0x70, scaled by the
                    // fade.
                    g.fill(0, 0, sw, sh, Math.round(a * 0x70) << 24);
                    g.pose().pushPose();
                    g.pose().translate(sw / 2f, sh / 2f - 14, 0);
                    g.pose().scale(sc, sc, 1f);
                    int tw = mc.font.width(txt);
                    // The title card draws only the raw text; the "Who" prefix is not used in this
                    // layout.
                    g.drawString(mc.font, txt, -tw / 2, -4, (al << 24) | col, true);
                    g.pose().popPose();
                    String sub = s.getString("Sub");
                    if (!sub.isEmpty()) {
                        int sw2 = mc.font.width(sub);
                        g.drawString(mc.font, sub, sw / 2 - sw2 / 2, sh / 2 + 8, (al << 24) | 0xBBBBBB, true);
                    }
                    // The underline grows with the fade, up to 60% of the scaled title width.
                    int lw = Math.round(tw * sc * 0.6f * a); // line under the title
                    g.fill(sw / 2 - lw / 2, sh / 2 + 2, sw / 2 + lw / 2, sh / 2 + 3, (al << 24) | col);
                }
                case "chapter" -> {
                    // chapter card top-left
                    int al = Math.max(5, Math.round(a * 255));
                    // The card slides in from up to 20 px left of its place as its alpha rises.
                    int x = 18 + Math.round((1 - a) * -20), yy = Math.max(bar, 0) + 16;
                    g.fill(x - 6, yy - 4, x - 4, yy + 20, (al << 24) | col); // color bar
                    g.pose().pushPose();
                    g.pose().translate(x, yy, 0);
                    g.pose().scale(1.6f, 1.6f, 1f);
                    g.drawString(mc.font, txt, 0, 0, (al << 24) | col, true);
                    g.pose().popPose();
                    String sub = s.getString("Sub");
                    if (!sub.isEmpty()) g.drawString(mc.font, sub, x, yy + 15, (al << 24) | 0xAAAAAA, true);
                }
                default -> {
                    // classic: bottom, possibly over several lines; optionally top or center
                    boolean top = layout.equals("top"), center = layout.equals("center");
                    // The "Who" prefix and body are joined and wrapped at 380 px, or at the screen
                    // width minus 40 if that is smaller.
                    List<FormattedCharSequence> lines = mc.font.split(
                            Component.empty().append(line).append(body), Math.min(380, sw - 40));
                    int yy = top ? Math.max(bar, 0) + 10
                            : center ? sh / 2 - (lines.size() * 6)
                            : y - (lines.size() - 1) * 11;
                    int al = Math.max(5, Math.round(a * 255));
                    for (FormattedCharSequence ln : lines) {
                        int tw = mc.font.width(ln);
                        // Each wrapped line gets its own dark backing, up to alpha 0x90, sized to
                        // its width plus 5 px on each side.
                        g.fill(sw / 2 - tw / 2 - 5, yy - 3, sw / 2 + tw / 2 + 5, yy + 10, Math.round(a * 0x90) << 24);
                        g.drawString(mc.font, ln, sw / 2 - tw / 2, yy, (al << 24) | 0xFFFFFF, true);
                        yy += 12;
                    }
                }
            }
        }

        // short screen effects — flash, vignette, black/white
        ListTag fx = scene.getList("Fx", 10);
        for (int i = 0; i < fx.size(); i++) {
            CompoundTag e = fx.getCompound(i);
            int st = e.getInt("T"), dur = Math.max(2, e.getInt("Dur"));
            if (t < st || t > st + dur) continue;
            // p is the effect's progress, running from 0 to 1 over its duration.
            float p = (t - st) / (float) dur;
            switch (e.getString("Type")) {
                case "flash" -> g.fill(0, 0, sw, sh, (Math.round((1 - p) * 230) << 24) | 0xFFFFFF);
                case "white", "black" -> {
                    // Black and white fades ramp up over the first 30%, hold, and ramp down over
                    // the last 30%; at p = 0.15 the alpha is 0.5.
                    float al = Mth.clamp(p < 0.3f ? p / 0.3f : (p > 0.7f ? (1 - p) / 0.3f : 1f), 0, 1);
                    g.fill(0, 0, sw, sh, (Math.round(al * 255) << 24) | (e.getString("Type").equals("white") ? 0xFFFFFF : 0));
                }
                case "vignette" -> {
                    // dark edges in 12 steps
                    float p2 = Mth.clamp(Math.min(p, 1 - p) * 6, 0, 1);
                    for (int k = 0; k < 12; k++) {
                        // Twelve 4 px bands step down in darkness from alpha 150 at the edge
                        // toward the centre.
                        int a2 = Math.round(p2 * 150f * (12 - k) / 12f) << 24;
                        g.fill(0, k * 4, sw, k * 4 + 4, a2);
                        g.fill(0, sh - k * 4 - 4, sw, sh - k * 4, a2);
                        g.fill(k * 4, 0, k * 4 + 4, sh, a2);
                        g.fill(sw - k * 4 - 4, 0, sw - k * 4, sh, a2);
                    }
                }
                default -> {
                }
            }
        }

        // FadeIn / FadeOut
        float alpha = 0;
        // The two fades each run over 15 ticks at the start and end; where they overlap, the
        // darker one wins.
        if (scene.getBoolean("FadeIn")) alpha = Math.max(alpha, 1f - Mth.clamp(played / 15f, 0, 1));
        if (scene.getBoolean("FadeOut")) alpha = Math.max(alpha, 1f - Mth.clamp(rest / 15f, 0, 1));
        if (alpha > 0.01f) g.fill(0, 0, sw, sh, Math.round(alpha * 255) << 24);

        // Skip hint when allowed
        if (scene.getBoolean("Skip")) {
            MutableComponent hint = Component.translatable("hud.forbiddennpc.scene_skip");
            g.drawString(mc.font, hint, sw - mc.font.width(hint) - 6, 6, 0x80FFFFFF, true);
        }
        // Editor hint: clock + progress bar at the bottom edge
        if (backToEditor) {
            String time = String.format(Locale.ROOT, "▶ %s / %s",
                    SceneScreen.time(tick), SceneScreen.time(scene.getInt("Len")));
            g.drawString(mc.font, time, 6, 6, 0xFF7CE0A8, true);
            // The bar fills as t / Len rather than from From, so a scene started later begins
            // partly filled.
            g.fill(0, sh - 2, Math.round(sw * Mth.clamp(t / Math.max(1, scene.getInt("Len")), 0, 1)), sh, 0xFF3FB97F);
        }
    }

    /** Camera entity during playback (null without a camera path or outside of the cinematic). */
    public static @Nullable Entity camera() {
        // Null unless a scene with a camera path is playing.
        return camera;
    }
}
