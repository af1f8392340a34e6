package com.veltalio.forbiddennpc.client.shop;

import com.veltalio.forbiddennpc.client.StallRec;
import com.veltalio.forbiddennpc.client.screen.StallEditScreen;
import com.veltalio.forbiddennpc.client.screen.StallScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The stall goods an NPC shows in the world. They are read from the stall tag the server syncs
 * (NpcTrades.stallSync, npc.getStall()), one Good per synced stand, and cached per NPC until a
 * new tag arrives. render draws the goods of world-layout stalls after the entities.
 */
public final class StallRender {

    private StallRender() {}

    /** Goods per NPC id, with the stall tag they were read from (compared by identity). */
    private record Parsed(CompoundTag from, List<Good> goods) {}
    private static final Map<Integer, Parsed> CACHE = new HashMap<>();

    /**
     * One stall good. slot is its position in the synced Stands list, which is the slot the
     * stall ops address (Stall{Op:set, S:slot}); raw is the synced row. Placement and the knobs
     * the editor drags live are kept apart from raw, so a withRaw keeps an earlier withPlace.
     */
    public record Good(int slot, CompoundTag raw, ItemStack item, ItemStack a, ItemStack b, Vec3 pos,
                       float yaw, float scale, float lift, float tilt, float lineW, float glowK,
                       float camDist, float camUp, float camAngle) {

        // Defaults are those of NpcTrades.Stand, whose save leaves default values out.
        private String str(String key, String def) { return raw.contains(key) ? raw.getString(key) : def; }

        /** The trade row shown. */
        public int entry() { return raw.getInt("I"); }
        public String look() { return str("Look", "lie"); }
        public String idle() { return str("Idle", "none"); }
        public String mark() { return str("Mark", "outline"); }
        public String shine() { return str("Shine", "both"); }
        public String badge() { return str("Badge", "none"); }
        public String badgeText() { return raw.getString("BText"); }
        public String note() { return raw.getString("Note"); }
        public String shelf() { return raw.getString("Shelf"); }
        public int color() { return raw.contains("Color") ? raw.getInt("Color") : 0xFFD27F; }
        /** 0 = default. */
        public int badgeColor() { return raw.getInt("BCol"); }
        /** -1 = the good's colour. */
        public int outColor() { return raw.contains("OCol") ? raw.getInt("OCol") : -1; }
        public boolean label() { return !raw.contains("Label") || raw.getBoolean("Label"); }
        public boolean showcase() { return raw.getBoolean("Case"); }
        public boolean frame() { return raw.getBoolean("Frame"); }
        /** Sold out with the "hide" sold-out look: only the editor shows it. */
        public boolean hidden() { return raw.getBoolean("Out") && "hide".equals(raw.getString("SOut")); }
        /** Stock left; -1 = unlimited. */
        public int stock() { return raw.contains("Stock") ? raw.getInt("Stock") : -1; }
        /** Price change in percent. */
        public int pct() { return raw.getInt("Pct"); }
        @Nullable public BlockPos block() { return raw.contains("Block") ? BlockPos.of(raw.getLong("Block")) : null; }
        /** The stand's own camera, or null. */
        @Nullable public Vec3 cam() {
            return raw.contains("CX") ? new Vec3(raw.getDouble("CX"), raw.getDouble("CY"), raw.getDouble("CZ")) : null;
        }
        public float camYaw() { return raw.getFloat("CYaw"); }
        public float camPitch() { return raw.getFloat("CPitch"); }

        /** Drawn height: a lying item is flat, a mannequin man-sized. */
        private double height() {
            return scale * switch (look()) { case "lie" -> 0.06; case "mannequin" -> 1.9; default -> 0.5; };
        }

        /** Middle of what is shown: the anchor block, else the item above (or, on a wall, around) its spot. */
        public Vec3 center() {
            BlockPos at = block();
            if (at != null) return Vec3.atCenterOf(at);
            double up = lift + switch (look()) { case "wall" -> 0; case "float" -> 0.3 + height() / 2; default -> height() / 2; };
            return pos.add(0, up, 0);
        }

        public AABB bounds() {
            BlockPos at = block();
            if (at != null) return new AABB(at);
            double w = scale * ("mannequin".equals(look()) ? 0.35 : 0.25), h = Math.max(0.1, height()) / 2;
            Vec3 c = center();
            return new AABB(c.x - w, c.y - h, c.z - w, c.x + w, c.y + h, c.z + w);
        }

        /**
         * {camera position, look-at point}. The stand's own camera looks where it was recorded;
         * otherwise the camera sits on the NPC's side (off the wall for wall goods), turned by
         * camAngle, camDist out and camUp up (0 = by the good's size), looking at the centre.
         */
        public Vec3[] shot(Vec3 npcPos) {
            Vec3 c = center();
            Vec3 own = cam();
            if (own != null) {
                return new Vec3[] {own, own.add(Vec3.directionFromRotation(camPitch(), camYaw())
                        .scale(Math.max(1.0, own.distanceTo(c))))};
            }
            Vec3 side = "wall".equals(look()) ? Vec3.directionFromRotation(0, yaw) : new Vec3(npcPos.x - c.x, 0, npcPos.z - c.z);
            side = side.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, yaw) : side.normalize();
            side = side.yRot((float) Math.toRadians(camAngle));
            double dist = camDist >= 0.03f ? camDist : 0.9 + 0.6 * scale;
            double up = Math.abs(camUp) >= 0.025f ? camUp : 0.35 + 0.25 * scale;
            return new Vec3[] {c.add(side.scale(dist)).add(0, up, 0), c};
        }

        public Good withPlace(Vec3 pos, float yaw, float scale, float lift, float tilt) {
            return new Good(slot, raw, item, a, b, pos, yaw, scale, lift, tilt, lineW, glowK, camDist, camUp, camAngle);
        }

        public Good withFx(float lineW, float glowK) {
            return new Good(slot, raw, item, a, b, pos, yaw, scale, lift, tilt, lineW, glowK, camDist, camUp, camAngle);
        }

        public Good withRaw(CompoundTag raw) {
            return new Good(slot, raw, item, a, b, pos, yaw, scale, lift, tilt, lineW, glowK, camDist, camUp, camAngle);
        }

        public Good withCam(float camDist, float camUp, float camAngle) {
            return new Good(slot, raw, item, a, b, pos, yaw, scale, lift, tilt, lineW, glowK, camDist, camUp, camAngle);
        }
    }

    /** The NPC's stall goods in synced order; empty when it shows none. */
    public static List<Good> goods(NpcEntity npc) {
        CompoundTag stall = npc.getStall();
        Parsed parsed = CACHE.get(npc.getId());
        if (parsed == null || parsed.from != stall) {
            parsed = new Parsed(stall, parse(npc.registryAccess(), stall));
            CACHE.put(npc.getId(), parsed);
        }
        return parsed.goods;
    }

    private static List<Good> parse(HolderLookup.Provider reg, CompoundTag stall) {
        ListTag stands = stall.getList("Stands", Tag.TAG_COMPOUND);
        List<Good> out = new ArrayList<>();
        for (int i = 0; i < stands.size(); i++) {
            CompoundTag r = stands.getCompound(i);
            out.add(new Good(i, r, ItemStack.parseOptional(reg, r.getCompound("R")),
                    ItemStack.parseOptional(reg, r.getCompound("A")), ItemStack.parseOptional(reg, r.getCompound("B")),
                    new Vec3(r.getDouble("X"), r.getDouble("Y"), r.getDouble("Z")), r.getFloat("Yaw"),
                    r.contains("Scale") ? r.getFloat("Scale") : 1f, r.getFloat("Lift"), r.getFloat("Tilt"),
                    r.contains("LineW") ? r.getFloat("LineW") : 1f, r.contains("GlowK") ? r.getFloat("GlowK") : 1f,
                    r.getFloat("CDist"), r.getFloat("CUp"), r.getFloat("CAng")));
        }
        return List.copyOf(out);
    }

    /** Camera glide between goods, in seconds (StallGlide, 1.2 by default). */
    public static float glide(NpcEntity npc) {
        CompoundTag stall = npc.getStall();
        return stall.contains("Glide") ? stall.getFloat("Glide") : 1.2f;
    }

    /** Index in goods of the nearest good whose box the ray from eye along dir hits within range; -1 for none. */
    public static int pick(List<Good> goods, Vec3 eye, Vec3 dir, double range) {
        Vec3 end = eye.add(dir.normalize().scale(range));
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < goods.size(); i++) {
            Optional<Vec3> hit = goods.get(i).bounds().clip(eye, end);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < bestDist) {
                bestDist = hit.get().distanceToSqr(eye);
                best = i;
            }
        }
        return best;
    }

    /** The price as text: "5× Emerald + 2× Gold Ingot", with the price change as " +10%". */
    public static Component price(Good good) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (ItemStack cost : new ItemStack[] {good.a(), good.b()}) {
            if (cost.isEmpty()) continue;
            if (!first) out.append(" + ");
            out.append(cost.getCount() + "× ").append(cost.getHoverName());
            first = false;
        }
        if (good.pct() != 0) out.append(" " + (good.pct() > 0 ? "+" : "") + good.pct() + "%");
        return out;
    }

    /** Drops the goods of NPCs that left the level. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            CACHE.clear();
            return;
        }
        CACHE.keySet().removeIf(id -> !(mc.level.getEntity(id) instanceof NpcEntity));
    }

    public static void clear() {
        CACHE.clear();
    }

    /** A new PoseStack starting at ps's current pose, so drawing into it leaves ps as it was. */
    public static PoseStack copy(PoseStack ps) {
        PoseStack out = new PoseStack();
        out.last().pose().set(ps.last().pose());
        out.last().normal().set(ps.last().normal());
        return out;
    }

    /**
     * Draws the goods of every world-layout stall, with the editor's live values, and outlines
     * the good marked by the stall screen or the stall editor. Block goods are the block itself,
     * so only their outline is drawn. Ends with the flying items of the buy animation.
     */
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        float time = (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20f;
        PoseStack ps = copy(event.getPoseStack());
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof NpcEntity npc) || !npc.getStall().getBoolean("World")) continue;
            boolean editing = StallRec.editing(npc);
            int marked = StallScreen.markedFor(npc) >= 0 ? StallScreen.markedFor(npc) : StallRec.markedFor(npc);
            int hover = StallScreen.hoverFor(npc);
            for (Good good : goods(npc)) {
                Good g = StallEditScreen.shown(npc, good);
                if (g.hidden() && !editing) continue;
                Vec3 c = g.center();
                if (g.block() == null && !g.item().isEmpty()) {
                    ps.pushPose();
                    float bob = "bob".equals(g.idle()) ? Mth.sin(time * 2.5f) * 0.04f : 0f;
                    ps.translate(c.x - cam.x, c.y - cam.y + bob, c.z - cam.z);
                    ps.mulPose(Axis.YP.rotationDegrees(-g.yaw() + ("spin".equals(g.idle()) ? time * 90f : 0f)));
                    if ("lie".equals(g.look())) ps.mulPose(Axis.XP.rotationDegrees(90f));
                    ps.mulPose(Axis.XP.rotationDegrees(g.tilt()));
                    ps.scale(0.5f * g.scale(), 0.5f * g.scale(), 0.5f * g.scale());
                    int light = "glow".equals(g.idle()) ? LightTexture.FULL_BRIGHT
                            : LevelRenderer.getLightColor(mc.level, BlockPos.containing(c));
                    mc.getItemRenderer().renderStatic(g.item(), ItemDisplayContext.FIXED, light,
                            OverlayTexture.NO_OVERLAY, ps, buf, mc.level, g.slot());
                    ps.popPose();
                }
                boolean on = g.slot() == marked || g.slot() == hover || editing && StallRec.picked(g.slot());
                if (on && !"none".equals(g.mark())) {
                    int col = g.outColor() == -1 ? g.color() : g.outColor();
                    LevelRenderer.renderLineBox(ps, buf.getBuffer(RenderType.lines()),
                            g.bounds().move(-cam.x, -cam.y, -cam.z),
                            (col >> 16 & 0xFF) / 255f, (col >> 8 & 0xFF) / 255f, (col & 0xFF) / 255f, 1f);
                }
            }
        }
        buf.endBatch();
        BuyAnim.renderWorld(event);
    }
}
