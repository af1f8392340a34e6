/*
 * Protects blocks and item frames that an NPC lists as its shop stands. index records each stand
 * position per dimension against the NPC's runtime entity id, and owner answers lookups from the
 * event handlers, checking each hit against the live NPC and dropping stale entries. Block breaks,
 * clicks, attacks, frame interactions, damage and explosions are cancelled or filtered unless the
 * player is in creative and may edit that NPC. A main-hand right click by anyone else opens the
 * NPC's trades instead.
 */
package com.veltalio.forbiddennpc.server;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.NpcNetwork;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

/**
 * Stall stands: blocks and item frames owned by an NPC are protected from everyone but a
 * creative player allowed to edit that NPC.
 */
public final class StallGuard {

    private StallGuard() {}

    /** world -> stand block pos -> owning NPC id. */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            java.util.Map<Long, Integer>> INDEX = new java.util.HashMap<>();

    /**
     * Drops every position this NPC id held in its dimension, then re-adds its current stands, so
     * moved or removed stands disappear. If two NPCs list one position, the one indexed last owns
     * it.
     */
    public static void index(NpcEntity npc) {
        var byPos = INDEX.computeIfAbsent(npc.level().dimension(), d -> new java.util.HashMap<>());
        byPos.values().removeIf(id -> id == npc.getId());
        for (var s : npc.getTrades().stands) {
            if (s.block != null) {
                byPos.put(s.block.asLong(), npc.getId());
            }
        }
    }

    @Nullable
    public static NpcEntity owner(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        var byPos = INDEX.get(level.dimension());
        if (byPos == null) {
            return null;
        }
        Integer id = byPos.get(pos.asLong());
        if (id == null) {
            return null;
        }
        // Trusts the map only if the id still resolves to a live NpcEntity that lists this exact
        // position. Otherwise the entry is removed, so the index corrects itself lazily.
        if (level.getEntity(id) instanceof NpcEntity n && !n.isRemoved()) {
            for (var s : n.getTrades().stands) {
                if (pos.equals(s.block)) {
                    return n;
                }
            }
            byPos.remove(pos.asLong());
            return null;
        }
        byPos.remove(pos.asLong());
        return null;
    }

    private static boolean editor(net.minecraft.world.entity.player.Player player, NpcEntity npc) {
        // Requires a server-side player in creative mode who also passes the NPC edit permission
        // check.
        return player instanceof ServerPlayer sp && sp.isCreative() && NpcNetwork.canEdit(sp, npc);
    }

    private static void openOn(net.minecraft.world.entity.player.Player player, NpcEntity npc, net.minecraft.core.BlockPos pos) {
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        // Distance squared against 144, which is 12 blocks. The true flag shows the message in the
        // action bar.
        if (sp.distanceToSqr(npc) > 12 * 12) {
            sp.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.go_closer",
                    npc.getDisplayName()), true);
            return;
        }
        // Stays -1 when no stand matches. If several stands share the position, the last one's
        // entry wins.
        int st = -1;
        for (var s : npc.getTrades().stands) {
            if (pos.equals(s.block)) {
                st = s.entry;
            }
        }
        npc.openTrades(sp, st);
    }

    public static void onBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        // The event supplies a LevelAccessor, so the cast both narrows the type and skips
        // non-Level accessors.
        if (!(event.getLevel() instanceof net.minecraft.world.level.Level level) || level.isClientSide) {
            return;
        }
        var npc = owner(level, event.getPos());
        if (npc != null && !editor(event.getPlayer(), npc)) {
            event.setCanceled(true);
        }
    }

    public static void onLeftClick(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide) {
            return;
        }
        var npc = owner(event.getLevel(), event.getPos());
        if (npc != null && !editor(event.getEntity(), npc)) {
            event.setCanceled(true);
        }
    }

    public static void onRightClick(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide) {
            return;
        }
        var npc = owner(event.getLevel(), event.getPos());
        if (npc != null && !editor(event.getEntity(), npc)) {
            event.setCanceled(true);
            // The event fires once per hand, so the shop opens only for the main hand and never
            // twice.
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                openOn(event.getEntity(), npc, event.getPos());
            }
        }
    }

    @Nullable
    private static NpcEntity frameOwner(net.minecraft.world.entity.Entity entity) {
        // Looks up the frame by the block position it occupies, so frames share the same index as
        // blocks.
        return entity instanceof net.minecraft.world.entity.decoration.ItemFrame frame
                ? owner(frame.level(), frame.getPos()) : null;
    }

    public static void onAttack(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide) {
            return;
        }
        var npc = frameOwner(event.getTarget());
        if (npc != null && !editor(event.getEntity(), npc)) {
            event.setCanceled(true);
        }
    }

    public static void onInteract(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide) {
            return;
        }
        var npc = frameOwner(event.getTarget());
        if (npc != null && !editor(event.getEntity(), npc)) {
            event.setCanceled(true);
            if (event.getHand() == InteractionHand.MAIN_HAND
                    && event.getTarget() instanceof net.minecraft.world.entity.decoration.ItemFrame frame) {
                openOn(event.getEntity(), npc, frame.getPos());
            }
        }
    }

    public static void onInteractAt(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getLevel().isClientSide) {
            return;
        }
        var npc = frameOwner(event.getTarget());
        if (npc != null && !editor(event.getEntity(), npc)) {
            event.setCanceled(true);
        }
    }

    public static void onInvulnerable(net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent event) {
        // Only item frames are considered; other entities keep their normal vulnerability.
        if (event.getEntity().level().isClientSide || !(event.getEntity() instanceof net.minecraft.world.entity.decoration.ItemFrame)) {
            return;
        }
        var npc = frameOwner(event.getEntity());
        if (npc == null) {
            return;
        }
        // Damage caused by an allowed editor goes through. Damage with no causing entity, or from
        // anyone else, is blocked.
        if (event.getSource().getEntity() instanceof net.minecraft.world.entity.player.Player player && editor(player, npc)) {
            return;
        }
        event.setInvulnerable(true);
    }

    /** Explosions spare stall frames and their blocks. */
    public static void onExplode(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event) {
        if (event.getLevel().isClientSide) {
            return;
        }
        // Protected blocks and frames are removed from the explosion's lists, so the blast skips
        // them, whoever set it off.
        event.getAffectedBlocks().removeIf(pos -> owner(event.getLevel(), pos) != null);
        event.getAffectedEntities().removeIf(e -> frameOwner(e) != null);
    }
}
