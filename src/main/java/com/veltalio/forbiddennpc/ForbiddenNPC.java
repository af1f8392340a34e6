/*
 * Mod entry point: the loader constructs it with the mod event bus and container, and the
 * constructor wires everything in one pass. It registers the server and client config specs, the
 * deferred registers, and mod-bus listeners for attributes and networking. It then attaches
 * game-bus listeners for commands, logout clean-up, stall protection, quest tracking, file sync,
 * and per-tick scene and file work. Only static methods are referenced, so the handlers share no
 * state with this instance.
 */
package com.veltalio.forbiddennpc;

import com.veltalio.forbiddennpc.client.ConfigScreens;
import com.veltalio.forbiddennpc.command.NpcCommands;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.network.NpcNetwork;
import com.veltalio.forbiddennpc.quest.QuestTracker;
import com.veltalio.forbiddennpc.registry.ModEntities;
import com.veltalio.forbiddennpc.registry.ModItems;
import com.veltalio.forbiddennpc.registry.ModMenus;
import com.veltalio.forbiddennpc.scene.SceneServer;
import com.veltalio.forbiddennpc.server.EditChunks;
import com.veltalio.forbiddennpc.server.EditLocks;
import com.veltalio.forbiddennpc.server.NpcFiles;
import com.veltalio.forbiddennpc.server.StallGuard;
import com.veltalio.forbiddennpc.sync.FileSync;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

@Mod(ForbiddenNPC.MODID)
public final class ForbiddenNPC {

    public static final String MODID = "forbiddennpc";

    public static final String VERSION = "5.0.0";

    public static final Logger LOGGER = LogUtils.getLogger();

    public ForbiddenNPC(IEventBus modEventBus, ModContainer modContainer) {
        // Server-side settings: permission levels and who may edit.
        modContainer.registerConfig(ModConfig.Type.SERVER, FnpcConfig.SPEC);
        /* Per-machine options (detail range, camera, animations, UI). The config screens are
         * only registered on the client. */
        modContainer.registerConfig(ModConfig.Type.CLIENT, FnpcClientConfig.SPEC);
        // ConfigScreens is touched only on a client distribution, so a dedicated server never
        // loads that client-side class.
        if (FMLEnvironment.dist.isClient()) {
            ConfigScreens.register(modContainer);
        }
        // Deferred registers are attached to the mod event bus in the constructor, so their
        // entries are created during the loader's registration phase.
        ModEntities.ENTITIES.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModItems.TABS.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        // Attribute and network registration are mod-bus events, unlike the gameplay events below,
        // which go on NeoForge.EVENT_BUS.
        modEventBus.addListener(ModEntities::onAttributes);
        modEventBus.addListener(NpcNetwork::register);

        // The listeners are method references, so each one's event type is taken from its method's
        // parameter.
        NeoForge.EVENT_BUS.addListener(ForbiddenNPC::onCommands);
        NeoForge.EVENT_BUS.addListener(ForbiddenNPC::onLogout);
        // Shop protection
        NeoForge.EVENT_BUS.addListener(StallGuard::onBreak);
        NeoForge.EVENT_BUS.addListener(StallGuard::onLeftClick);
        NeoForge.EVENT_BUS.addListener(StallGuard::onRightClick);
        NeoForge.EVENT_BUS.addListener(StallGuard::onAttack);
        NeoForge.EVENT_BUS.addListener(StallGuard::onInteract);
        NeoForge.EVENT_BUS.addListener(StallGuard::onInteractAt);
        NeoForge.EVENT_BUS.addListener(StallGuard::onInvulnerable);
        NeoForge.EVENT_BUS.addListener(StallGuard::onExplode);
        // Quest tracking
        NeoForge.EVENT_BUS.addListener(QuestTracker::onDeath);
        NeoForge.EVENT_BUS.addListener(QuestTracker::onClone);
        NeoForge.EVENT_BUS.addListener(QuestTracker::onLogin);
        // File sync for joining players
        NeoForge.EVENT_BUS.addListener(FileSync::onLogin);
        // Scene playback on the server
        NeoForge.EVENT_BUS.addListener(SceneServer::onTick);
        NeoForge.EVENT_BUS.addListener(NpcFiles::onTick);
    }

    private static void onCommands(RegisterCommandsEvent event) {
        // Runs whenever the server builds its command tree, so the commands are added to the
        // dispatcher supplied with each event.
        NpcCommands.register(event.getDispatcher());
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The per-player clean-up runs at logout, so selection, lock and chunk state keyed to this
        // player does not outlive the session.
        NpcSelection.clear(event.getEntity());
        // Release any edit locks held by the leaving player
        EditLocks.release(event.getEntity().getUUID());
        EditChunks.clear(event.getEntity().getUUID());
    }
}
