// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }

    public int getAsInt() { return getAsNumber().intValue(); }

    public short getAsShort() { return getAsNumber().shortValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    public float getAsFloat() { return getAsNumber().floatValue(); }

    @Override
    public NumericTag copy() { return this; }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
