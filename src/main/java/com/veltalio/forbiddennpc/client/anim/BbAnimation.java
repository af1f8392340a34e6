/*
 * Reads one animation object from Blockbench JSON into per-bone keyframe tracks, plus sound and
 * particle ids keyed by time, and later samples a bone's rotation or position at any moment. parse
 * fills the bones map through normalize and readChannel, raises length to the latest keyframe, and
 * fills the two TreeMaps through effects. sampleRotation and samplePosition look up a Track and
 * pass its time-sorted key list to sample. sample finds the pair of keys around the requested time
 * and blends them linearly or through hermite.
 */
package com.veltalio.forbiddennpc.client.anim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.util.Mth;

/**
 * One animation pulled from a Blockbench {@code .animation.json}. Only the bone transforms
 * (rotation + position) and the sound / particle effects are kept.
 */
public class BbAnimation {
    /**
     * ONCE comes from loop false or a missing loop field, LOOP from loop true, and HOLD from the
     * string hold_on_last_frame; any other string leaves ONCE.
     */
    public enum Loop { ONCE, LOOP, HOLD }

    /** {@code smooth} = Catmull-Rom; otherwise the channel is linear-interpolated. */
    public record Key(float time, float x, float y, float z, boolean smooth) {}

    /** Rotation / position channels, each a time-sorted {@link Key} list. */
    public static class Track {
        /**
         * Both lists are sorted by time once readChannel fills them, and sample relies on that
         * order.
         */
        final List<Key> rotation = new ArrayList<>();
        final List<Key> position = new ArrayList<>();
    }

    public final String name;
    /**
     * Read from animation_length, then raised by parse to the latest keyframe time, so it is never
     * shorter than the last key.
     */
    public float length;
    public Loop loop = Loop.ONCE;
    /**
     * Keyed by the normalized bone name, so only the six names normalize returns appear; two
     * groups that normalize alike share one entry, and the one put last wins.
     */
    public final Map<String, Track> bones = new HashMap<>();

    // time → effect id (sound_effects / particle_effects)
    public final TreeMap<Float, String> sounds = new TreeMap<>();
    /**
     * Like sounds, this holds one id per time, so two effects at the same time keep only the one
     * written last.
     */
    public final TreeMap<Float, String> particles = new TreeMap<>();

    public BbAnimation(String name) {
        this.name = name;
    }

    public static BbAnimation parse(String name, JsonObject o) {
        BbAnimation out = new BbAnimation(name);
        // For example, animation_length 1.0 with a rotation key at 1.5 ends with length 1.5 after
        // the bone loop.
        if (o.has("animation_length")) {
            out.length = o.get("animation_length").getAsFloat();
        }
        if (o.has("loop")) {
            JsonElement l = o.get("loop");
            // A boolean loop picks LOOP or ONCE; a string is only compared with
            // hold_on_last_frame.
            if (l.isJsonPrimitive() && l.getAsJsonPrimitive().isBoolean()) {
                out.loop = l.getAsBoolean() ? Loop.LOOP : Loop.ONCE;
            } else if ("hold_on_last_frame".equals(l.getAsString())) {
                out.loop = Loop.HOLD;
            }
        }
        if (o.has("bones")) {
            for (Map.Entry<String, JsonElement> be : o.getAsJsonObject("bones").entrySet()) {
                String bone = normalize(be.getKey());
                // Unrecognised groups and non-object bone values are skipped, so their keys
                // neither enter bones nor extend length.
                if (bone == null || !be.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject b = be.getValue().getAsJsonObject();
                Track t = new Track();
                if (b.has("rotation")) {
                    readChannel(b.get("rotation"), t.rotation);
                }
                if (b.has("position")) {
                    readChannel(b.get("position"), t.position);
                }
                out.bones.put(bone, t);
                for (Key k : t.rotation) {
                    out.length = Math.max(out.length, k.time);
                }
                for (Key k : t.position) {
                    out.length = Math.max(out.length, k.time);
                }
            }
        }
        effects(o, "sound_effects", out.sounds);
        effects(o, "particle_effects", out.particles);
        return out;
    }

    /**
     * Each entry key is a time in seconds. The value may be an array, where only the first element
     * counts, an object with an effect field, or a bare primitive. The catch drops unparsable
     * times or values instead of failing the whole animation, and blank ids are ignored.
     */
    private static void effects(JsonObject o, String key, TreeMap<Float, String> into) {
        if (!o.has(key) || !o.get(key).isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
            try {
                float t = Float.parseFloat(e.getKey());
                JsonElement v = e.getValue();
                if (v.isJsonArray() && !v.getAsJsonArray().isEmpty()) {
                    v = v.getAsJsonArray().get(0);
                }
                String id = v.isJsonObject() && v.getAsJsonObject().has("effect")
                        ? v.getAsJsonObject().get("effect").getAsString()
                        : (v.isJsonPrimitive() ? v.getAsString() : null);
                if (id != null && !id.isBlank()) {
                    into.put(t, id);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Map a Blockbench group name onto our bone name; null for an unknown bone. */
    public static String normalize(String raw) {
        // Case, underscores and spaces are removed before matching, so "Right_Arm", "right arm"
        // and "RightArm" all become right_arm.
        String n = raw.toLowerCase().replace("_", "").replace(" ", "");
        return switch (n) {
            case "head" -> "head";
            case "body", "torso", "chest" -> "body";
            case "rightarm", "armright", "rarm" -> "right_arm";
            case "leftarm", "armleft", "larm" -> "left_arm";
            case "rightleg", "legright", "rleg" -> "right_leg";
            case "leftleg", "legleft", "lleg" -> "left_leg";
            default -> null;
        };
    }

    /**
     * A bare array becomes one constant key at time 0. An object maps time strings to keyframes,
     * and keys that do not parse as numbers are skipped.
     */
    private static void readChannel(JsonElement el, List<Key> into) {
        if (el.isJsonArray()) { // a constant (static) value
            float[] v = vec(el);
            into.add(new Key(0, v[0], v[1], v[2], false));
            return;
        }
        if (!el.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
            float t;
            try {
                t = Float.parseFloat(e.getKey());
            } catch (NumberFormatException ex) {
                continue;
            }
            JsonElement kf = e.getValue();
            boolean smooth = false;
            if (kf.isJsonObject()) {
                JsonObject ko = kf.getAsJsonObject();
                smooth = ko.has("lerp_mode") && "catmullrom".equals(ko.get("lerp_mode").getAsString());
                // For object keyframes, post is preferred over vector, and vector over pre, so a
                // key with both pre and post samples as its post value; lerp_mode catmullrom marks
                // the key smooth.
                if (ko.has("post")) {
                    kf = ko.get("post");
                } else if (ko.has("vector")) {
                    kf = ko.get("vector");
                } else if (ko.has("pre")) {
                    kf = ko.get("pre");
                }
            }
            float[] v = vec(kf);
            into.add(new Key(t, v[0], v[1], v[2], smooth));
        }
        // Entry order in the JSON need not be time order, and sample scans assuming ascending
        // times.
        into.sort((a, b) -> Float.compare(a.time(), b.time()));
    }

    /**
     * Arrays shorter than three leave the remaining axes at 0, a single number fills all three
     * axes, and anything else gives zeros.
     */
    private static float[] vec(JsonElement el) {
        float[] r = new float[3];
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            for (int i = 0; i < Math.min(3, a.size()); i++) {
                r[i] = num(a.get(i));
            }
        } else if (el.isJsonPrimitive()) {
            float s = num(el);
            r[0] = r[1] = r[2] = s;
        }
        return r;
    }

    /**
     * Non-numeric values, such as expression strings, read as 0 instead of throwing.
     */
    private static float num(JsonElement el) {
        try {
            return el.getAsFloat();
        } catch (Exception e) {
            return 0f;
        }
    }

    /** Sample a track at time {@code t}, writing x/y/z into {@code out}; false if the track is empty. */
    static boolean sample(List<Key> ks, float t, float[] out) {
        if (ks.isEmpty()) {
            return false;
        }
        // Times at or before the first key, and any single-key track, hold the first key's value.
        if (ks.size() == 1 || t <= ks.get(0).time()) {
            Key k = ks.get(0);
            out[0] = k.x();
            out[1] = k.y();
            out[2] = k.z();
            return true;
        }
        // Finds the first key at or after t and blends it with the key before it. Example: with
        // keys x=0 at 0 and x=10 at 2, t=0.5 gives u=0.25 and a linear x of 2.5.
        for (int i = 1; i < ks.size(); i++) {
            Key b = ks.get(i);
            if (t <= b.time()) {
                Key a = ks.get(i - 1);
                float span = b.time() - a.time();
                // Two keys with the same time give span 0; u=1 then returns the later key's value
                // without dividing by zero.
                float u = span <= 0 ? 1 : (t - a.time()) / span;
                if (a.smooth() || b.smooth()) {
                    // give the true outer neighbours where they exist
                    Key pre = i >= 2 ? ks.get(i - 2) : null;
                    Key post = i + 1 < ks.size() ? ks.get(i + 1) : null;
                    // Each axis is blended separately, and span scales the neighbour slopes from
                    // per-second into the 0..1 range of u.
                    out[0] = hermite(u, span, pre == null ? null : new float[]{pre.time(), pre.x()},
                            a.time(), a.x(), b.time(), b.x(),
                            post == null ? null : new float[]{post.time(), post.x()});
                    out[1] = hermite(u, span, pre == null ? null : new float[]{pre.time(), pre.y()},
                            a.time(), a.y(), b.time(), b.y(),
                            post == null ? null : new float[]{post.time(), post.y()});
                    out[2] = hermite(u, span, pre == null ? null : new float[]{pre.time(), pre.z()},
                            a.time(), a.z(), b.time(), b.z(),
                            post == null ? null : new float[]{post.time(), post.z()});
                } else {
                    out[0] = Mth.lerp(u, a.x(), b.x());
                    out[1] = Mth.lerp(u, a.y(), b.y());
                    out[2] = Mth.lerp(u, a.z(), b.z());
                }
                return true;
            }
        }
        // Any t past the last key holds the last key's value.
        Key last = ks.get(ks.size() - 1);
        out[0] = last.x();
        out[1] = last.y();
        out[2] = last.z();
        return true;
    }

    private static float hermite(float u, float span, float[] pre, float ta, float va, float tb, float vb, float[] post) {
        // Each tangent is the slope across the segment from the neighbour on the far side, for
        // example m0 runs from pre to b, multiplied by span; a missing neighbour gives a zero
        // tangent at that end.
        float m0 = pre == null ? (vb - va) : (vb - pre[1]) / Math.max(1e-4f, (tb - pre[0])) * span;
        float m1 = post == null ? (vb - va) : (post[1] - va) / Math.max(1e-4f, (post[0] - ta)) * span;
        if (pre == null) {
            m0 = 0;
        }
        if (post == null) {
            m1 = 0;
        }
        // Clamp each tangent to [0, 3*(vb-va)] to avoid overshoot; equal endpoint values hold the value.
        float dv = vb - va;
        // Equal end values make the segment flat, which also keeps dv nonzero for the divisions
        // below.
        if (Math.abs(dv) < 1e-4f) {
            return va;
        }
        // Tangents pointing against the direction of travel are zeroed, then each is capped at
        // three times dv.
        if ((m0 / dv) < 0) {
            m0 = 0;
        }
        if ((m1 / dv) < 0) {
            m1 = 0;
        }
        m0 = Math.min(m0 / dv, 3) * dv;
        m1 = Math.min(m1 / dv, 3) * dv;
        // Cubic Hermite basis: with both tangents 0, va=0, vb=10 and u=0.5, the vb weight is 0.5
        // and the result is 5.
        float t2 = u * u, t3 = t2 * u;
        return (2 * t3 - 3 * t2 + 1) * va + (t3 - 2 * t2 + u) * m0 + (-2 * t3 + 3 * t2) * vb + (t3 - t2) * m1;
    }

    /** Sample the rotation for {@code bone} at {@code t}; false if the bone isn't animated. */
    public boolean sampleRotation(String bone, float t, float[] out) {
        Track tr = bones.get(bone);
        // A missing bone and an empty channel both return false and leave out untouched.
        return tr != null && sample(tr.rotation, t, out);
    }

    /** Sample the position offset for {@code bone} at {@code t}; false if the bone isn't animated. */
    public boolean samplePosition(String bone, float t, float[] out) {
        Track tr = bones.get(bone);
        return tr != null && sample(tr.position, t, out);
    }
}
