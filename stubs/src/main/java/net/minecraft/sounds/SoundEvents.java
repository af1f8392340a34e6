// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod plays. */
public final class SoundEvents {
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
    public static final SoundEvent BOOK_PAGE_TURN = of("item.book.page_turn");
    public static final SoundEvent PARROT_AMBIENT = of("entity.parrot.ambient");
    public static final SoundEvent FENCE_GATE_OPEN = of("block.fence_gate.open");
    public static final SoundEvent FENCE_GATE_CLOSE = of("block.fence_gate.close");
    public static final SoundEvent CHAIN_HIT = of("block.chain.hit");
    public static final SoundEvent BELL_BLOCK = of("block.bell.use");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    /**
     * These are direct holders, bound to no registry, whereas the game's are registry references.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(of("ui.button.click"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(of("block.note_block.bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_XYLOPHONE = Holder.direct(of("block.note_block.xylophone"));
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(of("block.note_block.hat"));
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = Holder.direct(of("block.note_block.flute"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(of("block.note_block.chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(of("block.note_block.bit"));

    private SoundEvents() {}

    private static SoundEvent of(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
