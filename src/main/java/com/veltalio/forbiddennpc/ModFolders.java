/*
 * Resolves named resource folders under the config directory. The first time a name is requested
 * in a run, it creates the folder, writes a shared readme if there is none, and copies files over
 * from the older folder under the game directory. The synchronized get and a set of handled names
 * limit that preparation to once per name, even when it fails. Callers receive the path whether or
 * not preparation succeeded.
 */
package com.veltalio.forbiddennpc;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * All the mod's resource folders live in one place: {@code config/npcstudios/}
 * (skins, icons, models, presets, shop images, window themes, code). Files still in the old
 * {@code forbiddennpc/} folder in the game directory are copied in (see {@link #get}).
 */
public final class ModFolders {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Names already prepared in this run; it is a HashSet, so every access goes through the
     * synchronized get.
     */
    private static final Set<String> MOVED = new HashSet<>();

    private ModFolders() {}

    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("npcstudios");
    }

    /** Returns the folder, creating it and copying in anything still in the old location.
     *  Each folder is prepared only once per run. */
    public static synchronized Path get(String name) {
        Path dir = root().resolve(name);
        // add returns false for a name seen before, so later calls go straight to the return, and
        // a name whose preparation threw is not retried.
        if (MOVED.add(name)) {
            try {
                Files.createDirectories(dir);
                // The readme goes in the root, which exists once createDirectories has made the
                // subfolder below it.
                readme();
                Path old = FMLPaths.GAMEDIR.get().resolve("forbiddennpc").resolve(name);
                // When there is no old folder there is nothing to copy; for example get("skins")
                // looks only at forbiddennpc/skins in the game directory.
                if (Files.isDirectory(old)) {
                    // Files.list is not recursive and holds an open directory handle, hence the
                    // try-with-resources; subfolders of the old folder are not copied.
                    try (Stream<Path> st = Files.list(old)) {
                        // The method reference turns the stream into an Iterable so the for-each
                        // loop can let IOException from Files.copy propagate, which a lambda
                        // passed to forEach could not.
                        for (Path f : (Iterable<Path>) st::iterator) {
                            Path target = dir.resolve(f.getFileName().toString());
                            // Files already in the new folder win: an old file is copied only when
                            // no file of that name exists yet, and nothing is deleted from the old
                            // location.
                            if (Files.isRegularFile(f) && !Files.exists(target)) {
                                Files.copy(f, target);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A failure is logged and the path is still returned, so callers must cope with a
                // missing or partly filled folder.
                LOG.warn("Could not prepare folder {}", dir, e);
            }
        }
        return dir;
    }

    private static void readme() throws IOException {
        Path f = root().resolve("README.txt");
        // An existing readme is never overwritten, so edits to it survive.
        if (Files.exists(f)) return;
        Files.writeString(f,
                "NPC Studios - all files of the mod\n"
                        + "skins      64x64 NPC skins\n"
                        + "outfits    64x64 layers drawn over the skin (hats, coats)\n"
                        + "capes      64x32 capes (Optifine 46x22 also works)\n"
                        + "icons      PNG icons shown above NPC heads\n"
                        + "models     Blockbench .bbmodel models for NPCs\n"
                        + "animations Blockbench .animation.json animations\n"
                        + "presets    saved NPCs\n"
                        + "images     pictures for shop and dialog designs\n"
                        + "themes     window themes\n"
                        + "code       NPC code files opened in your own editor\n"
                        + "Ship this whole folder with your modpack, every player needs the same files.\n"
                        + "\n"
                        + "NPC Studios - wszystkie pliki moda\n"
                        + "skins      skiny NPC 64x64\n"
                        + "outfits    warstwy 64x64 na skinie (czapki, plaszcze)\n"
                        + "capes      peleryny 64x32 (Optifine 46x22 tez dziala)\n"
                        + "icons      ikony PNG nad glowami NPC\n"
                        + "models     modele .bbmodel z Blockbencha\n"
                        + "animations animacje .animation.json z Blockbencha\n"
                        + "presets    zapisane NPC\n"
                        + "images     obrazki do sklepu i dialogow\n"
                        + "themes     motywy okien\n"
                        + "code       pliki kodu NPC otwierane w twoim edytorze\n"
                        + "Dolacz caly ten folder do modpacka, kazdy gracz musi miec te same pliki.\n");
    }
}
