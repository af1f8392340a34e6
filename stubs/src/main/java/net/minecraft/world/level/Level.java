// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A level: block states by position (air where none is set), block entities, a list of entities,
 * game and day time, weather. Sounds and particles are accepted and do nothing.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /**
     * One fixed height range, -64 up to 320, serves every dimension, and isLoaded only tests that
     * range; the game takes the range from the dimension type and also checks whether the chunk is
     * loaded.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    @SuppressWarnings("unchecked")
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return ((Registry<T>) BuiltInRegistries.REGISTRY.get(key.location())).asLookup();
    }

    @Nullable
    public MinecraftServer getServer() { return null; }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return raining; }

    // -- blocks -------------------------------------------------------------------------------

    public boolean isLoaded(BlockPos pos) { return pos.getY() >= MIN_Y && pos.getY() < MAX_Y; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * The flags are ignored here, and no neighbour updates, block callbacks or client syncing take
     * place.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (state.isAir()) blocks.remove(at);
        else blocks.put(at, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(at);
            BlockEntity entity = state.getBlock().newBlockEntity(at, state);
            if (entity != null) blockEntities.put(at, entity);
        } else if (blockEntities.containsKey(at)) {
            blockEntities.get(at).setBlockState(state);
        }
        return true;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * The heightmap type is ignored, so every type gives the spot above the highest non-air block;
     * in the game some types skip certain blocks, such as leaves for MOTION_BLOCKING_NO_LEAVES.
     */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            BlockPos at = new BlockPos(pos.getX(), y, pos.getZ());
            if (!getBlockState(at).isAir()) return at.above();
        }
        return new BlockPos(pos.getX(), MIN_Y, pos.getZ());
    }

    /** The first block along the ray whose shape the ray enters (blocks are visited in steps of 0.1). */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        // Points are sampled every 0.1 blocks, so a ray that only grazes a block's corner can pass
        // it by, unlike the game's cell-by-cell walk; fluids are not checked.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.1));
        Set<BlockPos> visited = new LinkedHashSet<>();
        for (int i = 0; i <= steps; i++) visited.add(BlockPos.containing(from.lerp(to, (double) i / steps)));
        for (BlockPos pos : visited) {
            VoxelShape shape = context.getBlockShape(getBlockState(pos), this, pos);
            if (shape.isEmpty()) continue;
            AABB box = shape.bounds().move(pos);
            var hit = box.clip(from, to);
            if (hit.isPresent()) {
                return new BlockHitResult(hit.get(), face(box, hit.get(), from.subtract(to)), pos, box.contains(from));
            }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    private static Direction face(AABB box, Vec3 p, Vec3 back) {
        double e = 1.0E-6;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        if (Math.abs(p.z - box.maxZ) < e) return Direction.SOUTH;
        return Direction.getNearest(back.x, back.y, back.z);
    }

    // -- entities -----------------------------------------------------------------------------

    /** The live entities of this level; a client level may answer another level's list. */
    protected List<Entity> entityList() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entityList()) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entityList())) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** The closest non-spectator player within the distance (any distance when it is negative). */
    @Nullable
    public Player getNearestPlayer(Entity from, double distance) {
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : players()) {
            double d = p.distanceToSqr(from.getX(), from.getY(), from.getZ());
            if (!p.isSpectator() && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /**
     * Does nothing here; the game sends the event to the clients tracking the entity.
     */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // -- sounds and particles: accepted, nothing to play ----------------------------------------

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
                          float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
