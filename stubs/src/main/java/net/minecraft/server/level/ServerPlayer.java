// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** Loopback of the open-screen packet: the host's client side builds its menu and screen from it. */
    public interface MenuOpenListener {
        void opened(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData);
    }

    public static MenuOpenListener menuOpenListener = (player, menu, title, data) -> {};
    /** Loopback of the player position and abilities packets: the host's client player takes the server's word. */
    public static Consumer<ServerPlayer> teleportListener = player -> {}, abilitiesListener = player -> {};

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final ClientInformation clientInformation;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.clientInformation = info;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public ClientInformation clientInformation() { return clientInformation; }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        getAbilities().instabuild = type == GameType.CREATIVE;
        getAbilities().invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().mayfly = getAbilities().invulnerable;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        abilitiesListener.accept(this);
        return true;
    }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    /** Moves the player (with its eyes) to the spot and tells its client; only one level is kept here, so the level stays. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        moveTo(x, y, z, yaw, pitch);
        setYHeadRot(yaw);
        teleportListener.accept(this);
    }

    @Override
    public void teleportTo(double x, double y, double z) { teleportTo(serverLevel(), x, y, z, getYRot(), getXRot()); }

    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraData.accept(buf);
        menuOpenListener.opened(this, menu, provider.getDisplayName(), buf);
        return OptionalInt.of(containerCounter);
    }

    /** The client closed its screen: the open menu hears it, then the player is back to its inventory. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** The open trade screen's offers; the client reads them from its own merchant. */
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {}
}
