// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps each payload's codec and its handler per direction, for PacketDistributor. */
public class PayloadRegistrar {
    public record Entry<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new HashMap<>(), TO_CLIENT = new HashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id(), new Entry<>(version, codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Entry<>(version, codec, handler));
        return this;
    }

    /** The entry of a payload type for that direction; fails for a payload never registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Entry<T> find(CustomPacketPayload.Type<T> type, boolean toServer) {
        Entry<?> e = (toServer ? TO_SERVER : TO_CLIENT).get(type.id());
        if (e == null) throw new IllegalStateException("unregistered payload " + type.id() + (toServer ? " to server" : " to client"));
        return (Entry<T>) e;
    }
}
