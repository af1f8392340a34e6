/*
 * Reports a player action aimed at an entity, with the action's parameters in an NBT compound. The
 * id goes out as a VarInt before the compound, read takes them in the same order, and a null
 * compound read off the wire becomes empty.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A player action on {@code entityId}, with its parameters as NBT. */
public record PlayerActionPayload(int entityId, CompoundTag data) implements CustomPacketPayload {

    public static final Type<PlayerActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "player_action"));

    public static final StreamCodec<FriendlyByteBuf, PlayerActionPayload> CODEC = StreamCodec.ofMember(PlayerActionPayload::write, PlayerActionPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeNbt(data);
    }

    private static PlayerActionPayload read(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        CompoundTag tag = buf.readNbt();
        // Replacing null here lets handlers call methods on data without a null check.
        return new PlayerActionPayload(entityId, tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
