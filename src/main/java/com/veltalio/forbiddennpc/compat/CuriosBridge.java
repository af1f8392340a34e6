package com.veltalio.forbiddennpc.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Curios slots on NPCs, accessed through the Curios API by reflection so that no Curios
 * class appears in a signature; without Curios every call is a no-op.
 */
public final class CuriosBridge {
    private static final Logger LOG = LogUtils.getLogger();
    public static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("curios");

    /**
     * Set on the first call whatever its outcome; getInventory left non-null is the only mark of
     * success.
     */
    private static boolean ready;
    /** CuriosApi.getCuriosInventory, gets the handler of an entity. */
    private static Method getInventory;
    /** ICuriosItemHandler.getCurios: map of slot identifier to its stacks handler. */
    private static Method getCurios;
    /** ICuriosItemHandler.setEquippedCurio. */
    private static Method setEquipped;
    private static Method getStacks;
    private static Method getSlots;
    private static Method getStack;

    private CuriosBridge() {}

    /** Lazily resolves the needed methods; false without Curios or when its API does not match. */
    private static boolean init() {
        if (!LOADED) return false;
        if (ready) return getInventory != null;
        // Marked before resolving, so a failed lookup is tried and logged once rather than on
        // every call.
        ready = true;
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> handler = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Class<?> stacks = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            Class<?> dyn = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
            getInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
            getCurios = handler.getMethod("getCurios");
            setEquipped = handler.getMethod("setEquippedCurio", String.class, int.class, ItemStack.class);
            getStacks = stacks.getMethod("getStacks");
            getSlots = dyn.getMethod("getSlots");
            getStack = dyn.getMethod("getStackInSlot", int.class);
            return true;
        } catch (Throwable t) {
            LOG.warn("Curios found but its api did not match, curios on npcs are off", t);
            // Earlier lookups may have succeeded before a later one threw, so this resets the one
            // field that signals success.
            getInventory = null;
            return false;
        }
    }

    /** Curios handler of the entity, or null when it has none. */
    @SuppressWarnings("unchecked")
    private static Object handler(LivingEntity entity) throws Exception {
        Object opt = getInventory.invoke(null, entity);
        // Any result that is not an Optional counts as the entity having no handler.
        return opt instanceof Optional<?> o ? o.orElse(null) : null;
    }

    /** All slot identifiers of the entity, sorted. */
    public static List<String> slots(LivingEntity entity) {
        List<String> result = new ArrayList<>();
        if (!init()) return result;
        try {
            Object h = handler(entity);
            if (h == null) return result;
            Map<String, ?> map = (Map<String, ?>) getCurios.invoke(h);
            result.addAll(map.keySet());
            // Sorted so callers, and the restore loop in load, get a stable order whatever the
            // map's own order is.
            result.sort(String::compareTo);
        } catch (Exception ex) {
            LOG.debug("curios slots", ex);
        }
        return result;
    }

    /** Item in a slot. */
    public static ItemStack get(LivingEntity entity, String identifier, int index) {
        if (!init()) return ItemStack.EMPTY;
        try {
            Object h = handler(entity);
            if (h == null) return ItemStack.EMPTY;
            Object stacks = ((Map<String, ?>) getCurios.invoke(h)).get(identifier);
            if (stacks == null) return ItemStack.EMPTY;
            Object stackHandler = getStacks.invoke(stacks);
            // Indexes at or above the slot count give EMPTY without calling into Curios.
            if (index >= (Integer) getSlots.invoke(stackHandler)) return ItemStack.EMPTY;
            return (ItemStack) getStack.invoke(stackHandler, index);
        } catch (Exception ex) {
            // Any reflective failure reads as an empty slot and is not logged.
            return ItemStack.EMPTY;
        }
    }

    /** Puts an item into a curios slot. */
    public static boolean set(LivingEntity entity, String identifier, int index, ItemStack stack) {
        if (!init()) return false;
        try {
            Object h = handler(entity);
            if (h == null) return false;
            setEquipped.invoke(h, identifier, index, stack);
            return true;
        } catch (Exception ex) {
            LOG.debug("curios set", ex);
            return false;
        }
    }

    /**
     * Snapshot of every slot type that holds at least one item, empty stacks kept in place;
     * null when Curios is unavailable.
     */
    public static CompoundTag save(LivingEntity entity) {
        // Null means Curios is unusable; an empty tag means a handler exists but holds nothing.
        if (!init()) return null;
        CompoundTag out = new CompoundTag();
        try {
            Object h = handler(entity);
            // An entity without a Curios handler also yields null, not an empty tag.
            if (h == null) return null;
            Map<String, ?> map = (Map<String, ?>) getCurios.invoke(h);
            for (Map.Entry<String, ?> e : map.entrySet()) {
                Object stackHandler = getStacks.invoke(e.getValue());
                int size = (Integer) getSlots.invoke(stackHandler);
                ListTag list = new ListTag();
                boolean anything = false;
                for (int i = 0; i < size; i++) {
                    ItemStack s = (ItemStack) getStack.invoke(stackHandler, i);
                    // saveOptional also writes empty stacks, so list positions stay aligned with
                    // slot indexes.
                    list.add(s.saveOptional(entity.registryAccess()));
                    anything |= !s.isEmpty();
                }
                // Slot types holding only empty stacks are left out; load reads a missing type as
                // "clear all".
                if (anything) {
                    out.put(e.getKey(), list);
                }
            }
        } catch (Exception ex) {
            // After a failure the tag keeps the slot types written so far and is still returned.
            LOG.debug("curios save", ex);
        }
        return out;
    }

    /** Number of slots of a slot type on the entity, 0 when it cannot be read. */
    private static int slotCount(LivingEntity entity, String identifier) {
        try {
            Object h = handler(entity);
            if (h == null) return 0;
            Object stacks = ((Map<String, ?>) getCurios.invoke(h)).get(identifier);
            if (stacks == null) return 0;
            return (Integer) getSlots.invoke(getStacks.invoke(stacks));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Restores a snapshot, only replacing stacks that differ; slots missing from the
     * snapshot are cleared.
     */
    public static void load(LivingEntity entity, CompoundTag saved) {
        if (!init()) return;
        // Walks the entity's current slot types, so saved types the entity no longer has are
        // ignored.
        for (String id : slots(entity)) {
            // A missing key yields an empty list, so every index of that type is set to EMPTY.
            ListTag list = saved.getList(id, Tag.TAG_COMPOUND);
            // Bound is the entity's real slot count for this type, so every slot is restored or
            // cleared.
            int size = slotCount(entity, id);
            for (int i = 0; i < size; i++) {
                ItemStack cur = get(entity, id, i);
                ItemStack want = i < list.size()
                        ? ItemStack.parseOptional(entity.registryAccess(), list.getCompound(i))
                        : ItemStack.EMPTY;
                // Comparing first avoids rewriting slots that already hold the wanted stack.
                if (!ItemStack.matches(cur, want)) {
                    set(entity, id, i, want);
                }
            }
        }
    }
}
