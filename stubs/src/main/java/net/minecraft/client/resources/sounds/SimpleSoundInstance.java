// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to play; the stand-in keeps only which sound it is. */
public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;

    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch,
                               RandomSource random, double x, double y, double z) {
        this.location = event.getLocation();
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, SoundSource.MASTER, volume, pitch, RandomSource.create(), 0, 0, 0);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> event, float pitch, float volume) {
        return forUI(event.value(), pitch, volume);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }
}
