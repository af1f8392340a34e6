package com.veltalio.forbiddennpc.sync;

import com.veltalio.forbiddennpc.ModFolders;
import com.veltalio.forbiddennpc.network.FilesPayload;
import com.veltalio.forbiddennpc.network.InfoPayload;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Keeps a server's custom skins, outfits, capes, icons, models and animations on remote players'
 * machines, identified by content hash.
 *
 * <p>Flow: the server sends a manifest (kind - name - SHA-1 - size) on login or when asked,
 * the client asks for the hashes it lacks, and the server streams those files back in chunks.
 */
public final class FileSync {
    private static final Logger LOG = LogUtils.getLogger();

    /** {subfolder, allowed extension}. */
    public static final String[][] KINDS = {
        {"skins", ".png"}, {"outfits", ".png"}, {"capes", ".png"},
        {"icons", ".png"}, {"models", ".bbmodel"}, {"animations", ".json"}
    };
    /**
     * Files that are empty or over 8 MiB never enter the manifest.
     */
    public static final int MAX_FILE = 8 * 1024 * 1024;
    /**
     * An 8 MiB file goes out as 32 chunks.
     */
    public static final int CHUNK = 256 * 1024;
    /** Safety cap on how much one request can make the server stream. */
    private static final long MAX_SEND = 256L * 1024 * 1024;

    /**
     * The path is local to the server and is never put in the manifest message.
     */
    public record Entry(String kind, String name, String hash, long size, Path path) {}

    /** Hash cache per file, with the stamp it was computed for, so the scan doesn't reread unchanged files. */
    private static final Map<Path, String[]> HASHES = new HashMap<>();

    private FileSync() {}

    public static String ext(String kind) {
        // Unknown kinds give null, which makes validName false.
        for (String[] k : KINDS) if (k[0].equals(kind)) return k[1];
        return null;
    }

    /** A safe flat file name whose extension matches the kind (no path trickery). */
    public static boolean validName(String kind, String name) {
        String e = ext(kind);
        // Limited to 128 characters, no separators, no "..", no leading dot; the extension test
        // ignores case, so "Steve.PNG" passes for skins.
        return e != null && !name.isEmpty() && name.length() <= 128
            && !name.contains("/") && !name.contains("\\") && !name.contains("..")
            && !name.startsWith(".") && name.toLowerCase(Locale.ROOT).endsWith(e);
    }

    public static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            // If the digest cannot be made, the hash is the hex of the array hash code, not 40 hex
            // characters.
            return Integer.toHexString(Arrays.hashCode(data));
        }
    }

    /** Scans the shared folders into the current manifest (hashes cached per file stamp). */
    public static synchronized List<Entry> scan() {
        List<Entry> out = new ArrayList<>();
        for (String[] k : KINDS) {
            Path dir = ModFolders.get(k[0]);
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String name = p.getFileName().toString();
                    if (!Files.isRegularFile(p) || !validName(k[0], name)) continue;
                    long size = Files.size(p);
                    if (size <= 0 || size > MAX_FILE) continue;
                    // A change in either modified time or size forces the file to be read and
                    // hashed again.
                    String stamp = Files.getLastModifiedTime(p).toMillis() + ":" + size;
                    String[] cached = HASHES.get(p);
                    String hash;
                    if (cached != null && cached[0].equals(stamp)) {
                        hash = cached[1];
                    } else {
                        hash = sha1(Files.readAllBytes(p));
                        HASHES.put(p, new String[]{stamp, hash});
                    }
                    out.add(new Entry(k[0], name, hash, size, p));
                }
            } catch (Exception e) {
                // An error on one file ends the listing of that folder; the other kinds are still
                // scanned.
                LOG.warn("Could not list {}", dir, e);
            }
        }
        return out;
    }

    /** The manifest message: {Manifest: ListTag of {K,N,H,S}}. */
    public static CompoundTag manifest() {
        ListTag list = new ListTag();
        for (Entry e : scan()) {
            CompoundTag c = new CompoundTag();
            c.putString("K", e.kind);
            c.putString("N", e.name);
            c.putString("H", e.hash);
            c.putLong("S", e.size);
            list.add(c);
        }
        CompoundTag m = new CompoundTag();
        m.put("Manifest", list);
        return m;
    }

    /** Only genuinely remote connections need the sync - never a local single-player save. */
    private static boolean needs(ServerPlayer player) {
        var server = player.getServer();
        // On a dedicated server every player needs the sync; on an integrated server everyone but
        // the owner does.
        return server != null && (
            server.isDedicatedServer() || !server.isSingleplayerOwner(player.getGameProfile()));
    }

    public static void sendManifest(ServerPlayer player) {
        if (!needs(player)) return;
        PacketDistributor.sendToPlayer(player, new FilesPayload(manifest()));
    }

    /** Pushes the fresh manifest to every remote player online. */
    public static void sendAll(MinecraftServer server) {
        CompoundTag manifest = manifest();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Each payload gets its own copy, so no two payloads share one tag.
            if (needs(p)) PacketDistributor.sendToPlayer(p, new FilesPayload(manifest.copy()));
        }
    }

    /** Login: sends the manifest and, for players in test mode, the test-mode flag. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        sendManifest(player);
        // Only the presence of the key counts, not its value.
        if (player.getPersistentData().contains("fnpc_test")) {
            CompoundTag t = new CompoundTag();
            t.putBoolean("On", true);
            PacketDistributor.sendToPlayer(player, new InfoPayload("test_mode", t));
        }
    }

    /** A client's request: {Want: hashes} or {Manifest: true} to re-ask for the manifest. */
    public static void onRequest(ServerPlayer player, CompoundTag data) {
        // Manifest re-asks are limited to one per 2000 ms per player; ones inside that window are
        // dropped with no reply.
        if (data.getBoolean("Manifest")) {
            // Cooldown on re-asks.
            long now = System.currentTimeMillis();
            Long last = LAST_ASK.get(player.getUUID());
            if (last != null && now - last < 2000) return;
            LAST_ASK.put(player.getUUID(), now);
            sendManifest(player);
            return;
        }
        ListTag wanted = data.getList("Want", Tag.TAG_STRING);
        if (wanted.isEmpty() || !needs(player)) return;

        Set<String> want = new HashSet<>();
        // At most 2048 hashes are read; repeats collapse in the set.
        for (int i = 0; i < wanted.size() && i < 2048; i++) want.add(wanted.getString(i));

        long sent = 0;
        Set<String> done = new HashSet<>();
        for (Entry e : scan()) {
            // A file whose content also appears under another kind or name is sent only once.
            if (!want.contains(e.hash) || !done.add(e.hash)) continue;
            // Stops at the first file that would pass the 256 MiB total; later files are not sent,
            // however small.
            if (sent + e.size > MAX_SEND) break;
            try {
                byte[] bytes = Files.readAllBytes(e.path);
                // Rounds up, with at least one chunk even for an empty read. Example: 600 KiB
                // gives 3 chunks of 256, 256 and 88 KiB.
                int chunks = Math.max(1, (bytes.length + CHUNK - 1) / CHUNK);
                for (int i = 0; i < chunks; i++) {
                    CompoundTag c = new CompoundTag();
                    c.putString("Hash", e.hash);
                    c.putInt("I", i);
                    c.putInt("N", chunks);
                    c.putByteArray("Data", Arrays.copyOfRange(
                        bytes, i * CHUNK, Math.min(bytes.length, (i + 1) * CHUNK)));
                    PacketDistributor.sendToPlayer(player, new FilesPayload(c));
                }
                // This counts the bytes actually read, which can differ from the size the scan
                // found.
                sent += bytes.length;
            } catch (Exception ex) {
                // The file is read whole before sending, so a failed read skips it with no chunks
                // sent.
                LOG.warn("Could not send {}", e.path, ex);
            }
        }
    }

    /** Manifest-request cooldowns per player. */
    private static final Map<UUID, Long> LAST_ASK = new HashMap<>();

    /** A string list tag helper. */
    public static ListTag names(List<String> names) {
        ListTag list = new ListTag();
        for (String n : names) list.add(StringTag.valueOf(n));
        return list;
    }
}
