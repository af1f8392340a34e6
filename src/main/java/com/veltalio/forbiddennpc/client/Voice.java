/*
 * Plays short note-block blips for NPC dialog. tick() receives the plain text and how many
 * characters the typewriter shows, and plays one UI sound when the newly revealed span holds a
 * letter or digit at an even index. The static last field records how far the text has been
 * voiced; reset() returns it to zero, and a shrinking visible count rewinds it. play() and
 * playAt() map the voice style to a sound, jitter the pitch, and differ in volume and in whether
 * the sound has a world position.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.dialog.NpcDialog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;

/** Voice blips: short tones with varied pitch. Plays only for the newly revealed
 *  tail as the typewriter advances. */
public final class Voice {
	private static final RandomSource RANDOM = RandomSource.create();
	/**
	 * Index in the plain text up to which characters have already been checked for blips.
	 */
	private static int last;

	private Voice() {
	}

	private static SoundEvent sound(NpcDialog.Voice v) {
		return switch (v) {
			case BLIP -> SoundEvents.NOTE_BLOCK_BIT.value();
			case SOFT -> SoundEvents.NOTE_BLOCK_FLUTE.value();
			case BELL -> SoundEvents.NOTE_BLOCK_CHIME.value();
			case WOOD -> SoundEvents.NOTE_BLOCK_XYLOPHONE.value();
			case BASS -> SoundEvents.NOTE_BLOCK_BASS.value();
			case CLICK -> SoundEvents.NOTE_BLOCK_HAT.value();
			case CHIRP -> SoundEvents.PARROT_AMBIENT;
			// Any voice not listed above, NONE included, maps to null, and both play methods then
			// return silently.
			default -> null;
		};
	}

	public static void reset() {
		last = 0;
	}

	/** Advances with the visible char budget and blips for newly shown text. */
	public static void tick(NpcDialog.Voice voice, float pitch, String plain, int visible) {
		if (voice == null || voice == NpcDialog.Voice.NONE) {
			return;
		}
		// Clamping to the text length keeps the scan loop from indexing past the end.
		int n = Math.min(visible, plain.length());
		if (n <= last) {
			// When the visible count falls below last, last rewinds so the characters shown again
			// are voiced when the count grows.
			if (n < last) {
				last = n;
			}
			return;
		}
		boolean talks = false;
		// For example, with last 3 and n 7, indices 3 to 6 are scanned and only 4 and 6 can
		// qualify. A call plays at most one blip, however many characters appeared.
		for (int i = last; i < n; i++) {
			// only letters or digits at even positions trigger a blip
			if (Character.isLetterOrDigit(plain.charAt(i)) && i % 2 == 0) {
				talks = true;
			}
		}
		last = n;
		if (talks) {
			play(voice, pitch);
		}
	}

	/** Positional variant for in-world speakers. */
	public static void playAt(NpcDialog.Voice voice, float pitch, double x, double y, double z) {
		SoundEvent se = sound(voice);
		if (se == null) {
			return;
		}
		// Scales pitch by a random factor in [0.92, 1.08), so a pitch of 1.0 lands anywhere from
		// 0.92 up to just under 1.08.
		float jitter = pitch * (0.92f + RANDOM.nextFloat() * 0.16f);
		// World sounds use 0.25, 0.7 or 0.5, louder than the 0.15, 0.5 or 0.3 that play() uses for
		// the same voices.
		float volume = voice == NpcDialog.Voice.CHIRP ? 0.25f : (voice == NpcDialog.Voice.BASS ? 0.7f : 0.5f);
		Minecraft.getInstance().getSoundManager()
				.play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
						se, net.minecraft.sounds.SoundSource.NEUTRAL, volume, jitter, RANDOM, x, y, z));
	}

	public static void play(NpcDialog.Voice voice, float pitch) {
		SoundEvent se = sound(voice);
		if (se == null) {
			return;
		}
		float jitter = pitch * (0.92f + RANDOM.nextFloat() * 0.16f);
		float volume = voice == NpcDialog.Voice.CHIRP ? 0.15f : (voice == NpcDialog.Voice.BASS ? 0.5f : 0.3f);
		Minecraft.getInstance().getSoundManager()
				.play(SimpleSoundInstance.forUI(se, jitter, volume));
	}
}
