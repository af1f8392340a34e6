// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.codec;

/** An encoder written as a method of the value: value.write(buf). */
@FunctionalInterface
public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buf);
}
