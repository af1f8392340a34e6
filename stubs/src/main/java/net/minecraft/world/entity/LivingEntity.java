// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Living entity with health, equipment and attributes seeded from the type's default supplier.
 * tick counts down the hurt, swing and death timers, then runs aiStep until death.
 */
public abstract class LivingEntity extends Entity {
    public float yHeadRot, yHeadRotO, yBodyRot, yBodyRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime, deathTime, swingTime;
    public float attackAnim, oAttackAnim;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    @Nullable private LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier != null) supplier.values().forEach((a, v) -> attributes.put(a, new AttributeInstance(v)));
        health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void baseTick() {
        super.baseTick();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        oAttackAnim = attackAnim;
        if (hurtTime > 0) hurtTime--;
        // A fixed six-tick swing, where the real duration changes with haste and mining fatigue
        // effects.
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        attackAnim = swinging ? swingTime / 6.0F : 0.0F;
        if (dead && ++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    @Override
    public void tick() {
        super.tick();
        if (!dead) aiStep();
    }

    public void aiStep() {
        travel(Vec3.ZERO);
    }

    /** Plain movement: the entity drifts by its velocity, which then fades. */
    public void travel(Vec3 movement) {
        // Unlike Minecraft's travel, no gravity, fluid or block friction or terrain collision
        // applies; only the 0.6 fade per call.
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() > 1.0E-6) setPos(position().add(v));
        setDeltaMovement(v.scale(0.6));
    }

    @Override
    public float getYHeadRot() { return yHeadRot; }
    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    // size
    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        float s = getScale();
        return getDefaultDimensions(pose).scale(s, s);
    }

    public float getScale() {
        AttributeInstance a = getAttribute(Attributes.SCALE);
        return a == null ? 1.0F : (float) a.getValue();
    }

    // attributes
    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance a = attributes.get(attribute);
        // Falls back to the attribute's default value; Minecraft's attribute map throws when the
        // entity lacks the attribute.
        return a != null ? a.getValue() : attribute.value().getDefaultValue();
    }

    // health and damage
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0.0F, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (dead || level().isClientSide || isInvulnerableTo(source)) return false;
        if (source.getEntity() instanceof LivingEntity by) lastHurtByMob = by;
        hurtTime = 10;
        // Subtracts the raw amount, with no armor, effects or invulnerability frames as in the
        // real class.
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
    }

    public void knockback(double strength, double x, double z) {
        // For example, strength 0.4 toward (3, 0, 4) gives a push of (0.24, 0, 0.32). The real
        // method also scales by knockback resistance, posts a cancellable event and lifts a
        // grounded entity.
        Vec3 d = new Vec3(x, 0, z).normalize().scale(strength);
        setDeltaMovement(getDeltaMovement().scale(0.5).subtract(d.x, 0, d.z));
    }

    @Nullable
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) { lastHurtByMob = mob; }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable
    protected SoundEvent getDeathSound() { return null; }

    public boolean isPushable() { return isAlive(); }
    public boolean isSleeping() { return hasPose(Pose.SLEEPING); }
    /**
     * Only compares levels; the real check traces a ray between the eyes.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    /** The facing of the bed the entity sleeps in, if it lies on one. */
    @Nullable
    public Direction getBedOrientation() {
        BlockState bed = level().getBlockState(blockPosition());
        return isSleeping() && bed.getBlock() instanceof BedBlock ? bed.getValue(BlockStateProperties.HORIZONTAL_FACING) : null;
    }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        CompoundTag eq = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = getItemBySlot(slot);
            if (!s.isEmpty()) eq.put(slot.getName(), s.saveOptional(registryAccess()));
        }
        tag.put("Equipment", eq);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
        CompoundTag eq = tag.getCompound("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values())
            setItemSlot(slot, ItemStack.parseOptional(registryAccess(), eq.getCompound(slot.getName())));
    }
}
