// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Sounds are accepted and not played: there is no audio. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }

    public void stop(SoundInstance sound) {
    }
}
