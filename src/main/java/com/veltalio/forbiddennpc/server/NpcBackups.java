package com.veltalio.forbiddennpc.server;

import com.veltalio.forbiddennpc.ForbiddenNPC;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Snapshots of NPC state in the world folder, so a botched save can be undone.
 * The point is a quiet net of recent snapshots, not a full history: at most {@link #KEEP}
 * per NPC, and, unless forced, no more than one write per {@link #GAP}.
 */
public final class NpcBackups {

    private NpcBackups() {}

    private static final int KEEP = 12;
    private static final long GAP = 45_000;
    /**
     * Last write time per NPC UUID, kept only in memory.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private static Path dir(NpcEntity npc) {
        return npc.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("forbiddennpc").resolve("backups").resolve(npc.getUUID().toString());
    }

    /** Snapshot the current state, rate-limited unless forced. */
    public static void save(NpcEntity npc, boolean force) {
        // Nothing is written without a server.
        if (npc.getServer() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        var last = LAST.get(npc.getUUID());
        // A forced save skips the gap but still updates LAST below.
        if (!force && last != null && now - last < GAP) {
            return;
        }
        // Recorded before the write, so a failed write still counts toward the gap.
        LAST.put(npc.getUUID(), now);
        try {
            var folder = dir(npc);
            Files.createDirectories(folder);
            var tag = new CompoundTag();
            npc.saveWithoutId(tag);
            tag.putString("BackupName", npc.getName().getString());
            // The file name is the epoch millis. entries() and load() parse it back.
            NbtIo.writeCompressed(tag, folder.resolve(now + ".nbt"));
            // prune the oldest beyond the keep-count
            var all = list(folder);
            // The list is newest first, so indices from KEEP on are the oldest. With 14 files, two
            // are deleted.
            for (int i = KEEP; i < all.size(); i++) {
                Files.deleteIfExists(all.get(i));
            }
        } catch (IOException e) {
            ForbiddenNPC.LOGGER.warn("NPC backup failed", e);
        }
    }

    /** Newest first. */
    private static java.util.List<Path> list(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return new java.util.ArrayList<>();
        }
        try (var stream = Files.list(folder)) {
            // Sorted by name as text, which matches numeric order only while all timestamps have
            // the same digit count.
            return new java.util.ArrayList<>(stream
                    .filter(p -> p.getFileName().toString().endsWith(".nbt"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .toList());
        }
    }

    /** A listing for the builder: { Time, Size } over what is kept. */
    public static ListTag entries(NpcEntity npc) {
        var out = new ListTag();
        try {
            for (var p : list(dir(npc))) {
                var name = p.getFileName().toString();
                var tag = new CompoundTag();
                // Strips ".nbt" (4 chars). A non-numeric name throws and ends the listing, keeping
                // the entries added so far.
                tag.putLong("Time", Long.parseLong(name.substring(0, name.length() - 4)));
                tag.putLong("Size", Files.size(p));
                out.add(tag);
            }
        } catch (IOException | NumberFormatException e) {
            // listing is best-effort
        }
        return out;
    }

    @Nullable
    public static CompoundTag load(NpcEntity npc, long time) {
        try {
            var file = dir(npc).resolve(time + ".nbt");
            if (!Files.isRegularFile(file)) {
                return null;
            }
            // Reads are capped at 64 MiB.
            return NbtIo.readCompressed(file, NbtAccounter.create(64 * 1024 * 1024));
        } catch (IOException e) {
            return null;
        }
    }
}
