// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** Game types (VarInt, UTF-8 strings, NBT) over a netty buffer. */
public class FriendlyByteBuf {
    /**
     * Wraps a netty ByteBuf instead of extending it as the game's class does, so only the methods
     * below exist here and netty's own reads and writes are not reachable through this type.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }

    public boolean release() { return source.release(); }

    public byte readByte() { return source.readByte(); }

    public FriendlyByteBuf writeByte(int v) {
        source.writeByte(v);
        return this;
    }

    /** 7 bits a byte, low bits first, high bit set while more follow. */
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Only the character count is checked here; the game also rejects a string whose UTF-8
        // form is longer than three bytes per allowed character.
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int n = readVarInt();
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = source.readCharSequence(n, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    @Nullable
    public CompoundTag readNbt() {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(source), NbtAccounter.create(2097152L));
            if (tag != null && !(tag instanceof CompoundTag)) throw new IllegalStateException("Not a compound tag: " + tag);
            return (CompoundTag) tag;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
