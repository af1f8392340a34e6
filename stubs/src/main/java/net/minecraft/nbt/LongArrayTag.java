// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongArrayTag extends CollectionTag<LongTag> {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    @Override
    public byte getId() { return 12; }

    @Override
    public byte getElementType() { return 4; }

    @Override
    public int size() { return data.length; }

    @Override
    public LongTag get(int i) { return LongTag.valueOf(data[i]); }

    @Override
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
}
