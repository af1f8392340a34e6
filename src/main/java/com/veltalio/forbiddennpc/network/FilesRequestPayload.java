/*
 * Carries a request for file data as a single NBT compound of parameters. The codec writes the
 * compound and reads it back, and it replaces a null read result with an empty compound, so a
 * request with no parameters still arrives as a usable tag.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A request for file data, carrying an NBT map of request parameters.
 */
public record FilesRequestPayload(CompoundTag data) implements CustomPacketPayload {

    public static final Type<FilesRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "files_request"));

    public static final StreamCodec<FriendlyByteBuf, FilesRequestPayload> CODEC = StreamCodec.ofMember(FilesRequestPayload::write, FilesRequestPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeNbt(data);
    }

    private static FilesRequestPayload read(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // Without this fallback, a null tag would reach handlers as data.
        return new FilesRequestPayload(tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
