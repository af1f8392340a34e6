/*
 * Helpers that let errand editors set an NpcErrand's place to the local player's position or its
 * face to the block under the crosshair, and turn both fields into display text, reading the
 * client's player and level through the Minecraft instance.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.entity.NpcErrand;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** The shared place / face-block controls of errands. */
final class ErrandUi {
    private ErrandUi() {}

    /** Drop a place right here. */
    static void placeHere(NpcErrand er) {
        er.place = Minecraft.getInstance().player.position();
    }

    /** Target the block under the crosshair. False when no block is in reach. */
    static boolean faceTarget(NpcErrand er) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Ray-casts up to 8 blocks from the player's eye, ignoring fluids; with no player the hit
        // stays null, the instanceof test fails and face is left as it was.
        HitResult hit = p == null ? null : p.pick(8.0, 1.0f, false);
        // The type check is needed because a miss also comes back as a BlockHitResult, with type
        // MISS.
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            er.face = bhr.getBlockPos();
            return true;
        }
        return false;
    }

    static Component placeText(NpcErrand er) {
        if (er.place == null)
            return Component.translatable("gui.forbiddennpc.errand.place_none");
        // Coordinates are floored to block positions, so x = -3.2 shows as -4, where a plain cast
        // would give -3.
        return Component.translatable("gui.forbiddennpc.errand.place_at",
                (int) Math.floor(er.place.x), (int) Math.floor(er.place.y), (int) Math.floor(er.place.z));
    }

    static Component faceText(NpcErrand er) {
        if (er.face == null)
            return Component.translatable("gui.forbiddennpc.errand.face_none");
        ClientLevel lvl = Minecraft.getInstance().level;
        // With no loaded level the block name is empty, and only the surrounding text shows.
        MutableComponent block = lvl == null
                ? Component.empty() : lvl.getBlockState(er.face).getBlock().getName();
        return Component.translatable("gui.forbiddennpc.errand.face_at", block);
    }
}
