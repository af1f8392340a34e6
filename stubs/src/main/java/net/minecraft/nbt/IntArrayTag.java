// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntArrayTag extends CollectionTag<IntTag> {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }

    @Override
    public byte getId() { return 11; }

    @Override
    public byte getElementType() { return 3; }

    @Override
    public int size() { return data.length; }

    @Override
    public IntTag get(int i) { return IntTag.valueOf(data[i]); }

    @Override
    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }
}
