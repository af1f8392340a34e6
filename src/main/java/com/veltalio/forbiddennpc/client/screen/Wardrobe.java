/*
 * Saves, loads, deletes and lists named skin looks as .snbt text files in one mod folder. Each
 * operation resolves its path through folder(), which creates the directory first, and passes each
 * name through clean(). save stores the NPC's skin, its slim flag and a copy of the client's
 * current "Look" tag, and load parses such a file back. Errors never escape: they turn into false,
 * null, nothing, or an empty list.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.ModFolders;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/** The player's wardrobe: named skin looks kept in their own folder. */
public final class Wardrobe {
    private Wardrobe() {}

    /** The wardrobe folder — created on demand. */
    public static Path folder() {
        Path p = ModFolders.get("wardrobe");
        try {
            // A failure here is ignored; the later read or write then fails and is caught by its
            // own caller.
            Files.createDirectories(p);
        } catch (Exception ignored) {
        }
        return p;
    }

    /* Player-typed names stay inside the folder and off the filesystem's worst. */
    private static String clean(String name) {
        // Each of \ / : * ? " < > | becomes an underscore, then the name is cut to 40 characters;
        // "red/blue" becomes "red_blue".
        String s = name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    public static boolean save(String name, NpcEntity npc) {
        String n = clean(name);
        // A name that is blank after cleaning writes nothing and reports failure.
        if (n.isEmpty() || npc == null) return false;
        CompoundTag big = new CompoundTag();
        big.putString("Skin", npc.getSkin());
        big.putBoolean("Slim", npc.isSlim());
        // The look comes from the client's NPC data, not from the npc argument, which only
        // supplies skin and slim.
        big.put("Look", ClientNpcState.data.getCompound("Look").copy());
        try {
            // A file with the same cleaned name is overwritten.
            Files.writeString(folder().resolve(n + ".snbt"), big.toString(), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static CompoundTag load(String filename) {
        try {
            // Returns null for a missing file or text that does not parse.
            return TagParser.parseTag(Files.readString(folder().resolve(clean(filename) + ".snbt"), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public static void delete(String filename) {
        try {
            Files.deleteIfExists(folder().resolve(clean(filename) + ".snbt"));
        } catch (Exception ignored) {
        }
    }

    /** Entry names, alphabetically. */
    public static List<String> list() {
        List<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(folder())) {
            // The suffix is matched in any case and its five characters are stripped, so
            // "Knight.SNBT" lists as "Knight".
            s.map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase(Locale.ROOT).endsWith(".snbt"))
                    .map(n -> n.substring(0, n.length() - 5))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(out::add);
        } catch (Exception ignored) {
        }
        // Empty when the folder cannot be listed.
        return out;
    }
}
