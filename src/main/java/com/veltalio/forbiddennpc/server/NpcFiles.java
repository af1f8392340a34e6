/*
 * Keeps a readable copy of each NPC's saved NBT as SNBT files under the world's npcstudios/npcs
 * folder. Edits call touch to queue an NPC, and the server tick hook flushes the queue on every
 * 40th tick by calling write for each NPC still present. write splits the NPC's full save tag into
 * topic files by the top-level keys in PARTS, puts every key not listed there into other.snbt, and
 * moves the folder if the NPC was renamed. The queue and the tick counter are static, so every
 * server tick hook shares them.
 */
package com.veltalio.forbiddennpc.server;

import com.veltalio.forbiddennpc.FnpcConfig;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Every NPC keeps a folder of readable SNBT files inside the world. The NPC itself already
 * lives in the world, so this is a readable copy, not a second database. Rewritten after
 * edits, batched to every 40 server ticks.
 */
public final class NpcFiles {

    private NpcFiles() {}

    /**
     * Keyed by UUID, so touching the same NPC several times before a flush still gives one write,
     * using the most recently passed entity.
     */
    private static final java.util.Map<java.util.UUID, NpcEntity> PENDING = new java.util.HashMap<>();
    /**
     * Counts post-tick events, so flushes happen on the 40th, 80th, 120th tick and so on.
     */
    private static int ticks;

    private static final String README = """
            NPC Studios - this NPC as readable files (refreshed after every edit)
            dialog.snbt    conversation: pages, answers, rules
            scripts.snbt   scripts: steps, answer links, map positions
            quests.snbt    quests and the quest board design
            shop.snbt      goods, prices, orders, cooldowns
            look.snbt      name, skin, model, clothes, face
            behavior.snbt  behavior, day plan, pose, camera work
            path.snbt      walking path and home
            memory.snbt    flags, variables, who it talked to
            other.snbt     everything else
            The NPC itself is saved in the world; these files are a copy to read, compare and back up.
            Director scenes: <world>/npcstudios/scenes   Backups: <world>/forbiddennpc/backups
            Animations, skins, models: config/npcstudios

            NPC Studios - ten NPC jako czytelne pliki (odswiezane po kazdej zmianie)
            dialog.snbt    rozmowa: strony, odpowiedzi, reguly
            scripts.snbt   skrypty: kroki, polaczenia odpowiedzi, pozycje na mapie
            quests.snbt    zadania i wyglad tablicy zadan
            shop.snbt      towary, ceny, zamowienia, przerwy
            look.snbt      imie, skin, model, ubrania, twarz
            behavior.snbt  zachowanie, plan dnia, poza, rezyseria kamery
            path.snbt      sciezka i dom
            memory.snbt    flagi, zmienne, z kim rozmawial
            other.snbt     cala reszta
            Sam NPC zapisuje sie w swiecie; te pliki to kopia do czytania, porownania i kopii zapasowej.
            Sceny rezysera: <swiat>/npcstudios/scenes   Kopie zapasowe: <swiat>/forbiddennpc/backups
            Animacje, skiny, modele: config/npcstudios
            """;

    /** Marks an NPC for a rewrite on the next flush. */
    public static void touch(NpcEntity npc) {
        // Nothing is queued when the NPC has no server or the config option is off, so write is
        // never reached through the queue in either case.
        if (npc.getServer() != null && FnpcConfig.npcFiles()) {
            PENDING.put(npc.getUUID(), npc);
        }
    }

    /** Server tick hook: flush what is due. */
    public static void onTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        ticks++;
        if (ticks % 40 != 0 || PENDING.isEmpty()) {
            return;
        }
        // Removed NPCs are skipped and not requeued; the whole queue is cleared after the loop
        // either way.
        for (var npc : PENDING.values()) {
            if (!npc.isRemoved()) {
                write(npc);
            }
        }
        PENDING.clear();
    }

    /** A filesystem-safe name for the folder; the full NBT stays the source of truth. */
    public static String folder(String name, java.util.UUID id) {
        // Keeps letters, digits, underscores, spaces and hyphens, trims, then turns spaces into
        // underscores. For example, "Old Tom!" with an id starting "1a2b3c4d" gives
        // "Old_Tom-1a2b3c4d".
        String clean = name.replaceAll("[^\\p{L}\\p{N}_ -]", "").trim().replace(' ', '_');
        if (clean.isEmpty()) {
            clean = "npc";
        }
        // Truncation comes after cleaning, so the 32-character cap applies to the cleaned name.
        // The hyphen and 8-character id suffix are added afterwards.
        if (clean.length() > 32) {
            clean = clean.substring(0, 32);
        }
        return clean + "-" + id.toString().substring(0, 8);
    }

    /** Which file collects which top-level keys; everything else goes to other.snbt. */
    private static final LinkedHashMap<String, List<String>> PARTS = new LinkedHashMap<>();
    static {
        // Each key appears in exactly one list, so a key never lands in two files. The linked map
        // keeps the file order fixed.
        PARTS.put("dialog.snbt", List.of("Dialog", "Greeting"));
        PARTS.put("scripts.snbt", List.of("Scripts"));
        PARTS.put("quests.snbt", List.of("Quests", "MissionDesign"));
        PARTS.put("shop.snbt", List.of("Trades", "Bought", "Cooldowns", "Jobs", "Errand"));
        PARTS.put("look.snbt", List.of("Look", "Skin", "Slim", "Model", "CustomName", "RawName", "Title", "Item"));
        PARTS.put("behavior.snbt", List.of("Behavior", "Schedule", "BasePose", "Speed", "Group", "Follower"));
        PARTS.put("path.snbt", List.of("Path", "HomeX", "HomeY", "HomeZ", "Walking", "Direct", "Entry"));
        PARTS.put("memory.snbt", List.of("Flags", "Vars", "Talked", "HeldBack", "Clip", "ClipPlay"));
    }

    /** The folder root of a world. */
    public static Path root(net.minecraft.server.MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("npcstudios").resolve("npcs");
    }

    /** Writes the readable folder. */
    public static void write(NpcEntity npc) {
        var server = npc.getServer();
        if (server == null) {
            return;
        }
        try {
            var root = root(server);
            Files.createDirectories(root);
            // The 8-character id prefix that folder() appends. It is used to find this NPC's
            // folder under an older name.
            String tag = npc.getUUID().toString().substring(0, 8);
            var dir = root.resolve(folder(npc.getName().getString(), npc.getUUID()));
            // an existing folder with the same id but another name is the same NPC renamed
            try (var stream = Files.list(root)) {
                for (var old : (Iterable<Path>) stream::iterator) {
                    // A move happens only while the new folder does not exist yet. After the first
                    // match is moved, further matches stay where they are.
                    if (Files.isDirectory(old) && old.getFileName().toString().endsWith("-" + tag) && !old.equals(dir) && !Files.exists(dir)) {
                        Files.move(old, dir);
                    }
                }
            }
            Files.createDirectories(dir);
            var saved = new CompoundTag();
            npc.saveWithoutId(saved);
            // rest starts as a full copy and loses each listed key, present or not, so only
            // unlisted keys reach other.snbt.
            var rest = saved.copy();
            for (var part : PARTS.entrySet()) {
                var sub = new CompoundTag();
                for (var key : part.getValue()) {
                    if (saved.contains(key)) {
                        sub.put(key, saved.get(key).copy());
                    }
                    rest.remove(key);
                }
                var file = dir.resolve(part.getKey());
                // Deleting a file whose keys are now all absent keeps a stale file from earlier
                // data from lingering.
                if (sub.isEmpty()) {
                    Files.deleteIfExists(file);
                } else {
                    Files.writeString(file, new net.minecraft.nbt.SnbtPrinterTagVisitor().visit(sub), StandardCharsets.UTF_8);
                }
            }
            // Written on every call, even when rest is empty.
            Files.writeString(dir.resolve("other.snbt"), new net.minecraft.nbt.SnbtPrinterTagVisitor().visit(rest), StandardCharsets.UTF_8);
            var readme = dir.resolve("README.txt");
            // The README is created once and never overwritten.
            if (!Files.exists(readme)) {
                Files.writeString(readme, README, StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException | RuntimeException e) {
            // Failures, including runtime ones, are logged and swallowed, so a bad write never
            // reaches the tick hook.
            com.veltalio.forbiddennpc.ForbiddenNPC.LOGGER.warn("Could not write NPC files", e);
        }
    }
}
