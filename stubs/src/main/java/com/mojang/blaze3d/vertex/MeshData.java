// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.vertex;

/** Built vertices; the stand-in keeps none. */
public class MeshData implements AutoCloseable {
    @Override
    public void close() {
    }
}
