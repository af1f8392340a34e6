/*
 * Turns one wheel notch on an NPC into a scale, lift or facing change, sends it through
 * ClientNpcState as a tag keyed "ScaleBy", "NudgeY" or "Face", and shows the result on the action
 * bar; only facing is also set on the local entity at once.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/** Mouse-wheel nudges for the live NPC: facing, vertical lift and scale. */
public final class WandWheel {
    private WandWheel() {}

    /** One wheel notch on the aimed NPC: alt = scale, else sneak = lift, else face. */
    public static void scroll(NpcEntity npc, int direction, boolean sneak, boolean alt) {
        Minecraft mc = Minecraft.getInstance();
        CompoundTag msg = new CompoundTag();
        MutableComponent text;
        // Alt is checked before sneak, so alt plus sneak scales.
        if (alt) {
            msg.putFloat("ScaleBy", direction * 0.05F);
            text = Component.translatable("msg.forbiddennpc.wheel.scale", direction > 0 ? "+" : "-");
        } else if (sneak) {
            msg.putDouble("NudgeY", direction * 0.5);
            text = Component.translatable("msg.forbiddennpc.wheel.lift",
                String.format(Locale.ROOT, "%+.1f", direction * 0.5));
        } else {
            // Snaps to 15-degree steps: a yaw of 37 plus one notch gives 52 / 15 = 3.47, which
            // rounds to 3, so the new facing is 45.
            float face = (Mth.wrapDegrees(npc.getYRot()) + direction * 15F) / 15F;
            face = Mth.wrapDegrees(Math.round(face) * 15F);
            // Body and head get the same yaw as the entity.
            npc.setYRot(face);
            npc.setYBodyRot(face);
            npc.setYHeadRot(face);
            msg.putFloat("Face", face);
            text = Component.translatable("msg.forbiddennpc.wheel.turn", Math.round(face));
        }
        ClientNpcState.send(npc.getId(), msg);
        if (mc.player != null) mc.player.displayClientMessage(text, true);
    }
}
