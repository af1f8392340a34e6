/*
 * Wraps tool data in a single NBT compound for the network, with no entity id. write sends the
 * compound, and read returns an empty compound in place of a null one, so data is never null after
 * decoding.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Tool data, carried as an NBT map.
 */
public record ToolPayload(CompoundTag data) implements CustomPacketPayload {

    public static final Type<ToolPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "tool"));

    /**
     * CODEC joins the instance method write with the static method read, so the two must stay
     * symmetric.
     */
    public static final StreamCodec<FriendlyByteBuf, ToolPayload> CODEC = StreamCodec.ofMember(ToolPayload::write, ToolPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeNbt(data);
    }

    private static ToolPayload read(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        return new ToolPayload(tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
