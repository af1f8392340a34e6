package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.ModFolders;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.slf4j.Logger;

/**
 * Save/load NPC <em>presets</em> — each one a gzip NBT file in the {@code presets} folder
 * (via {@link ModFolders}).
 */
public final class NpcPresets {

    private static final Logger LOG = LogUtils.getLogger();

    private NpcPresets() { }

    /** The presets folder (created on first save). */
    public static Path folder() {
        return ModFolders.get("presets");
    }

    /** A preset name reduced to a safe, filesystem-friendly file stem (≤40 chars). */
    public static String clean(String name) {
        // Dots and slashes are stripped, so a name cannot leave the folder or change the
        // extension. "../My Guard!" becomes "My Guard". The second trim drops spaces exposed by
        // removal.
        String c = name.trim().replaceAll("[^A-Za-z0-9 _\\-\\p{L}]", "").trim();
        return c.length() > 40 ? c.substring(0, 40) : c;
    }

    /** All preset names (file stems, sorted), or empty if the folder isn't there yet. */
    public static List<String> list() {
        List<String> out = new ArrayList<>();
        Path dir = folder();
        // A missing folder is not created here. The result is just empty.
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            s.map(p -> p.getFileName().toString())
             .filter(f -> f.endsWith(".nbt"))
             .map(f -> f.substring(0, f.length() - 4))
             .sorted(String.CASE_INSENSITIVE_ORDER)
             .forEach(out::add);
        } catch (IOException e) {
            LOG.warn("Could not list presets", e);
        }
        return out;
    }

    /** Write a preset (overwriting any with the same name). False if the name is blank/invalid. */
    public static boolean save(String name, CompoundTag data) {
        // Names that clean to the same stem share one file, so saving one overwrites the other.
        String c = clean(name);
        if (c.isEmpty()) return false;
        try {
            Files.createDirectories(folder());
            NbtIo.writeCompressed(data, folder().resolve(c + ".nbt"));
            return true;
        } catch (IOException e) {
            LOG.warn("Could not save preset {}", c, e);
            return false;
        }
    }

    /** Remove a preset. Silently ignores a missing file. */
    public static void delete(String name) {
        try {
            Files.deleteIfExists(file(name));
        } catch (IOException e) {
            LOG.warn("Could not delete preset {}", name, e);
        }
    }

    /** A listed name's file: its own stem when that file lies right in the folder, as one dropped
     * in by hand may, else the name cleaned the same way save() does, so it resolves to the file
     * save() wrote. */
    private static Path file(String name) {
        Path exact = folder().resolve(name + ".nbt");
        return folder().equals(exact.getParent()) && Files.isRegularFile(exact) ? exact : folder().resolve(clean(name) + ".nbt");
    }

    /** Read a preset back by name, or {@code null} if it doesn't exist / can't be read. */
    @Nullable
    public static CompoundTag load(String name) {
        Path p = file(name);
        if (!Files.isRegularFile(p)) return null;
        try {
            // unlimitedHeap puts no size cap on what is read.
            return NbtIo.readCompressed(p, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            LOG.warn("Could not load preset {}", name, e);
            return null;
        }
    }
}
