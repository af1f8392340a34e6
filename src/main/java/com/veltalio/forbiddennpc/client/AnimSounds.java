package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.FnpcClientConfig;
import com.veltalio.forbiddennpc.client.anim.BbAnimation;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Animation-synced sounds &amp; particles.</b> The renderer calls {@link #update} with the animation's current
 * progress and a phase key; every sound or particle keyframe whose time was passed since the last update fires once.
 * A change of phase restarts the tracking so keyframes at time 0 fire as well.
 */
public final class AnimSounds {
    private static final Map<Integer, float[]> LAST = new HashMap<>();
    private static int frame;

    private AnimSounds() {}

    public static void update(NpcEntity npc, BbAnimation anim, float progress, long phase) {
        // The id lookup must return this very instance, otherwise a stale or foreign copy would
        // fire effects.
        if (NpcRenderer.gui || Minecraft.getInstance().level != npc.level() || npc.level().getEntity(npc.getId()) != npc) {
            return; // GUI preview or entity not in the client level
        }
        // State is keyed by entity id. Every 2000th update, ids no longer in the level are pruned.
        if (++frame % 2000 == 0) { // drop state of entities that are gone
            LAST.entrySet().removeIf(e -> npc.level().getEntity(e.getKey()) == null);
        }
        float[] st = LAST.computeIfAbsent(npc.getId(), k -> new float[]{-1f, -1f}); // [lastProgress, phase]
        if (st[1] != phase) { // new phase: reset so a keyframe at 0 fires
            st[1] = phase;
            // Just below 0 so that the strict t > last test still lets a keyframe at exactly 0
            // fire.
            st[0] = -0.001f;
        }
        float last = st[0];
        if (Math.abs(progress - last) < 1e-4f) {
            return; // no progress since the last update
        }
        // A backward step under 0.25 is treated as jitter. last is kept so nothing fires twice,
        // and only a larger drop counts as a wrap.
        if (progress < last && last - progress < 0.25f) {
            return; // small step backwards, not a loop
        }
        // Stored before the range check, so particle keyframes passed while out of range are
        // skipped, not replayed later.
        st[0] = progress;
        for (Map.Entry<Float, String> e : anim.sounds.entrySet()) {
            float t = e.getKey();
            // Fires keyframes in (last, progress]. When progress went back, the loop wrapped, so
            // it fires (last, end] plus [start, progress]: with last 0.9 and progress 0.1, keys
            // 0.95 and 0.05 fire but 0.5 does not.
            boolean fire = progress >= last ? t > last && t <= progress : t > last || t <= progress; // incl. wrap
            // Bit 2 of animFxOff mutes sounds and bit 1 mutes particles.
            if (fire && (npc.animFxOff() & 2) == 0) {
                play(npc, e.getValue());
            }
        }
        // particles are culled beyond the configured FX range (sounds play at any distance)
        LocalPlayer local = Minecraft.getInstance().player;
        int range = FnpcClientConfig.fxRange();
        // Squared compare avoids a square root. The cast to double keeps range * range from
        // overflowing int.
        if (local != null && local.distanceToSqr(npc) > (double) range * range) {
            return;
        }
        for (Map.Entry<Float, String> e : anim.particles.entrySet()) {
            float t = e.getKey();
            boolean fire = progress >= last ? t > last && t <= progress : t > last || t <= progress;
            if (fire && (npc.animFxOff() & 1) == 0) {
                burst(npc, e.getValue());
            }
        }
    }

    /**
     * Where the held prop is (see {@link NpcProp#offset}); without a visible prop, an approximate right-hand
     * position rotated by the body yaw and scaled with the entity.
     */
    private static Vec3 hitPoint(NpcEntity npc) {
        CompoundTag prop = npc.getProp();
        if (NpcProp.visible(npc, prop)) {
            // Block-view props are lifted by their scaled size, while other props get a fixed
            // 0.05.
            float grow = "block".equals(prop.getString("View")) ? prop.getFloat("Size") * npc.getScale() : 0.05f;
            return npc.position().add(NpcProp.offset(npc, prop, 1.0f)).add(0, grow, 0);
        }
        // Degrees to radians. At yaw 0 the offset is (-0.3s, 0.85s, 0.8s).
        float a = npc.yBodyRot * (float) (Math.PI / 180.0); // world = position + R(bodyRot)*(x,y,z)*s
        float s = npc.getScale();
        return npc.position().add(
                -Mth.sin(a) * 0.8 * s - Mth.cos(a) * 0.3 * s,
                0.85 * s,
                Mth.cos(a) * 0.8 * s - Mth.sin(a) * 0.3 * s);
    }

    private static void burst(NpcEntity npc, String name) {
        Level level = npc.level();
        RandomSource r = npc.getRandom();
        Vec3 p = hitPoint(npc);
        switch (name) {
            case "sparks" -> { // upward sparks + a few flames and smoke
                for (int i = 0; i < 14; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double s = 0.08 + r.nextDouble() * 0.16;
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z,
                            Math.cos(a) * s * 3, 0.15 + r.nextDouble() * 0.35, Math.sin(a) * s * 3);
                }
                for (int i = 0; i < 4; i++) {
                    level.addParticle(ParticleTypes.SMALL_FLAME, p.x, p.y, p.z,
                            (r.nextDouble() - 0.5) * 0.06, 0.02 + r.nextDouble() * 0.04, (r.nextDouble() - 0.5) * 0.06);
                }
                level.addParticle(ParticleTypes.SMOKE, p.x, p.y + 0.05, p.z, 0, 0.03, 0);
            }
            case "chips", "dust", "dirt" -> { // debris of the block at the hit point or underfoot
                // Chips sample the block at the hit point. Dust and dirt sample 0.1 below the
                // feet, then one block lower if that is air.
                BlockPos bp = BlockPos.containing(p.x, "chips".equals(name) ? p.y : npc.getY() - 0.1, p.z);
                BlockState ground = level.getBlockState(bp);
                if (ground.isAir() && !"chips".equals(name)) {
                    ground = level.getBlockState(bp.below());
                }
                if (ground.isAir()) {
                    // Still air, so a fixed block keeps the burst visible.
                    ground = ("chips".equals(name) ? Blocks.OAK_LOG : Blocks.DIRT).defaultBlockState();
                }
                double y = "chips".equals(name) ? p.y : npc.getY() + 0.1; // chips at the hit point, the rest at the feet
                int count = "dust".equals(name) ? 6 : 12;
                BlockParticleOption opt = new BlockParticleOption(ParticleTypes.BLOCK, ground);
                for (int i = 0; i < count; i++) {
                    level.addParticle(opt, p.x + (r.nextDouble() - 0.5) * 0.3, y, p.z + (r.nextDouble() - 0.5) * 0.3,
                            (r.nextDouble() - 0.5) * 0.25, 0.1 + r.nextDouble() * 0.25, (r.nextDouble() - 0.5) * 0.25);
                }
                if ("dust".equals(name)) { // a slow cloud
                    for (int i = 0; i < 3; i++) {
                        level.addParticle(ParticleTypes.POOF, p.x, npc.getY() + 0.1, p.z,
                                (r.nextDouble() - 0.5) * 0.03, 0.01, (r.nextDouble() - 0.5) * 0.03);
                    }
                }
            }
            default -> {
                // Bare names get the minecraft namespace. An unparsable name yields null and
                // nothing is spawned.
                ResourceLocation rl = ResourceLocation.tryParse(name.contains(":") ? name : "minecraft:" + name);
                ParticleType<?> type = rl == null ? null : BuiltInRegistries.PARTICLE_TYPE.get(rl);
                // Only simple types need no extra options, so other types are silently ignored.
                if (type instanceof SimpleParticleType simple) { // generic best effort for simple types
                    for (int i = 0; i < 6; i++) {
                        level.addParticle(simple, p.x, p.y, p.z,
                                (r.nextDouble() - 0.5) * 0.1, r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.1);
                    }
                }
            }
        }
    }

    private static void play(NpcEntity npc, String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (rl == null) {
            return;
        }
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(rl);
        // Unregistered ids still play through an event built from the location.
        if (event == null) {
            event = SoundEvent.createVariableRangeEvent(rl);
        }
        // Pitch is in 0.9–1.1, so repeats vary slightly.
        float pitch = 0.9f + npc.getRandom().nextFloat() * 0.2f;
        npc.level().playLocalSound(npc.getX(), npc.getY() + 1.0, npc.getZ(), event,
                SoundSource.NEUTRAL, 0.35f, pitch, false);
    }
}
