// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;

/**
 * Minimal entity that keeps position, last-tick position and rotation for partial-tick
 * interpolation, flags, tags and a lazily made NeoForge data tag. Every setPos rebuilds the
 * bounding box from the current dimensions, and setPose refreshes those dimensions first. Saving
 * writes only a subset of the real fields.
 */
public abstract class Entity implements SyncedDataHolder, CommandSource, ScoreHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private final Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private EntityDimensions dimensions;
    private AABB bb;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private boolean customNameVisible, invulnerable, noGravity, invisible, shiftKeyDown, sprinting, glowing;
    protected boolean wasTouchingWater;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }

    @Nullable
    public MinecraftServer getServer() { return level instanceof ServerLevel sl ? sl.getServer() : null; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public void tick() { baseTick(); }

    /**
     * Only copies the current position and rotation into the previous-tick fields and counts the
     * tick. Minecraft's baseTick also handles fire, fluids and portals, and the real server
     * increments tickCount in the level's tick loop rather than here.
     */
    public void baseTick() {
        xo = x; yo = y; zo = z;
        xOld = x; yOld = y; zOld = z;
        yRotO = yRot; xRotO = xRot;
        tickCount++;
    }

    // position and rotation
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getPosition(float partial) { return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial, zo + (z - zo) * partial); }
    public double getRandomX(double spread) { return x + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * spread; }
    public double getRandomZ(double spread) { return z + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * spread; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yaw); setXRot(pitch);
        yRotO = yaw; xRotO = pitch;
    }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public float getViewYRot(float partial) { return yRotO + (yRot - yRotO) * partial; }
    public float getViewXRot(float partial) { return xRotO + (xRot - xRotO) * partial; }

    public Vec3 getViewVector(float partial) { return Vec3.directionFromRotation(getViewXRot(partial), getViewYRot(partial)); }
    /** The block the entity looks at within the distance (a miss past it). */
    public HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 eye = getEyePosition(partial);
        Vec3 end = eye.add(getViewVector(partial).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void push(double dx, double dy, double dz) { deltaMovement = deltaMovement.add(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    /**
     * Always false in this stub, since it has no vehicle; the real check reports whether the
     * entity rides a vehicle.
     */
    public boolean isPassenger() { return false; }
    public boolean isPushedByFluid() { return true; }

    // size
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public AABB getBoundingBox() { return bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public Vec3 getEyePosition(float partial) {
        return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial + getEyeHeight(), zo + (z - zo) * partial);
    }

    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        setPos(x, y, z);
    }

    public boolean hasPose(Pose p) { return pose == p; }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    // distances
    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // flags
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public void setGlowingTag(boolean b) { glowing = b; }
    public boolean isSpectator() { return false; }
    /**
     * Does nothing here; the real method puts out a burning entity.
     */
    public void clearFire() {}

    // names and tags
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    @Nullable
    public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public boolean shouldShowName() { return customNameVisible && customName != null; }
    public Set<String> getTags() { return tags; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // life
    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    /**
     * Only records the reason here; the real remove also detaches passengers and the vehicle and
     * tells the level that the entity left.
     */
    public void remove(RemovalReason reason) { removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean hurt(DamageSource source, float amount) { return false; }

    /** Invulnerable entities still take damage from creative players; listeners have the last word. */
    public boolean isInvulnerableTo(DamageSource source) {
        // The real check also covers removed entities, damage types that bypass invulnerability,
        // and fire damage on fire-immune entities; this stub tests only the flag and a creative
        // attacker before posting the event.
        boolean base = invulnerable && !(source.getEntity() instanceof Player p && p.getAbilities().instabuild);
        return NeoForge.EVENT_BUS.post(new EntityInvulnerabilityCheckEvent(this, source, base)).isInvulnerable();
    }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    protected void playStepSound(BlockPos pos, BlockState state) {}
    /**
     * Plays nothing in this stub, unlike the real method.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    @Override
    public String getScoreboardName() { return uuid.toString(); }

    @Override
    public void sendSystemMessage(Component message) {}

    protected int getPermissionLevel() { return 0; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(xRot, yRot), level instanceof ServerLevel sl ? sl : null,
                getPermissionLevel(), getName().getString(), getDisplayName(), getServer(), this);
    }

    // saving
    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    /**
     * Minecraft's Entity also writes fields such as Motion, FallDistance, Fire, Air and OnGround;
     * neither this method nor load below handles them.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", newDoubleList(x, y, z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot)); rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (invulnerable) tag.putBoolean("Invulnerable", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (pos.size() == 3) moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), rot.getFloat(0), rot.getFloat(1));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.Serializer.fromJson(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        invulnerable = tag.getBoolean("Invulnerable");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        persistentData = tag.contains("NeoForgeData") ? tag.getCompound("NeoForgeData").copy() : null;
        readAdditionalSaveData(tag);
    }
}
