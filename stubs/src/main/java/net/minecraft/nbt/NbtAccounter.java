// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

/** Caps how many bytes a read may take, so a bad file fails instead of filling the memory. */
public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: "
                + usage + " bytes where max allowed: " + quota);
    }
}
