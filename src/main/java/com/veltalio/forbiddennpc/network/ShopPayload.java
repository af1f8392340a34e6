/*
 * Carries shop data for one entity as an NBT compound. write sends the entity id as a VarInt and
 * then the compound, read consumes them in that order, and a null compound from readNbt is
 * replaced with an empty one.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Shop data for {@code entityId}, carried as an NBT compound.
 */
public record ShopPayload(int entityId, CompoundTag data) implements CustomPacketPayload {

    /**
     * The channel id is forbiddennpc:shop, and each payload type here uses its own path under the
     * forbiddennpc namespace.
     */
    public static final Type<ShopPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "shop"));

    public static final StreamCodec<FriendlyByteBuf, ShopPayload> CODEC = StreamCodec.ofMember(ShopPayload::write, ShopPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeNbt(data);
    }

    private static ShopPayload read(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        CompoundTag tag = buf.readNbt();
        return new ShopPayload(entityId, tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
