// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what a screen reader would say. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

}
