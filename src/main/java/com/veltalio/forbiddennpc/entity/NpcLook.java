/*
 * Holds an NPC's appearance and sound settings and converts them to and from an NBT compound. save
 * writes a version key "V" set to 2 and leaves out most values that equal their defaults, nesting
 * the bubble, layers, face and sounds in sub-compounds. load does the reverse: it restores
 * defaults for absent keys, clamps numbers into fixed ranges and caps list lengths. Layer and
 * Bubble have their own save/load pairs, which the outer methods call. copy depends on this round
 * trip, so a field handled in only one of save or load is lost on copy.
 */
package com.veltalio.forbiddennpc.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/**
 * The visual and audio setup of an NPC: overlay layers, face, talk bubble,
 * body proportions, colour adjustment and sound overrides.
 */
public class NpcLook {
    /**
     * load keeps only the first four saved layers, but save writes however many are in the list,
     * so the cap takes effect on the next load.
     */
    public static final int MAX_LAYERS = 4;

    /** Expression moods; an empty value keeps the default face. */
    public static final String[] MOODS = {
            "", "happy", "sad", "angry", "surprised", "sleepy", "wink"};

    /** One overlay drawn over the model. */
    public static class Layer {
        /** Texture path. */
        public String tex = "";
        /** Tint colour; -1 means none. */
        public int color = -1;
        public boolean glow;

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Tex", tex);
            // A colour of -1 is left out. The contains check in load then restores -1, whereas
            // getInt alone would give 0.
            if (color != -1) tag.putInt("Color", color);
            if (glow) tag.putBoolean("Glow", true);
            return tag;
        }

        public static Layer load(CompoundTag tag) {
            Layer l = new Layer();
            l.tex = tag.getString("Tex");
            // A missing Color key means no tint, so it must not fall through to getInt's 0
            // default.
            l.color = tag.contains("Color") ? tag.getInt("Color") : -1;
            l.glow = tag.getBoolean("Glow");
            return l;
        }
    }

    /** The floating talk bubble. Colours are ARGB. */
    public static class Bubble {
        public static final String[] SHAPES = {"box", "round", "thought", "none"};
        public static final String[] TAILS = {"center", "left", "right", "none"};
        public static final String[] ANIMS = {
                "pop", "fade", "slide", "type", "bounce", "zoom", "float", "typepop", "none"};
        public static final String[] VOICES = {"NONE", "BLIP", "SOFT", "BELL", "WOOD", "BASS", "CLICK", "CHIRP"};

        /**
         * The same default literal is repeated in save and load; the three places must change
         * together or defaults will round-trip wrongly.
         */
        public int bg = 0xC81A140E;
        public int border;
        public int text = 0xFFFFFFFF;
        public String shape = "box";
        public String tail = "center";
        public String anim = "pop";
        public float scale = 1f;
        /** Wrap width. */
        public int width = 150;
        /** Vertical offset. */
        public float y;
        public float time = 1f;
        public int range;
        public boolean shadow;
        /**
         * This defaults to true, so save stores Far only when it is false, and load treats a
         * missing key as true.
         */
        public boolean far = true;
        public boolean name;
        public boolean through;
        public String voice = "NONE";
        public float pitch = 1f;

        /**
         * Only values that differ from the defaults are written, so an untouched bubble gives an
         * empty compound, which the outer save then skips.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (bg != 0xC81A140E) tag.putInt("Bg", bg);
            if (border != 0) tag.putInt("Border", border);
            if (text != 0xFFFFFFFF) tag.putInt("Text", text);
            if (!shape.equals("box")) tag.putString("Shape", shape);
            if (!tail.equals("center")) tag.putString("Tail", tail);
            if (!anim.equals("pop")) tag.putString("Anim", anim);
            if (scale != 1) tag.putFloat("Scale", scale);
            if (width != 150) tag.putInt("Width", width);
            if (y != 0) tag.putFloat("Y", y);
            if (time != 1) tag.putFloat("Time", time);
            if (range != 0) tag.putInt("Range", range);
            if (shadow) tag.putBoolean("Shadow", true);
            if (!far) tag.putBoolean("Far", false);
            if (name) tag.putBoolean("Name", true);
            if (through) tag.putBoolean("Through", true);
            if (!voice.equals("NONE")) tag.putString("Voice", voice);
            if (pitch != 1) tag.putFloat("Pitch", pitch);
            return tag;
        }

        /**
         * Every field is reassigned, including those whose keys are absent. A reused Bubble
         * therefore keeps nothing from before. Border and range fall back to getInt's 0, and the
         * flags fall back to false.
         */
        public void load(CompoundTag tag) {
            bg = tag.contains("Bg") ? tag.getInt("Bg") : 0xC81A140E;
            border = tag.getInt("Border");
            text = tag.contains("Text") ? tag.getInt("Text") : 0xFFFFFFFF;
            shape = pick(tag.getString("Shape"), SHAPES);
            tail = pick(tag.getString("Tail"), TAILS);
            anim = pick(tag.getString("Anim"), ANIMS);
            // Out-of-range values are pulled to the nearest bound; for example, a stored Scale of
            // 5 loads as 3 and 0.1 loads as 0.4.
            scale = tag.contains("Scale") ? Mth.clamp(tag.getFloat("Scale"), 0.4f, 3f) : 1f;
            width = tag.contains("Width") ? Mth.clamp(tag.getInt("Width"), 40, 400) : 150;
            y = tag.contains("Y") ? Mth.clamp(tag.getFloat("Y"), -2f, 4f) : 0f;
            time = tag.contains("Time") ? Mth.clamp(tag.getFloat("Time"), 0.3f, 5f) : 1f;
            range = Mth.clamp(tag.getInt("Range"), 0, 128);
            shadow = tag.getBoolean("Shadow");
            // Only an explicit false turns this off, matching save, which writes the key only in
            // that case.
            far = !tag.contains("Far") || tag.getBoolean("Far");
            name = tag.getBoolean("Name");
            through = tag.getBoolean("Through");
            // pick returns the array's spelling, so "bell" loads as "BELL" and an unknown "horn"
            // loads as "NONE".
            voice = pick(tag.getString("Voice").toUpperCase(Locale.ROOT), VOICES);
            pitch = tag.contains("Pitch") ? Mth.clamp(tag.getFloat("Pitch"), 0.5f, 2f) : 1f;
        }

        /** Matches case-insensitively against the known values, falling back to the first. */
        private static String pick(String value, String[] allowed) {
            // The first element of each array equals the matching field's default, so an absent
            // key (read as an empty string) and an unknown value both load as the default.
            for (String candidate : allowed) if (candidate.equalsIgnoreCase(value)) return candidate;
            return allowed[0];
        }
    }

    /**
     * This is final, so load refills this instance in place rather than replacing it.
     */
    public final Bubble bubble = new Bubble();

    public String cape = "";

    public final List<Layer> layers = new ArrayList<>();

    /** Face settings. */
    public boolean blink;
    public boolean talk;
    public int eyeY = 4;
    public int eyeX = 1;
    public int eyeW = 2;
    public int mouthY = 6;
    public String mood = "";

    public String icon = "none";
    public int iconColor = 0xFFE8C66A;
    public int glow;
    public String particle = "";
    public int particleRate = 4;
    /** Body opacity (0.1-1). */
    public float alpha = 1f;
    public boolean fade;
    public int anims;
    public final List<String> skinPool = new ArrayList<>();

    /** Body proportions as scale factors. */
    public float height = 1f;
    public float width = 1f;
    public float head = 1f;

    /**
     * The comparisons are exact; the defaults and values from load hit 1 exactly when unset.
     */
    public boolean shaped() {
        return height != 1f || width != 1f || head != 1f;
    }

    public float headSize() {
        // The head scale is multiplied by the mean of the body width and height; for example, head
        // 1, width 2 and height 1 give 1 × 3 × 0.5 = 1.5.
        return head * (width + height) * 0.5f;
    }

    /** Colour adjustment: hue shift in degrees, saturation and brightness. */
    public int hue;
    public float saturation = 1f;
    public float brightness = 1f;

    /**
     * This is true when any colour setting differs from neutral: a hue of 0 and a saturation and
     * brightness of 1.
     */
    public boolean tinted() {
        return hue != 0 || saturation != 1f || brightness != 1f;
    }

    /** Per-role sound overrides; empty keeps the default. */
    public String stepSound = "";
    public String talkSound = "";
    public String hurtSound = "";
    public String deathSound = "";

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // load treats a compound without this key as legacy and drops its blink, talk, icon and
        // fade values.
        tag.putInt("V", 2);
        if (!cape.isEmpty()) tag.putString("Cape", cape);
        CompoundTag bo = bubble.save();
        // This can be skipped safely: getCompound on a missing key yields an empty compound, and
        // Bubble.load then sets every default.
        if (!bo.isEmpty()) tag.put("Bubble", bo);
        if (!layers.isEmpty()) {
            ListTag list = new ListTag();
            for (Layer layer : layers) list.add(layer.save());
            tag.put("Layers", list);
        }
        // Unlike the other sections, the face is always written in full, defaults included.
        CompoundTag face = new CompoundTag();
        face.putBoolean("Blink", blink);
        face.putBoolean("Talk", talk);
        face.putInt("EyeY", eyeY);
        face.putInt("EyeX", eyeX);
        face.putInt("EyeW", eyeW);
        face.putInt("MouthY", mouthY);
        if (!mood.isEmpty()) face.putString("Mood", mood);
        tag.put("Face", face);
        tag.putString("Icon", icon);
        tag.putInt("IconColor", iconColor);
        if (glow != 0) tag.putInt("Glow", glow);
        // The rate is stored only with a particle, so with no particle the rate returns to 4 after
        // a reload.
        if (!particle.isEmpty()) {
            tag.putString("Particle", particle);
            tag.putInt("ParticleRate", particleRate);
        }
        // Only values below 1 are stored; load clamps alpha to at most 1, so higher values would
        // not survive anyway.
        if (alpha < 1f) tag.putFloat("Alpha", alpha);
        // Fade is always written, so any save made here has the key, even when it is false.
        tag.putBoolean("Fade", fade);
        if (anims != 0) tag.putInt("Anims", anims);
        if (!skinPool.isEmpty()) {
            ListTag pool = new ListTag();
            for (String s : skinPool) pool.add(StringTag.valueOf(s));
            tag.put("SkinPool", pool);
        }
        if (height != 1f) tag.putFloat("Height", height);
        if (width != 1f) tag.putFloat("Width", width);
        if (head != 1f) tag.putFloat("Head", head);
        if (hue != 0) tag.putInt("Hue", hue);
        if (saturation != 1f) tag.putFloat("Saturation", saturation);
        if (brightness != 1f) tag.putFloat("Brightness", brightness);
        CompoundTag sounds = new CompoundTag();
        if (!stepSound.isEmpty()) sounds.putString("Step", stepSound);
        if (!talkSound.isEmpty()) sounds.putString("Talk", talkSound);
        if (!hurtSound.isEmpty()) sounds.putString("Hurt", hurtSound);
        if (!deathSound.isEmpty()) sounds.putString("Death", deathSound);
        if (!sounds.isEmpty()) tag.put("Sounds", sounds);
        return tag;
    }

    /** Replaces this look's contents from a saved compound. */
    public void load(CompoundTag tag) {
        // A missing key reads as "", which is the no-cape default.
        cape = tag.getString("Cape");
        bubble.load(tag.getCompound("Bubble"));
        layers.clear();
        ListTag list = tag.getList("Layers", Tag.TAG_COMPOUND);
        // Layers beyond MAX_LAYERS are dropped; for example, six saved layers load as four.
        for (int i = 0; i < list.size() && i < MAX_LAYERS; i++) {
            layers.add(Layer.load(list.getCompound(i)));
        }
        CompoundTag face = tag.getCompound("Face");
        // Saves without a version key drop the blink, talk, icon and fade settings.
        boolean legacy = !tag.contains("V");
        // For a legacy save, blink and talk stay false even when the Face compound holds true.
        blink = !legacy && face.getBoolean("Blink");
        talk = !legacy && face.getBoolean("Talk");
        eyeY = face.contains("EyeY") ? Mth.clamp(face.getInt("EyeY"), 0, 7) : 4;
        eyeX = face.contains("EyeX") ? Mth.clamp(face.getInt("EyeX"), 0, 3) : 1;
        eyeW = face.contains("EyeW") ? Mth.clamp(face.getInt("EyeW"), 1, 3) : 2;
        mouthY = face.contains("MouthY") ? Mth.clamp(face.getInt("MouthY"), 0, 7) : 6;
        mood = face.getString("Mood");
        // The condition groups as (not legacy and Icon present); if either part fails, the icon is
        // "none".
        icon = !legacy && tag.contains("Icon") ? tag.getString("Icon") : "none";
        // The icon is cut to 64 characters.
        if (icon.length() > 64) icon = icon.substring(0, 64);
        iconColor = tag.contains("IconColor") ? tag.getInt("IconColor") : 0xFFE8C66A;
        // Glow is kept within 0–3 and anims (below) within 0–1. A missing key gives 0 for both.
        glow = Mth.clamp(tag.getInt("Glow"), 0, 3);
        particle = tag.getString("Particle");
        particleRate = tag.contains("ParticleRate") ? Mth.clamp(tag.getInt("ParticleRate"), 1, 40) : 4;
        alpha = tag.contains("Alpha") ? Mth.clamp(tag.getFloat("Alpha"), 0.1f, 1f) : 1f;
        fade = !legacy && tag.getBoolean("Fade");
        anims = Mth.clamp(tag.getInt("Anims"), 0, 1);
        skinPool.clear();
        ListTag pool = tag.getList("SkinPool", Tag.TAG_STRING);
        // The skin pool is capped at 64 entries; later strings are ignored.
        for (int pi = 0; pi < pool.size() && pi < 64; pi++) skinPool.add(pool.getString(pi));
        height = tag.contains("Height") ? Mth.clamp(tag.getFloat("Height"), 0.4f, 2.5f) : 1f;
        width = tag.contains("Width") ? Mth.clamp(tag.getFloat("Width"), 0.4f, 2.5f) : 1f;
        head = tag.contains("Head") ? Mth.clamp(tag.getFloat("Head"), 0.4f, 3f) : 1f;
        // floorMod wraps into 0–359 even for negative input; for example, -30 becomes 330 and 400
        // becomes 40.
        hue = Math.floorMod(tag.getInt("Hue"), 360);
        saturation = tag.contains("Saturation") ? Mth.clamp(tag.getFloat("Saturation"), 0f, 2f) : 1f;
        brightness = tag.contains("Brightness") ? Mth.clamp(tag.getFloat("Brightness"), 0.2f, 2f) : 1f;
        CompoundTag sounds = tag.getCompound("Sounds");
        stepSound = sounds.getString("Step");
        talkSound = sounds.getString("Talk");
        hurtSound = sounds.getString("Hurt");
        deathSound = sounds.getString("Death");
    }

    /** A deep copy made through save and load. */
    public NpcLook copy() {
        NpcLook copy = new NpcLook();
        // The copy goes through save and load, so it comes back normalised: values are clamped,
        // lists are capped, and it is never treated as legacy because save always writes V.
        copy.load(save());
        return copy;
    }
}
