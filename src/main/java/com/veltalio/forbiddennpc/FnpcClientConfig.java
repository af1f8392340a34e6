/*
 * Defines the per-machine client config spec in four sections of range and toggle options, built
 * once in the static block and read through static getters. Each getter checks SPEC.isLoaded()
 * first, so code that asks before the config file loads gets fixed fallbacks: true for most
 * toggles, false for the operators-only option, and the same numbers that the spec uses as
 * defaults. hideMod combines that option with the local player's permission level.
 */
package com.veltalio.forbiddennpc;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Options that only change how the game looks and feels, so they live on every player's own
 *  machine. NPCs beyond the distance limits skip the heavy parts. */
public final class FnpcClientConfig {

    /**
     * Built once by the static initializer; the mod's constructor registers it as the CLIENT
     * config.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Each handle below is assigned exactly once in the static block and is read only through the
     * getters, which first check that SPEC is loaded.
     */
    private static final ModConfigSpec.IntValue DETAIL_RANGE;
    private static final ModConfigSpec.IntValue ANIM_RANGE;
    private static final ModConfigSpec.IntValue FX_RANGE;
    private static final ModConfigSpec.BooleanValue CINEMATIC;
    private static final ModConfigSpec.BooleanValue GESTURES;
    private static final ModConfigSpec.BooleanValue UI_ANIM;
    private static final ModConfigSpec.BooleanValue UI_SHADERS;
    private static final ModConfigSpec.BooleanValue WORK_ITEMS;
    private static final ModConfigSpec.BooleanValue BUBBLES;
    /* Hides the mod from players below operator level. */
    private static final ModConfigSpec.BooleanValue OPS_ONLY;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // push and pop nest the keys between them under a section name in the file, so each push
        // must be closed by a pop before the next section starts.
        b.push("performance");
        // The default of 64 must stay equal to the fallback in detailRange(), or the value changes
        // when the file loads.
        DETAIL_RANGE = b
                .comment("Blocks: farther NPCs skip bubbles, icons, labels and work items")
                .translation("forbiddennpc.configuration.detailRange")
                .defineInRange("detailRange", 64, 8, 256);
        ANIM_RANGE = b
                .comment("Blocks: farther NPCs skip Blockbench animations and only breathe")
                .translation("forbiddennpc.configuration.animRange")
                .defineInRange("animRange", 96, 8, 256);
        // The effects range has a smaller span than the other two ranges: 4 to 128 blocks, default
        // 32.
        FX_RANGE = b
                .comment("Blocks: farther NPCs make no animation particles and sounds")
                .translation("forbiddennpc.configuration.fxRange")
                .defineInRange("fxRange", 32, 4, 128);
        BUBBLES = b
                .comment("Speech bubbles over NPC heads")
                .translation("forbiddennpc.configuration.bubbles")
                .define("bubbles", true);
        WORK_ITEMS = b
                .comment("Work items placed next to NPCs (blade on the anvil...)")
                .translation("forbiddennpc.configuration.workItems")
                .define("workItems", true);
        b.pop();

        b.push("camera");
        CINEMATIC = b
                .comment("Ready camera work during talks and shops")
                .translation("forbiddennpc.configuration.cinematic")
                .define("cinematic", true);
        GESTURES = b
                .comment("Your own figure makes gestures during talks")
                .translation("forbiddennpc.configuration.gestures")
                .define("gestures", true);
        b.pop();

        b.push("interface");
        UI_ANIM = b
                .comment("Smooth buttons, switches and sliders")
                .translation("forbiddennpc.configuration.uiAnimations")
                .define("uiAnimations", true);
        UI_SHADERS = b
                .comment("Filters and soft shadows in shop and dialog designs")
                .translation("forbiddennpc.configuration.uiShaders")
                .define("uiShaders", true);
        b.pop();

        b.push("modpack");
        OPS_ONLY = b
                .comment("Only operators see this mod: its name in Jade over NPCs and its items in JEI")
                .translation("forbiddennpc.configuration.opsOnly")
                .define("opsOnly", false);
        b.pop();

        SPEC = b.build();
    }

    private FnpcClientConfig() {}

    /**
     * An unloaded spec counts as enabled: before the config is read, on(CINEMATIC) returns true
     * without calling get().
     */
    private static boolean on(ModConfigSpec.BooleanValue v) {
        return !SPEC.isLoaded() || v.get();
    }

    /**
     * def is used only while the spec is unloaded; callers pass the same default as the spec
     * definition, so the value does not jump once the file loads.
     */
    private static int num(ModConfigSpec.IntValue v, int def) {
        return SPEC.isLoaded() ? v.get() : def;
    }

    public static int detailRange() {
        return num(DETAIL_RANGE, 64);
    }

    public static int animRange() {
        return num(ANIM_RANGE, 96);
    }

    public static int fxRange() {
        return num(FX_RANGE, 32);
    }

    public static boolean cinematic() {
        return on(CINEMATIC);
    }

    public static boolean gestures() {
        return on(GESTURES);
    }

    public static boolean uiAnimations() {
        return on(UI_ANIM);
    }

    public static boolean uiShaders() {
        return on(UI_SHADERS);
    }

    public static boolean opsOnly() {
        // Unlike the other toggles this falls back to false, so the mod is not hidden before the
        // config loads.
        return SPEC.isLoaded() && OPS_ONLY.get();
    }

    /** Whether this player currently has the mod hidden. Operators (permission level 2) always
     *  see it. */
    public static boolean hideMod() {
        Minecraft mc = Minecraft.getInstance();
        // With no local player, for example on the title screen, the mod counts as hidden whenever
        // opsOnly is set; with a player, it is hidden only below permission level 2.
        return opsOnly() && (mc.player == null || !mc.player.hasPermissions(2));
    }

    public static boolean workItems() {
        return on(WORK_ITEMS);
    }

    public static boolean bubbles() {
        return on(BUBBLES);
    }
}
