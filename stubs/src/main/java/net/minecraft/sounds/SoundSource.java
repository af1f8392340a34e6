// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.sounds;

/** The volume channel a sound plays on. */
public enum SoundSource {
    MASTER, BLOCKS, NEUTRAL, PLAYERS, VOICE
}
