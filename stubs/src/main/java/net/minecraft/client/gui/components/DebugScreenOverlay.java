// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.gui.components;

/** The F3 screen; the stand-in never shows it. */
public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
