package com.veltalio.forbiddennpc.client.anim;

import com.veltalio.forbiddennpc.ModFolders;
import com.veltalio.forbiddennpc.client.FileSyncClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;

/**
 * Blockbench animations (Bedrock `.animation.json` format) loaded from datapack resources, the
 * mod's animations folder and files synced from the server. Names are matched case-insensitively.
 * The folder and its README can be created so artists know where to put things.
 */
public final class AnimationLibrary implements ResourceManagerReloadListener {
    public static final AnimationLibrary INSTANCE = new AnimationLibrary();
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Case-insensitive keys mean "Wave" and "wave" are one entry. A later load replaces an earlier
     * one, and names() comes out sorted.
     */
    private static final Map<String, BbAnimation> ANIMS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * The last manager is kept so a reload from the panel can scan datapack resources again
     * without a new reload event.
     */
    private static ResourceManager lastManager;

    private AnimationLibrary() {}

    public static Path folder() {
        return ModFolders.get("animations");
    }

    /** Create the folder + README on first run so artists know where files go. */
    public static void ensureFolder() {
        try {
            Path dir = folder();
            Files.createDirectories(dir);
            Path readme = dir.resolve("README.txt");
            // An existing README is never overwritten.
            if (!Files.exists(readme)) {
                Files.writeString(readme, """
                    Forbidden NPC - animations
                    Put Blockbench animation files here (*.animation.json, Bedrock format).
                    Bones: head, body, right_arm, left_arm, right_leg, left_leg (rightArm etc. also work).
                    Rotation and position keyframes are supported. Click "Animations" in the NPC panel to reload.

                    Wrzuc tutaj pliki animacji z Blockbencha (*.animation.json, format Bedrock).
                    Kosci: head, body, right_arm, left_arm, right_leg, left_leg.
                    Obsluguje obrot i pozycje. Kliknij "Animacje" w panelu NPC, zeby przeladowac.
                    """);
            }
        } catch (IOException e) {
            LOG.warn("Could not create animations folder", e);
        }
    }


    // ---- Frame evaluation ---------------------------------------------------

    /** Animation by trigger name ({@code "clip"} or {@code "clip@mode"}), or null. */
    @Nullable
    public static BbAnimation get(String anim) {
        if (anim == null || anim.isEmpty()) return null;
        int at = anim.indexOf('@');
        // "wave@once" looks up "wave".
        return ANIMS.get(at < 0 ? anim : anim.substring(0, at));
    }

    /** The mode suffix of an {@code animate} trigger name, or "" for none. */
    public static String mode(String anim) {
        int at = anim == null ? -1 : anim.indexOf('@');
        // "wave" -> "" and "wave@3" -> "3". Only the first '@' splits.
        return at < 0 ? "" : anim.substring(at + 1);
    }

    /**
     * A mode's timing: the animation sample time (written to {@code timeOut[0]}) plus the weight
     * at {@code age}. {@code once} plays the clip and fades out at its end; {@code hold} keeps the
     * final pose; {@code loop} runs forever; a number plays the clip that many times and fades out.
     * Empty = the animation's own loop setting. With {@code easeIn} the weight also fades in.
     */
    public static float weight(BbAnimation anim, String mode, float age, boolean easeIn, float[] timeOut, float fade) {
        // The 0.05 floor keeps the modulo and the divisions below off a zero-length clip.
        float len = Math.max(anim.length, 0.05F);
        float fadeIn = easeIn ? Math.min(1, age / fade) : 1;
        int loopCount = 0;
        BbAnimation.Loop loop = anim.loop;
        switch (mode) {
            case "once" -> loop = BbAnimation.Loop.ONCE;
            case "loop" -> loop = BbAnimation.Loop.LOOP;
            case "hold" -> loop = BbAnimation.Loop.HOLD;
            case "" -> {}
            // Any other number plays that many times, with 0 or a negative number becoming 1. A
            // non-number keeps the clip's own loop setting.
            default -> { try { loopCount = Math.max(1, Integer.parseInt(mode)); } catch (NumberFormatException ignored) {} }
        }
        float weight;
        if (loopCount > 0) { // N plays, then fade out
            float total = len * loopCount;
            // Example: len 2, 3 plays, so total is 6. At age 5.5 with fade 1 the time is 1.5 and
            // the weight 0.5. At 6.5 the time stays at 2 (the last frame) and the weight is 0.
            timeOut[0] = age >= total ? len : age % len;
            weight = age <= total ? fadeIn * Math.min(1, (total - age) / fade) : 0;
        } else if (loop == BbAnimation.Loop.LOOP) {
            timeOut[0] = age % len;
            weight = fadeIn;
        } else if (loop == BbAnimation.Loop.HOLD) {
            timeOut[0] = Math.min(age, len);
            weight = fadeIn;
        } else {
            timeOut[0] = Math.min(age, len);
            weight = age <= len ? fadeIn * Math.min(1, (len - age) / fade) : 0;
        }
        // The result is always clamped to 0..1.
        return Math.max(0, Math.min(1, weight));
    }

    public static List<String> names() {
        return new ArrayList<>(ANIMS.keySet());
    }

    // ---- Loading ------------------------------------------------------------



    /** Datapack integration: animations ship as {@code npc_animations/*.json} resources. */
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        lastManager = manager;
        reload();
    }

    public static void reload() {
        // Load order is datapacks, then the local folder, then files synced from the server. A
        // clip with the same name loaded later replaces an earlier one.
        ANIMS.clear();
        if (lastManager != null) {
            for (var entry : lastManager.listResources("npc_animations",
                    loc -> loc.getPath().endsWith(".json")).entrySet()) {
                try (Reader reader = entry.getValue().openAsReader()) {
                    read(JsonParser.parseReader(reader));
                } catch (Exception e) {
                    LOG.warn("Bad animation file {}", entry.getKey(), e);
                }
            }
        }
        try {
            // The folder is created first so listing it does not fail on first run.
            Files.createDirectories(folder());
            try (Stream<Path> files = Files.list(folder())) {
                for (Path path : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                    try (Reader reader = Files.newBufferedReader(path)) {
                        read(JsonParser.parseReader(reader));
                    } catch (Exception e) {
                        LOG.warn("Bad animation file {}", path, e);
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("Could not read animations folder", e);
        }
        // Animation files synced from the server.
        for (Path path : FileSyncClient.remoteFiles("animations")) {
            try (Reader reader = Files.newBufferedReader(path)) {
                read(JsonParser.parseReader(reader));
            } catch (Exception e) {
                LOG.warn("Bad animation file {}", path, e);
            }
        }
    }

    private static void read(JsonElement root) {
        // Files without a top-level "animations" key are skipped whole.
        if (!root.isJsonObject() || !root.getAsJsonObject().has("animations")) return;
        JsonObject animations = root.getAsJsonObject().getAsJsonObject("animations");
        for (var entry : animations.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            String name = shortName(entry.getKey());
            ANIMS.put(name, BbAnimation.parse(name, entry.getValue().getAsJsonObject()));
        }
    }

    /** "animation.npc.wave" -> "wave". */
    private static String shortName(String full) {
        int i = full.lastIndexOf('.');
        // A name ending in a dot, such as "anim.", is kept whole.
        return i >= 0 && i < full.length() - 1 ? full.substring(i + 1) : full;
    }
}
