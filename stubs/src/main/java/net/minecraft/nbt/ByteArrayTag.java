// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }

    @Override
    public byte getId() { return 7; }

    @Override
    public byte getElementType() { return 1; }

    @Override
    public int size() { return data.length; }

    /**
     * Only reads are supported: set, add and remove throw UnsupportedOperationException, unlike
     * the game's tag, which supports them.
     */
    @Override
    public ByteTag get(int i) { return ByteTag.valueOf(data[i]); }

    @Override
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
}
