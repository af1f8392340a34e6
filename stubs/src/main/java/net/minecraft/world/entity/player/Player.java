// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.function.Consumer;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    private int permissionLevel;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        containerMenu = inventoryMenu;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    /**
     * Without a server each call gives a new empty Scoreboard, unlike the game, which returns the
     * level's scoreboard.
     */
    public Scoreboard getScoreboard() { return getServer() != null ? getServer().getScoreboard() : new Scoreboard(); }

    public boolean isCreative() { return abilities.instabuild; }

    /**
     * Invulnerability here blocks all damage, even from sources the game lets bypass it.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) { return !abilities.invulnerable && super.hurt(source, amount); }

    // permissions: the op level the host gives the player
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override
    protected int getPermissionLevel() { return permissionLevel; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /** Messages to the player show on standard output. */
    @Override
    public void sendSystemMessage(Component message) { System.out.println(message.getString()); }

    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "") + message.getString());
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.items.get(inventory.selected) : inventory.offhand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> { if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.selected, stack); else inventory.offhand.set(0, stack); }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), stack);
            default -> { }
        }
    }

    /** A right click on an entity, as the game does it: listeners may cancel, then the entity answers. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target)).isCanceled()) {
            return InteractionResult.PASS;
        }
        // When the entity passes, the game then tries the held item's own interaction with a
        // living target; here the entity's answer is final.
        return target.interact(this, hand);
    }

    /** A left click on an entity: listeners may cancel, then it is hurt by this player. */
    public void attack(Entity target) {
        if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) {
            // Only the bare attack damage is dealt; the game adds cooldown scaling, criticals,
            // enchantments, knockback and sweeps.
            target.hurt(new DamageSource(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    /** Throws a stack out of the inventory; there is no world physics, so it is gone. */
    public void drop(ItemStack stack, boolean includeThrowerName) {}

    public void giveExperiencePoints(int points) {
        totalExperience += points;
        int left = totalExperience;
        // The level is recomputed from the total, unlike the game, which adds levels as progress
        // fills: 20 points pay 7 for level 0 and 9 for level 1, leaving 4 under the 11 needed, so
        // level 2.
        experienceLevel = 0;
        while (left >= xpNeededFor(experienceLevel)) left -= xpNeededFor(experienceLevel++);
    }

    private static int xpNeededFor(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        return OptionalInt.empty();
    }
}
