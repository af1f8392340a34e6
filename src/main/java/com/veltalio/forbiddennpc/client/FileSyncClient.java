package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.ModFolders;
import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;
import com.veltalio.forbiddennpc.network.FilesRequestPayload;
import com.veltalio.forbiddennpc.sync.FileSync;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Client side of the NPC file sync: keeps a local cache of the server's NPC files per file hash
 * and lets the readers use those copies instead of the local folder where the local file differs.
 */
public final class FileSyncClient {
    private static final Logger LOG = LogUtils.getLogger();

    /** "kind/name-lowercase" -> locally cached server copy. */
    private static final Map<String, Path> REMOTE = new HashMap<>();
    /** Remote manifest names per kind. */
    private static final Map<String, TreeSet<String>> NAMES = new HashMap<>();
    /** Hashes of files we are waiting for, mapped to all needed counterparts "key|ext". */
    private static final Map<String, List<String>> WAITING = new HashMap<>();
    /**
     * Chunks per hash. The array length comes from the first chunk's part count.
     */
    private static final Map<String, byte[][]> PARTS = new HashMap<>();
    /** Size of the current download pass (for {@link #progress()}). */
    private static int expected, received;

    private FileSyncClient() {}

    public static Path cache() {
        Path dir = ModFolders.root().resolve("cache");
        // A failure here is ignored; the later write fails and is logged.
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        return dir;
    }

    private static String key(String kind, String name) {
        return kind + "/" + name.toLowerCase(Locale.ROOT);
    }

    /**
     * Cached server copy of a file if present, else the file in the given folder; null when the
     * name resolves outside the folder.
     */
    @Nullable
    public static Path file(String kind, Path folder, String name) {
        Path remote = REMOTE.get(key(kind, name));
        if (remote != null && Files.isRegularFile(remote)) return remote;
        // normalize() plus startsWith rejects names such as "../x" that leave the folder.
        Path path = folder.resolve(name).normalize();
        return path.startsWith(folder) ? path : null;
    }

    /** Names from the remote manifest of a kind (empty list without a manifest). */
    public static List<String> names(String kind) {
        TreeSet<String> set = NAMES.get(kind);
        return set == null ? List.of() : new ArrayList<>(set);
    }

    /** Cached remote files of a kind. */
    public static List<Path> remoteFiles(String kind) {
        List<Path> out = new ArrayList<>();
        for (Map.Entry<String, Path> e : REMOTE.entrySet())
            if (e.getKey().startsWith(kind + "/")) out.add(e.getValue());
        return out;
    }

    /** 0..1 during a download pass, -1 when there is nothing to do. */
    public static float progress() {
        // For example, 3 of 12 files gives 0.25.
        return expected <= 0 ? -1f : (float) received / expected;
    }

    /** Asks the server for its file manifest. */
    public static void ask() {
        if (Minecraft.getInstance().getConnection() == null) return;
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Manifest", true);
        PacketDistributor.sendToServer(new FilesRequestPayload(tag));
    }

    /** Drops all remote files; the readers fall back to the local folders. */
    public static void clear() {
        // Reloads only when remote copies were in use.
        boolean had = !REMOTE.isEmpty();
        REMOTE.clear();
        NAMES.clear();
        WAITING.clear();
        PARTS.clear();
        received = expected = 0;
        if (had) reloadAll();
    }

    public static void onPayload(CompoundTag tag) {
        if (tag.contains("Manifest")) onManifest(tag.getList("Manifest", Tag.TAG_COMPOUND));
        else if (tag.contains("Hash")) onChunk(tag);
    }

    private static void onManifest(ListTag manifest) {
        // A new manifest replaces everything, and chunks for hashes from an earlier pass are then
        // ignored.
        REMOTE.clear();
        NAMES.clear();
        WAITING.clear();
        PARTS.clear();
        ListTag want = new ListTag();
        long bytes = 0;
        for (int i = 0; i < manifest.size(); i++) {
            CompoundTag e = manifest.getCompound(i);
            String kind = e.getString("K"), name = e.getString("N");
            String hash = e.getString("H").toLowerCase(Locale.ROOT);
            // Entries with a bad name or a hash that is not 8–64 hex digits are skipped entirely.
            if (!FileSync.validName(kind, name) || !hash.matches("[0-9a-f]{8,64}")) continue;
            // Case-insensitive, so names differing only in case count once.
            NAMES.computeIfAbsent(kind, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(name);
            // own file already identical — nothing to download
            Path local = ModFolders.get(kind).resolve(name);
            // Size is compared first, so only same-size files are hashed. A read error falls
            // through to a download.
            try {
                if (Files.isRegularFile(local) && Files.size(local) == e.getLong("S")
                        && FileSync.sha1(Files.readAllBytes(local)).equals(hash)) continue;
            } catch (Exception ignored) {}
            // The cache is keyed by content hash, so a file already cached is reused without
            // downloading.
            Path cached = cache().resolve(hash + FileSync.ext(kind));
            if (Files.isRegularFile(cached))
                REMOTE.put(key(kind, name), cached);
            else {
                List<String> waiting = WAITING.computeIfAbsent(hash, h -> new ArrayList<>());
                // Several names with the same hash cause one request, and their bytes are counted
                // once.
                if (waiting.isEmpty()) {
                    want.add(StringTag.valueOf(hash));
                    bytes += e.getLong("S");
                }
                waiting.add(key(kind, name) + "|" + FileSync.ext(kind));
            }
        }
        expected = want.size();
        received = 0;
        if (!want.isEmpty()) {
            LOG.info("Downloading {} NPC files ({} KB) from the server", want.size(), bytes / 1024);
            CompoundTag req = new CompoundTag();
            req.put("Want", want);
            PacketDistributor.sendToServer(new FilesRequestPayload(req));
        } else {
            // expected = 0 makes progress() report -1.
            expected = 0;
        }
        // Applies cached and local files now; the last finished download reloads again.
        reloadAll();
    }

    private static void onChunk(CompoundTag tag) {
        String hash = tag.getString("Hash");
        List<String> waiting = WAITING.get(hash);
        if (waiting == null) return; // unknown or already complete hash
        int parts = tag.getInt("N");
        int index = tag.getInt("I");
        // at most 33 parts per file
        if (parts <= 0 || parts > 33 || index < 0 || index >= parts) {
            return;
        }
        // A chunk whose part count differs from the first one's is dropped.
        byte[][] row = PARTS.computeIfAbsent(hash, h -> new byte[parts][]);
        if (row.length != parts) {
            return;
        }
        // A repeated index overwrites the earlier piece.
        row[index] = tag.getByteArray("Data");
        for (byte[] part : row) {
            if (part == null) return; // still missing pieces
        }
        PARTS.remove(hash);
        WAITING.remove(hash);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : row) out.writeBytes(part);
        byte[] data = out.toByteArray();
        // Counted before the hash check, so a broken file still advances progress.
        received++;
        if (!FileSync.sha1(data).equals(hash)) {
            LOG.warn("NPC file {} arrived broken", hash);
        } else try {
            // The extension comes from the first name waiting on this hash.
            String ext = waiting.get(0).substring(waiting.get(0).lastIndexOf('|') + 1);
            Path file = cache().resolve(hash + ext);
            Files.write(file, data);
            for (String w : waiting) REMOTE.put(w.substring(0, w.lastIndexOf('|')), file);
        } catch (Exception ex) {
            LOG.warn("Could not save NPC file {}", hash, ex);
        }
        // Reload only after every requested hash has finished.
        if (WAITING.isEmpty()) {
            expected = 0;
            reloadAll();
        }
    }

    /** Reloads skins, models and animations so they pick up the changed files. */
    private static void reloadAll() {
        NpcSkins.reload();
        BbModel.reload();
        AnimationLibrary.reload();
    }
}
