// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;

/** A list tag or a typed array tag, seen as a list of tags. */
public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract byte getElementType();

    @Override
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && super.equals(o); }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
