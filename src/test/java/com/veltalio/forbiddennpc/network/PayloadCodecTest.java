/*
 * Encodes network payloads with their stream codecs into an unpooled buffer and decodes them back.
 * Each test asserts that the decoded value equals the value sent, and that decoding consumed every
 * byte that encoding wrote. A field written but not read, or read in a different order, fails one
 * of these checks.
 */
package com.veltalio.forbiddennpc.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "decode must read exactly what encode wrote");
        return back;
    }

    @Test
    void toolPayloadCarriesItsTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Op", "pose");
        tag.putInt("Id", 42);
        assertEquals(tag, roundTrip(ToolPayload.CODEC, new ToolPayload(tag)).data());
    }

    /** Several fields: a VarInt, an NBT tag and the open flag as one byte; a wrong read order breaks it. */
    @Test
    void npcDataPayloadKeepsTagAndOpen() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", "Bob");
        // 123456 needs three VarInt bytes, so a codec that wrote the id at a fixed width would
        // leave bytes unread or read too many.
        NpcDataPayload sent = new NpcDataPayload(123456, tag, NpcDataPayload.OPEN_POSE);
        assertEquals(sent, roundTrip(NpcDataPayload.CODEC, sent));
    }
}
