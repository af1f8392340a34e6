// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.model.geom.builders;

/** How far a part's cubes grow outwards (the stand-in keeps no cubes). */
public record CubeDeformation(float grow) {
    public static final CubeDeformation NONE = new CubeDeformation(0f);
}
