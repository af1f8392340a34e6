// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.nbt;

/** Indented SNBT with sorted keys, for files a person reads. */
public class SnbtPrinterTagVisitor {
    public String visit(Tag tag) {
        return SnbtWriter.pretty(tag);
    }
}
