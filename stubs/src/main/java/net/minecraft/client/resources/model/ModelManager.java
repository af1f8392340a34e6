// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.resources.model;

/** The baked block and item models; the stand-in has none. */
public class ModelManager {
}
