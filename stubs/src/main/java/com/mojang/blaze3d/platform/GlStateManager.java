// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.platform;

/** No GL context: binding does nothing and texture parameters read as 0. */
public class GlStateManager {
    public static void _bindTexture(int id) {
    }

    public static int _getTexLevelParameter(int target, int level, int pname) {
        return 0;
    }
}
