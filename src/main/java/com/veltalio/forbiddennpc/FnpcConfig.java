/*
 * Defines the server config spec for editing permissions and NPC file writing, built once in a
 * static block and read through static getters. Each getter checks SPEC.isLoaded() and falls back
 * to level 2 or to true, matching the defaults given to the spec.
 */
package com.veltalio.forbiddennpc;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-side settings: who may edit and create NPCs, and whether NPCs are written as files. */
public final class FnpcConfig {

    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue ADMIN_LEVEL;
    private static final ModConfigSpec.BooleanValue OWNERS_CAN_EDIT;
    private static final ModConfigSpec.BooleanValue CREATIVE_CAN_CREATE;
    private static final ModConfigSpec.BooleanValue FILES;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("permissions");
        // The range 0 to 4 follows the game's permission levels; the fallback of 2 in adminLevel()
        // must stay in step with this default.
        ADMIN_LEVEL = b.comment("Permission level that can edit every NPC, also the admin-only ones (2 = op)")
                .defineInRange("adminLevel", 2, 0, 4);
        OWNERS_CAN_EDIT = b.comment("Creative players may edit NPCs they created")
                .define("ownersCanEdit", true);
        CREATIVE_CAN_CREATE = b.comment("Creative players without admin level may create NPCs")
                .define("creativeCanCreate", true);
        b.pop();

        b.push("files");
        FILES = b.comment("Write every NPC as readable files to <world>/npcstudios/npcs (dialog, scripts, quests, shop...)")
                .translation("forbiddennpc.configuration.npcFiles")
                .define("npcFiles", true);
        b.pop();

        SPEC = b.build();
    }

    private FnpcConfig() {}

    public static int adminLevel() {
        return SPEC.isLoaded() ? ADMIN_LEVEL.get() : 2;
    }

    public static boolean ownersCanEdit() {
        // Before the server config loads, owner editing, file writing and creative creation all
        // count as allowed.
        return !SPEC.isLoaded() || OWNERS_CAN_EDIT.get();
    }

    public static boolean npcFiles() {
        return !SPEC.isLoaded() || FILES.get();
    }

    public static boolean creativeCanCreate() {
        return !SPEC.isLoaded() || CREATIVE_CAN_CREATE.get();
    }
}
