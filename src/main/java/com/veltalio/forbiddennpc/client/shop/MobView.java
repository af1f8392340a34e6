/*
 * Supplies living-mob previews for the shop editor and draws them into GUI rectangles. `types`
 * builds a sorted, one-time list of selectable entity ids. `get` turns an id into a single
 * client-side entity per id, remembers ids that failed, and drops its cache when the client level
 * object changes. `draw` sizes the entity with `fit`, then either hands it to the follow-mouse
 * inventory renderer or temporarily sets its rotations to a fixed or spinning yaw. It restores
 * those rotations afterwards, because the same cached instance is reused on every frame.
 */
package com.veltalio.forbiddennpc.client.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Mob-podglad: cache instancji mobow + rysowanie w inventory. */
public final class MobView {
    /**
     * Entities keyed by the id string passed to `get`; all belong to the level held in `level`.
     */
    private static final Map<String, LivingEntity> CACHE = new HashMap<>();
    /**
     * Ids that failed to produce a living entity. Only `get` adds to this set and the shown code
     * never clears it, so a failed id stays skipped even after a level change.
     */
    private static final Set<String> BAD = new HashSet<>();
    private static ClientLevel level;

    private MobView() {}

    /**
     * Null until the first `types()` call, then reused.
     */
    private static List<String> types;

    /** Typy do wyboru w edytorze: kazdy zwierz/potwor (misc odrzucone) + wybrane misce. */
    private static final Set<String> EXTRA = Set.of(
            "minecraft:villager", "minecraft:wandering_trader", "minecraft:iron_golem",
            "minecraft:snow_golem", "minecraft:armor_stand", "minecraft:allay");

    /** Lista spawnowalnych typow (raz). */
    public static List<String> types() {
        if (types == null) {
            types = new ArrayList<>();
            for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(t).toString();
                // Keeps summonable non-player types that are either non-MISC or listed in EXTRA.
                if (t != EntityType.PLAYER && t.canSummon()
                        && (t.getCategory() != MobCategory.MISC || EXTRA.contains(id)))
                    types.add(id);
            }
            // Sorted by id string so the editor list has a stable order.
            types.sort(String::compareTo);
        }
        return types;
    }

    public static LivingEntity get(String type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || type == null || type.isEmpty()) return null;
        // Entities are created against a specific level, so switching levels discards them all.
        if (mc.level != level) { CACHE.clear(); level = mc.level; }
        if (BAD.contains(type)) return null;
        LivingEntity cached = CACHE.get(type);
        if (cached != null) return cached;
        try {
            ResourceLocation rl = ResourceLocation.tryParse(type);
            EntityType<?> et = rl == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(null);
            // `create` may return null, and a non-living entity also falls through; both end up
            // marked bad below.
            Entity e = et == null ? null : et.create(mc.level);
            if (e instanceof LivingEntity le) { CACHE.put(type, le); return le; }
        } catch (Throwable t) { /* render tolerancja */ }
        BAD.add(type);
        return null;
    }

    public static String name(String type) {
        // An unknown or unparsable id falls back to the raw string, which is null when null was
        // passed.
        ResourceLocation rl = ResourceLocation.tryParse(type == null ? "" : type);
        EntityType<?> et = rl == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(null);
        return et == null ? type : et.getDescription().getString();
    }

    /** Skala dopasowana do prostokata. */
    public static int fit(LivingEntity le, int bw, int bh) {
        // The mob fills 65% of box height or 50% of width, whichever gives the smaller scale.
        // Sizes below 0.3 blocks count as 0.3. For a 60x80 box and a 0.6x1.95 mob: height gives
        // 27, width gives 50, so the result is 27.
        int a = Math.round(bh * 0.65f / Math.max(0.3f, le.getBbHeight()));
        int b = Math.round(bw * 0.50f / Math.max(0.3f, le.getBbWidth()));
        // Never below 4.
        return Math.max(4, Math.min(a, b));
    }

    public static void draw(GuiGraphics g, LivingEntity le, int x0, int y0, int x1, int y1,
                            String anim, float face, float spin, float mx, float my) {
        int scale = fit(le, x1 - x0, y1 - y0);
        // Age comes from wall-clock time at 20 ticks per second, so animations run although the
        // preview entity is never ticked.
        le.tickCount = (int) (Util.getMillis() / 50L);
        if ("mouse".equals(anim)) {
            InventoryScreen.renderEntityInInventoryFollowsMouse(g, x0, y0, x1, y1, scale, 0.0625f, mx, my, le);
            return;
        }
        // Spin mode adds spin degrees per second, defaulting to 40 when spin is 0, and wraps every
        // 360 seconds. For example, 2.5 s at the default rate adds 100°.
        float yaw = face + ("side".equals(anim) ? 90 : 0)
                + ("spin".equals(anim) ? (Util.getMillis() % 360000L) / 1000f * (spin == 0 ? 40f : spin) : 0);
        float savedBody = le.yBodyRot, savedRot = le.getYRot(), savedX = le.getXRot(),
              savedHO = le.yHeadRotO, savedH = le.yHeadRot;
        // The 180° base turns yaw 0 toward the viewer; head rotations are set equal so the head
        // follows the body.
        le.yBodyRot = 180f + yaw;
        le.setYRot(180f + yaw);
        le.setXRot(0f);
        le.yHeadRot = le.getYRot();
        le.yHeadRotO = le.getYRot();
        float sc = le.getScale();
        // Lifts the model by half its box height so it centres in the box. Dividing scale by the
        // entity's own scale keeps the final on-screen size equal to `fit`'s result.
        Vector3f off = new Vector3f(0f, le.getBbHeight() / 2f + 0.0625f * sc, 0f);
        g.enableScissor(x0, y0, x1, y1);
        try {
            InventoryScreen.renderEntityInInventory(g, (x0 + x1) / 2f, (y0 + y1) / 2f, scale / sc,
                    off, new Quaternionf().rotateZ((float) Math.PI), null, le);
        } catch (Throwable ignored) { /* render tolerancja */ }
        // Runs even when rendering threw, since the catch swallows the error, so the clip never
        // stays on.
        g.disableScissor();
        le.yBodyRot = savedBody;
        le.setYRot(savedRot);
        le.setXRot(savedX);
        le.yHeadRotO = savedHO;
        le.yHeadRot = savedH;
    }
}
