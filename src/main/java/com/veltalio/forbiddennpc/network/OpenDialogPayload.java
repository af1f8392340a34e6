/*
 * Asks the receiver to open a dialog for an entity, sending the entity id as a VarInt followed by
 * the dialog compound. read mirrors that order and swaps a null compound for an empty one, so the
 * record always holds a tag.
 */
package com.veltalio.forbiddennpc.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Open a dialog on {@code entityId} with the given {@code dialog} compound.
 */
public record OpenDialogPayload(int entityId, CompoundTag dialog) implements CustomPacketPayload {

    /**
     * Its id, forbiddennpc:open_dialog, differs from dialog_action, which carries a picked answer.
     */
    public static final Type<OpenDialogPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "open_dialog"));

    public static final StreamCodec<FriendlyByteBuf, OpenDialogPayload> CODEC = StreamCodec.ofMember(OpenDialogPayload::write, OpenDialogPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeNbt(dialog);
    }

    private static OpenDialogPayload read(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        CompoundTag tag = buf.readNbt();
        return new OpenDialogPayload(entityId, tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
