// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Builds a mod's config screen, opened from the mod list (the parent screen). */
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen parent);
}
