// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Loopback: the payload is written with its codec, read back, and handed to the other side's handler.
 * The client side is the one local client (Minecraft.getInstance()), which plays the server player of
 * the same UUID.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player local = Minecraft.getInstance().player;
        if (server == null || local == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(local.getUUID());
        if (sender != null) deliver(payload, true, sender, sender.registryAccess());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Player local = Minecraft.getInstance().player;
        // Players with no client in this process receive nothing.
        if (local != null && local.getUUID().equals(player.getUUID())) deliver(payload, false, local, player.registryAccess());
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        MinecraftServer server = entity.getServer();
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (p != entity && p.level() == entity.level()) sendToPlayer(p, payload);
    }

    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toServer, Player receiver,
            RegistryAccess access) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PayloadRegistrar.Entry<T> entry = PayloadRegistrar.find(type, toServer);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        @SuppressWarnings("unchecked")
        T sent = (T) payload;
        entry.codec().encode(buf, sent);
        T received = entry.codec().decode(buf);
        entry.handler().handle(received, () -> receiver);
    }
}
