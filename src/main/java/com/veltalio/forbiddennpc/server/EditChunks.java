package com.veltalio.forbiddennpc.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Reassembly of the edit session, which arrives as several packages (a big save outgrows
 * one package's size limit). The buffers are keyed per player and expire.
 */
public final class EditChunks {

    /** raw bytes per package: the whole payload has to be under the package limit */
    public static final int PART = 24_000;

    /**
     * Cap on the joined compressed bytes, checked once every part is in: 4 * 1024 * 1024 =
     * 4,194,304. The decompressed size has its own 16 MiB limit in the read below.
     */
    private static final int MAX_TOTAL = 4 * 1024 * 1024;

    private EditChunks() {}

    /**
     * One reassembly per player. id names the set, got counts distinct indices filled so far, and
     * started drives the 60 s expiry.
     */
    private static final class Pending {
        int id;
        int total;
        int got;
        byte[][] parts;
        long started;
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** The whole edit page, compressed so it fits the package limits. */
    public static byte[] pack(CompoundTag tag) {
        try {
            var out = new java.io.ByteArrayOutputStream();
            net.minecraft.nbt.NbtIo.writeCompressed(tag, out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    /**
     * Feed one received package. Returns the finished tag once the last part of a complete,
     * consistent set has arrived, otherwise null (still waiting, or a rejected mix).
     */
    @Nullable
    public static CompoundTag accept(UUID player, CompoundTag in) {
        // A missing key reads as 0, so a package without ChunkTotal fails the total check below.
        int id = in.getInt("ChunkId");
        int index = in.getInt("ChunkIndex");
        int total = in.getInt("ChunkTotal");
        byte[] part = in.getByteArray("Chunk");
        // total bounds the parts array. index must lie in [0, total).
        if (total <= 0 || total > 175 || index < 0 || index >= total) {
            return null;
        }
        long now = System.currentTimeMillis();
        var pend = PENDING.get(player);
        // A new id, or a set older than 60 s, replaces the buffer and drops every part of the old
        // set. Expiry is only noticed when this player sends another package.
        if (pend == null || pend.id != id || now - pend.started > 60_000) {
            pend = new Pending();
            pend.id = id;
            pend.total = total;
            pend.parts = new byte[total][];
            pend.started = now;
            PENDING.put(player, pend);
        }
        // Same id but a different total is refused without resetting the buffer.
        if (pend.total != total) {
            return null;
        }
        // Only the first arrival of an index counts, so a duplicate replaces the bytes but never
        // advances got.
        if (pend.parts[index] == null) {
            pend.got++;
        }
        pend.parts[index] = part;
        if (pend.got < pend.total) {
            return null;
        }
        // Removed before decoding, so a set that fails to decode is not kept and the next package
        // starts over.
        PENDING.remove(player);
        var out = new java.io.ByteArrayOutputStream();
        for (byte[] chunk : pend.parts) {
            out.writeBytes(chunk);
        }
        if (out.size() > MAX_TOTAL) {
            return null;
        }
        // RuntimeException is caught too, so malformed data yields null instead of throwing.
        try {
            return net.minecraft.nbt.NbtIo.readCompressed(
                    new java.io.ByteArrayInputStream(out.toByteArray()),
                    net.minecraft.nbt.NbtAccounter.create(16L * 1024 * 1024));
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** Drop everything pending for a player. */
    public static void clear(UUID player) {
        PENDING.remove(player);
    }
}
