// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The client's copy of a level. With no network in between it reads the server level it mirrors:
 * its blocks, times and entities, plus the client-only entities added to it.
 */
public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);
    private final Level server;

    public ClientLevel(Level server) {
        super(true, server.dimension());
        this.server = server;
    }

    @Override
    protected List<Entity> entityList() {
        List<Entity> all = new ArrayList<>(super.entityList());
        all.addAll(server.getEntitiesOfClass(Entity.class, EVERYWHERE));
        return all;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return server.getBlockEntity(pos);
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getDayTime() {
        return server.getDayTime();
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }
}
