/*
 * Sends which answer a player picked at a dialog node of an entity. Three ints go out as VarInts
 * in the order entityId, node, answer, and read must consume them in that same order or the values
 * would swap.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A dialog answer the player picked: {@code entityId + node + answer}.
 */
public record DialogActionPayload(int entityId, int node, int answer) implements CustomPacketPayload {

    public static final Type<DialogActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "dialog_action"));

    public static final StreamCodec<FriendlyByteBuf, DialogActionPayload> CODEC = StreamCodec.ofMember(DialogActionPayload::write, DialogActionPayload::read);

    private void write(FriendlyByteBuf buf) {
        // VarInts shrink small non-negative values, so 300 takes two bytes, while any negative int
        // takes five.
        buf.writeVarInt(entityId);
        buf.writeVarInt(node);
        buf.writeVarInt(answer);
    }

    private static DialogActionPayload read(FriendlyByteBuf buf) {
        return new DialogActionPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
