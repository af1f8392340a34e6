package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;

/**
 * A client-side {@link RemotePlayer} stand-in for an NPC. It overrides {@link #getSkin()} so
 * player rendering draws the NPC's skin and arm width, and forwards the NPC's display name.
 */
public class NpcPuppet extends RemotePlayer {

    private final NpcEntity npc;

    public NpcPuppet(ClientLevel level, NpcEntity npc) {
        // A stable fake profile derived from the NPC's UUID.
        super(level, new GameProfile(
            UUID.nameUUIDFromBytes(("fnpc:" + npc.getUUID()).getBytes(StandardCharsets.UTF_8)), "npc"));
        this.npc = npc;
        // Force every customisation layer (cape, jacket, sleeves, pants, hat) on so
        // the whole skin shows.
        this.getEntityData().set(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0x7F);
    }

    /** The NPC's skin texture and arm width. */
    @Override
    public PlayerSkin getSkin() {
        // The nulls are the texture URL, cape and elytra textures. Slim or wide follows the NPC.
        return new PlayerSkin(NpcSkins.skinFor(npc), null, null, null,
            npc.isSlim() ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }

    /** Forwards the NPC's display name. */
    @Override
    public Component getDisplayName() {
        return npc.getDisplayName();
    }

    // The puppet is never in spectator or creative mode.
    @Override
    public boolean isSpectator() {
        // Forced false so the puppet never takes the spectator or creative code paths.
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }
}
