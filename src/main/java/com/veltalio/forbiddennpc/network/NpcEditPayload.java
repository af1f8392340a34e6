/*
 * Carries an edit to one NPC as its entity id plus the edited NBT. write and read handle the id as
 * a VarInt before the compound, and a null compound read off the wire becomes an empty one.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** An NPC edit: the entity id and its edited NBT data. */
public record NpcEditPayload(int entityId, CompoundTag data) implements CustomPacketPayload {

    public static final Type<NpcEditPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "edit"));

    public static final StreamCodec<FriendlyByteBuf, NpcEditPayload> CODEC = StreamCodec.ofMember(NpcEditPayload::write, NpcEditPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeNbt(data);
    }

    private static NpcEditPayload read(FriendlyByteBuf buf) {
        // The id must be read first because it was written first. Reading the NBT before it would
        // misparse the buffer.
        int entityId = buf.readVarInt();
        CompoundTag tag = buf.readNbt();
        return new NpcEditPayload(entityId, tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
