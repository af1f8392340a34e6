/*
 * Sends an NPC's NBT data along with a code telling the receiver which screen to open, if any. The
 * codec writes entityId as a VarInt, then the compound, then open as one byte, and it reads them
 * back in that order.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** An NPC's NBT data plus which screen to open. */
public record NpcDataPayload(int entityId, CompoundTag data, int open) implements CustomPacketPayload {

    // Values for open, sent as a single byte.
    public static final int OPEN_NONE = 0;
    public static final int OPEN_NPC = 1;
    public static final int OPEN_POSE = 2;

    public static final Type<NpcDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "data"));

    public static final StreamCodec<FriendlyByteBuf, NpcDataPayload> CODEC = StreamCodec.ofMember(NpcDataPayload::write, NpcDataPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeNbt(data);
        // Only the low eight bits are written, and readByte sign-extends them. Values from 0 to
        // 127 survive, but 200 would come back as -56.
        buf.writeByte(open);
    }

    private static NpcDataPayload read(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        CompoundTag tag = buf.readNbt();
        byte open = buf.readByte();
        return new NpcDataPayload(entityId, tag == null ? new CompoundTag() : tag, open);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
