// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.renderer.texture;

/** A texture; there is no GL, so its id is a plain counter. */
public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    private final int id = nextId++;

    public int getId() {
        return id;
    }

    @Override
    public void close() {
    }
}
