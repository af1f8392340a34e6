/*
 * Carries a speech bubble for one entity as a network payload. write serializes entityId, text and
 * ticks in that order, read rebuilds the record in the same order, and CODEC pairs the two under
 * the TYPE id.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A talk bubble for an entity: {@code entityId + text + ticks}.
 */
public record BubblePayload(int entityId, String text, int ticks) implements CustomPacketPayload {

    public static final Type<BubblePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "bubble"));

    public static final StreamCodec<FriendlyByteBuf, BubblePayload> CODEC = StreamCodec.ofMember(BubblePayload::write, BubblePayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        // Text over 512 characters fails to encode, and read uses the same limit, so anything that
        // was written can be read back.
        buf.writeUtf(text, 512);
        buf.writeVarInt(ticks);
    }

    private static BubblePayload read(FriendlyByteBuf buf) {
        return new BubblePayload(buf.readVarInt(), buf.readUtf(512), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
