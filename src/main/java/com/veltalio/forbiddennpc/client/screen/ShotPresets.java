/*
 * Builds camera keyframe tags for a named shot preset, placing each camera position around a
 * ground anchor and spreading the keys over the ticks from start to start+len. make derives a
 * horizontal heading from the anchor toward the player's eye, then each preset scales its offsets
 * by dist from that heading. Each position goes through key, which aims it at a look point and
 * optionally tags a Look key, then through raw, which writes T, Pos, Yaw, Pitch and Ease. An
 * unknown id or a missing player yields an empty list.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.CamPath;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.phys.Vec3;

/**
 * Shot presets: 14 parametric camera-path generators around the building
 * anchor. Camera angles are recomputed from positions while building.
 */
public final class ShotPresets {
    private ShotPresets() {
    }

    /**
     * ALL and ICONS are parallel: icon returns ICONS[i] for the index i where ALL matches, so a
     * new preset needs an entry at the same position in both arrays. The ids here are also the
     * case labels in make.
     */
    public static final String[] ALL = {
            "static", "orbit", "half_orbit", "dolly_in", "dolly_out", "close_up", "crane", "flyover",
            "pan", "vertigo", "shoulder", "low_angle", "drone", "handheld"
    };
    public static final String[] ICONS = {
            "▣", "↻", "◐", "⇥", "⇤", "☺", "⇧", "✈", "↔", "⦿", "⚇", "⬆", "⌖", "≈"
    };

    public static String icon(String id) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].equals(id)) return ICONS[i];
        }
        // An unknown id, including null, falls back to the same glyph as "static".
        return "▣";
    }

    /**
     * Builds keyframes: {@code target} is the building anchor (ground),
     * {@code npc} the subject if bound (also provides a default heading).
     * Camera position is taken from the player's eye.
     */
    public static List<CompoundTag> make(String id, Vec3 target, @Nullable NpcEntity npc,
                                         String lookKey, @Nullable NpcEntity shoulder, int start, int len, double dist) {
        Minecraft mc = Minecraft.getInstance();
        List<CompoundTag> keys = new ArrayList<>();
        // Without a player there is no camera origin, so no keyframes are produced.
        if (mc.player == null) return keys;
        Vec3 cam = mc.player.getEyePosition();
        // Horizontal heading from the anchor toward the player as currently seen
        Vec3 away = new Vec3(cam.x - target.x, 0, cam.z - target.z);
        // If the player stands within 0.1 blocks of the anchor horizontally (squared length below
        // 0.01), the direction is replaced with +Z so that heading stays defined.
        if (away.lengthSqr() < 0.01) away = new Vec3(0, 0, 1);
        away = away.normalize();
        // Example: a player due +Z of the anchor gives away (0,0,1) and heading atan2(1,0) = PI/2.
        double heading = Math.atan2(away.z, away.x); // 0 = +X, PI/2 = +Z
        int end = start + len;

        switch (id) {
            case "static" -> {
                keys.add(key(start, cam, target, lookKey, "smooth"));
                keys.add(key(end, cam, target, lookKey, "smooth"));
            }
            case "orbit", "half_orbit", "drone" -> {
                boolean drone = id.equals("drone");
                // orbit spans 8 segments over a full turn, half_orbit 5 over a half turn, and
                // drone 4 over a quarter turn at radius 0.6*dist and height 1.8*dist. The loop
                // runs to i == n, so there are n+1 keys, and a full orbit ends where it began.
                int n = id.equals("orbit") ? 8 : drone ? 4 : 5;
                double sweep = id.equals("orbit") ? Math.PI * 2 : drone ? Math.PI / 2 : Math.PI;
                for (int i = 0; i <= n; i++) {
                    double a = heading + sweep * i / (double) n;
                    double r = drone ? dist * 0.6 : dist;
                    Vec3 pos = target.add(Math.cos(a) * r, drone ? dist * 1.8 : 0.5, Math.sin(a) * r);
                    // len * i is multiplied before the integer division, so the last key lands
                    // exactly on end. Example: start 0, len 100, orbit i=3 gives tick 300/8 = 37.
                    keys.add(key(start + len * i / n, pos, target, lookKey, "flow"));
                }
            }
            case "dolly_in", "dolly_out" -> {
                Vec3 far = target.add(away.scale(dist * 1.8)).add(0, 0.3, 0);
                // The near point never comes closer than 1.2 blocks. Example: dist 6 gives far
                // 10.8 and near 2.1, while dist 2 gives near 1.2 instead of 0.7.
                Vec3 near = target.add(away.scale(Math.max(1.2, dist * 0.35))).add(0, 0.1, 0);
                boolean in = id.equals("dolly_in");
                keys.add(key(start, in ? far : near, target, lookKey, "smooth"));
                keys.add(key(end, in ? near : far, target, lookKey, "smooth"));
            }
            case "close_up" -> {
                // Uses the NPC's body yaw, or the player's yaw turned 180 degrees when unbound.
                // (-sin, 0, cos) is the yaw's forward vector, and the camera closes from 1.6 to
                // 1.15 blocks in front regardless of dist.
                float bodyYaw = npc != null ? npc.yBodyRot : mc.player.getYRot() + 180f;
                Vec3 lookDir = new Vec3(-Mth.sin(bodyYaw * Mth.DEG_TO_RAD), 0,
                        Mth.cos(bodyYaw * Mth.DEG_TO_RAD));
                keys.add(key(start, target.add(lookDir.scale(1.6)).add(0, 0.05, 0), target, lookKey, "smooth"));
                keys.add(key(end, target.add(lookDir.scale(1.15)).add(0, 0.02, 0), target, lookKey, "smooth"));
            }
            case "crane" -> {
                // Starts 0.8 below the anchor and rises to 1.2*dist while backing out from dist to
                // 1.3*dist.
                keys.add(key(start, target.add(away.scale(dist)).add(0, -0.8, 0), target, lookKey, "smooth"));
                keys.add(key(end, target.add(away.scale(dist * 1.3)).add(0, dist * 1.2, 0), target, lookKey, "smooth"));
            }
            case "flyover" -> {
                keys.add(key(start, target.add(away.scale(-dist * 1.5)).add(0, dist, 0), target, lookKey, "flow"));
                // The middle key sits over the anchor at tick start+len/2 and aims at a point dist
                // blocks on the side away from the player. Its empty lookKey leaves it without a
                // Look tag.
                keys.add(key(start + len / 2, target.add(0, dist * 0.9, 0),
                        target.add(away.scale(-dist)), "", "flow"));
                keys.add(key(end, target.add(away.scale(dist * 1.5)).add(0, dist * 0.7, 0), target, lookKey, "flow"));
            }
            case "pan" -> {
                // The camera stays at the player's eye and the yaw sweeps 70 degrees, from 35 left
                // to 35 right of the direction to the anchor. raw is called directly, so these
                // keys never carry Look.
                float[] look = CamPath.lookAt(cam, target);
                keys.add(raw(start, cam, look[0] - 35, look[1], "smooth"));
                keys.add(raw(end, cam, look[0] + 35, look[1], "smooth"));
            }
            case "vertigo" -> {
                // Dolly out while zooming in: background morphs
                Vec3 far = target.add(away.scale(dist * 1.9)).add(0, 0.1, 0);
                Vec3 near = target.add(away.scale(dist * 0.6)).add(0, 0.1, 0);
                CompoundTag a = key(start, near, target, lookKey, "smooth");
                CompoundTag b = key(end, far, target, lookKey, "smooth");
                // Zoom is written only by this preset, rising from 1.0 at the near point
                // (0.6*dist) to 2.8 at the far one (1.9*dist).
                a.putFloat("Zoom", 1.0F);
                b.putFloat("Zoom", 2.8F);
                keys.add(a);
                keys.add(b);
            }
            case "shoulder" -> {
                Vec3 other;
                String otherName = "";
                // With a shoulder NPC the camera aims at its eyes and uses its plain name as the
                // Look key. Otherwise it aims at a point 6 blocks along the body yaw, without the
                // 180 degree turn used in close_up.
                if (shoulder != null) {
                    other = shoulder.getEyePosition();
                    otherName = CamPathNames.name(shoulder);
                } else {
                    float bodyYaw = npc != null ? npc.yBodyRot : mc.player.getYRot();
                    other = target.add(-Mth.sin(bodyYaw * Mth.DEG_TO_RAD) * 6, 0,
                            Mth.cos(bodyYaw * Mth.DEG_TO_RAD) * 6);
                }
                Vec3 back = new Vec3(other.x - target.x, 0, other.z - target.z);
                if (back.lengthSqr() < 0.01) back = new Vec3(0, 0, 1);
                back = back.normalize();
                // side is back rotated 90 degrees horizontally; for example, back (0,0,1) gives
                // side (-1,0,0). The camera sits 1.3 behind the anchor, 0.6 to the side and 0.2
                // up, then pushes 0.25 toward the other point.
                Vec3 side = new Vec3(-back.z, 0, back.x);
                Vec3 cam2 = target.subtract(back.scale(1.3)).add(side.scale(0.6)).add(0, 0.2, 0);
                keys.add(key(start, cam2, other, otherName, "smooth"));
                keys.add(key(end, cam2.add(back.scale(0.25)), other, otherName, "smooth"));
            }
            case "low_angle" -> {
                // Keeps the camera 1.3 below the anchor while it approaches from 0.9*dist to
                // 0.7*dist.
                keys.add(key(start, target.add(away.scale(dist * 0.9)).add(0, -1.3, 0), target, lookKey, "smooth"));
                keys.add(key(end, target.add(away.scale(dist * 0.7)).add(0, -1.3, 0), target, lookKey, "smooth"));
            }
            case "handheld" -> {
                // The seed depends only on start and len, so the same timing reproduces the same
                // shake. There is one key about every 15 ticks with at least 3 segments: len 100
                // gives 6 segments, len 30 gives 3.
                Random rng = new Random(start * 31L + len);
                int n = Math.max(3, len / 15);
                Vec3 home = target.add(away.scale(dist)).add(0, 0.2, 0);
                for (int i = 0; i <= n; i++) {
                    Vec3 pos = home.add((rng.nextDouble() - 0.5) * 0.35,
                            (rng.nextDouble() - 0.5) * 0.2, (rng.nextDouble() - 0.5) * 0.35);
                    CompoundTag k = key(start + len * i / n, pos, target, lookKey, "flow");
                    // Offsets stay within ±0.175 horizontally and ±0.1 vertically, and roll stays
                    // within ±1.5 degrees.
                    k.putFloat("Roll", (float) ((rng.nextDouble() - 0.5) * 3.0));
                    keys.add(k);
                }
            }
            default -> {
            }
        }
        return keys;
    }

    private static CompoundTag key(int t, Vec3 pos, Vec3 look, String lookKey, String easing) {
        // Element 0 is used as yaw and element 1 as pitch, matching raw's parameters.
        float[] aim = CamPath.lookAt(pos, look);
        CompoundTag k = raw(t, pos, aim[0], aim[1], easing);
        // An empty lookKey adds no Look tag, so only the stored angles apply.
        if (!lookKey.isEmpty()) k.putString("Look", lookKey);
        return k;
    }

    private static CompoundTag raw(int t, Vec3 pos, float yaw, float pitch, String easing) {
        CompoundTag k = new CompoundTag();
        k.putInt("T", t);
        k.put("Pos", SceneScreen.list3(pos));
        // Yaw is wrapped into the -180..180 range and rounded to tenths, so 370.04 becomes 10.0.
        // Pitch is clamped to ±90 first.
        k.putFloat("Yaw", Math.round(Mth.wrapDegrees(yaw) * 10f) / 10f);
        k.putFloat("Pitch", Math.round(Mth.clamp(pitch, -90f, 90f) * 10f) / 10f);
        // The easing "flow" is stored as an absent Ease tag, so only other easings are written.
        if (!easing.equals("flow")) k.putString("Ease", easing);
        return k;
    }

    /** NPC display name without formatting codes. */
    static final class CamPathNames {
        /**
         * Supplies the Look key and look target name for shoulder shots.
         */
        static String name(NpcEntity e) {
            return StringUtil.stripColor(e.getName().getString());
        }
    }
}
