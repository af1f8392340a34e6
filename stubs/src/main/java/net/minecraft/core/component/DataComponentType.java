// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

/** A kind of item data, with how it is written to and read from a saved stack. */
public final class DataComponentType<T> {
    private final String id;
    private final Function<T, Tag> write;
    private final Function<Tag, T> read;

    public DataComponentType(String id, Function<T, Tag> write, Function<Tag, T> read) {
        this.id = id;
        this.write = write;
        this.read = read;
    }

    public String id() { return id; }

    @SuppressWarnings("unchecked")
    public Tag write(Object value) { return write.apply((T) value); }

    public T read(Tag tag) { return read.apply(tag); }

    @Override
    public String toString() { return id; }
}
