/*
 * Wraps file data in one NBT compound for the network. write sends the tag as it is, and read
 * turns a null result from readNbt into an empty compound, so the decoded record never holds null.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** File data as an NBT compound; a missing tag reads as empty. */
public record FilesPayload(CompoundTag data) implements CustomPacketPayload {

    /**
     * The channel id is forbiddennpc:files, which differs from the files_request id.
     */
    public static final Type<FilesPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "files"));

    public static final StreamCodec<FriendlyByteBuf, FilesPayload> CODEC = StreamCodec.ofMember(FilesPayload::write, FilesPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeNbt(data);
    }

    private static FilesPayload read(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        return new FilesPayload(tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
