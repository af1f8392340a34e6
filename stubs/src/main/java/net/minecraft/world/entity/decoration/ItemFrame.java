// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A frame hanging in one block space, holding one item. */
public class ItemFrame extends Entity {
    private BlockPos pos = BlockPos.ZERO;
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    public BlockPos getPos() { return pos; }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        pos = BlockPos.containing(x, y, z);
    }

    /** A hit takes the item out (no world to drop it into), a hit on an empty frame breaks it. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source)) return false;
        if (item.isEmpty()) discard();
        else item = ItemStack.EMPTY;
        return true;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { if (!item.isEmpty()) tag.put("Item", item.saveOptional(registryAccess())); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")); }
}
