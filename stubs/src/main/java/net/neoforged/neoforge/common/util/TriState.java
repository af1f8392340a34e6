// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.common.util;

public enum TriState { TRUE, DEFAULT, FALSE }
