// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override
    public byte getId() { return 4; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeLong(value); }
}
