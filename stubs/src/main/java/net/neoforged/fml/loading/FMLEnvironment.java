// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The example host plays client and server in one process. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
