/*
 * Sends an info reply tagged by a short kind string, with its contents in NBT. write puts kind
 * before the compound and read takes them in the same order, so the two methods must change
 * together.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Info replies — {@code kind} names the reply ({@link #LIST} or {@link #PRESET})
 * and {@code data} carries its contents.
 */
public record InfoPayload(String kind, CompoundTag data) implements CustomPacketPayload {

    /**
     * Both kind constants fit well within the 32-character limit on kind. Longer kinds fail to
     * encode and are not cut short.
     */
    public static final String LIST = "list";
    public static final String PRESET = "preset";

    public static final Type<InfoPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "info"));

    public static final StreamCodec<FriendlyByteBuf, InfoPayload> CODEC = StreamCodec.ofMember(InfoPayload::write, InfoPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(kind, 32);
        buf.writeNbt(data);
    }

    private static InfoPayload read(FriendlyByteBuf buf) {
        String kind = buf.readUtf(32);
        CompoundTag tag = buf.readNbt();
        // A missing tag becomes an empty compound, so data is never null.
        return new InfoPayload(kind, tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
