package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Path de câmera: pontos-chave (com tempo) lidos do NBT "Cam", interpolados entre si com Catmull-Rom. Cada chave
 * pode MIRAR um NPC pelo nome (campo Look); vazio = usa os ângulos gravados.
 */
public final class CamPath {

    /** Uma chave da câmera virtual: o instante, a posição/ângulos-base, e o alvo do olhar. */
    public record Key(int t, Vec3 pos, float yaw, float pitch, float zoom, float roll, boolean cut, String ease,
            String look) {}

    /** A câmera em um instante. */
    public record Shot(Vec3 pos, float yaw, float pitch, float zoom, float roll) {}

    /** Modos de interpolação entre chaves (curva via fração, antes da Catmull-Rom espacial). */
    public static final String[] EASES = { "flow", "smooth", "linear", "in", "out" };

    /**
     * Filled only by of(): sorted by t, with yaw unwrapped so that neighbouring keys differ by at
     * most 180°, except across a cut.
     */
    public final List<Key> keys = new ArrayList<>();

    /** Origem do path (ou null); ponto de referência pra achar o NPC alvo mais próximo. */
    @Nullable
    private final Vec3 origin;

    private CamPath(@Nullable Vec3 origin) {
        this.origin = origin;
    }

    /**
     * Monta o path a partir do dialog: ordena por tempo e DESENROLA a yaw (sem saltar 360° ao cruzar o wrap).
     * Chaves sem Pos de 3 valores são ignoradas. Zoom ausente vale 1.0 e Ease vazio vale "flow".
     */
    public static CamPath of(CompoundTag dialog) {
        // Origin counts only with exactly 3 doubles. Otherwise it is null and find() measures from
        // the player.
        ListTag originTag = dialog.getList("Origin", Tag.TAG_DOUBLE);
        Vec3 origin = originTag.size() == 3
                ? new Vec3(originTag.getDouble(0), originTag.getDouble(1), originTag.getDouble(2)) : null;
        CamPath path = new CamPath(origin);
        ListTag list = dialog.getList("Cam", Tag.TAG_COMPOUND);
        List<Key> sorted = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag k = list.getCompound(i);
            ListTag pos = k.getList("Pos", Tag.TAG_DOUBLE);
            // A key without a full Pos is dropped, not zeroed, so it never pulls the camera to the
            // world origin.
            if (pos.size() != 3) {
                continue;
            }
            // Zoom is clamped to 0.3..8 only when present. A missing tag means 1, not the clamped
            // 0.3 floor.
            sorted.add(new Key(k.getInt("T"), new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)),
                    k.getFloat("Yaw"), k.getFloat("Pitch"), k.contains("Zoom") ? Mth.clamp(k.getFloat("Zoom"), 0.3F, 8F) : 1F,
                    k.getFloat("Roll"), k.getBoolean("Cut"),
                    k.getString("Ease").isEmpty() ? CamPath.EASES[0] : k.getString("Ease"), k.getString("Look")));
        }
        // List.sort is stable, so keys with the same T keep their NBT order.
        sorted.sort(Comparator.comparingInt(Key::t));
        float prevYaw = 0F;
        for (int i = 0; i < sorted.size(); i++) {
            Key k = sorted.get(i);
            // Unwrap: with prevYaw 170 and raw -170, wrapDegrees(-340) = 20, giving 190. The
            // camera then turns 20° instead of 340°. The first key and cut keys keep their raw yaw
            // because nothing interpolates into them.
            float yaw = (i == 0 || k.cut) ? k.yaw : prevYaw + Mth.wrapDegrees(k.yaw - prevYaw);
            prevYaw = yaw;
            path.keys.add(new Key(k.t, k.pos, yaw, k.pitch, k.zoom, k.roll, k.cut, k.ease, k.look));
        }
        return path;
    }

    public boolean isEmpty() {
        return this.keys.isEmpty();
    }

    /**
     * A câmera no instante {@code time}. Antes/depois do path fixam as extremidades; uma chave com corte segura a
     * anterior até chegar. Entre chaves interpola posição, ângulos, zoom e roll, e puxa a mira pro alvo.
     */
    @Nullable
    public Shot at(float time) {
        if (this.keys.isEmpty()) {
            return null;
        }
        int n = this.keys.size();
        // Ponto único ou antes do início: fica na primeira chave.
        if (n == 1 || time <= this.keys.get(0).t) {
            return this.shot(this.keys.get(0), this.keys.get(0).pos);
        }
        if (time >= this.keys.get(n - 1).t) {
            return this.shot(this.keys.get(n - 1), this.keys.get(n - 1).pos);
        }
        int i = 0;
        // Stops at n-2 so k2 always exists. Since time is below the last t, this finds the span
        // with k1.t <= time < k2.t.
        while (i < n - 2 && this.keys.get(i + 1).t <= time) {
            i++;
        }
        Key k1 = this.keys.get(i);
        Key k2 = this.keys.get(i + 1);
        // A cut on the arriving key means no transition: k1 is held unchanged until time reaches
        // k2.t.
        if (k2.cut) {
            return this.shot(k1, k1.pos);
        }

        // At a path end or next to a cut, the missing neighbour is replaced by the endpoint
        // itself, so the curve does not bend toward an unrelated key.
        Key k0 = (i == 0 || k1.cut) ? k1 : this.keys.get(i - 1);
        Key k3 = (i + 2 >= n || this.keys.get(i + 2).cut) ? k2 : this.keys.get(i + 2);
        float duration = k2.t - k1.t;
        // Clamping duration to at least 1 avoids division by zero when keys share the same t.
        float f = (time - k1.t) / Math.max(1, duration);
        // These two flags mirror the k0/k3 endpoint substitutions above.
        boolean sStart = i == 0 || k1.cut;
        boolean sEnd = i + 2 >= n || this.keys.get(i + 2).cut;

        // Curva de entrada do trecho (modo da chave de chegada). "flow" suaviza só as pontas do path.
        float t;
        // The arriving key's ease decides the span. Any unknown string falls to default, the same
        // as "flow".
        switch (k2.ease) {
            case "smooth":
                // Smoothstep: f = 0.25 gives 0.15625.
                t = f * f * (3F - 2F * f);
                break;
            case "linear":
                t = f;
                break;
            case "in":
                t = f * f;
                break;
            case "out":
                t = 1F - (1F - f) * (1F - f);
                break;
            default: {
                float smooth = f * f * (3F - 2F * f);
                if (sStart && sEnd) {
                    t = smooth;
                } else if (sStart) {
                    // Eased start, full speed at the end: f = 0.25 gives 0.109. Only the
                    // side touching a path end or cut is eased.
                    t = f >= 1F ? f : f * f * (2F - f);
                } else if (sEnd) {
                    t = f + f * f * (1F - f);
                } else {
                    t = f;
                }
                break;
            }
        }

        // "linear" also drops Catmull-Rom for position and angles, so k0/k3 are ignored.
        boolean linear = k2.ease.equals("linear");
        Vec3 pos = linear ? k1.pos.lerp(k2.pos, (double) t)
                : new Vec3(kb(k0.pos.x, k1.pos.x, k2.pos.x, k3.pos.x, t),
                        kb(k0.pos.y, k1.pos.y, k2.pos.y, k3.pos.y, t),
                        kb(k0.pos.z, k1.pos.z, k2.pos.z, k3.pos.z, t));
        float yaw = (float) (linear ? Mth.lerp(t, k1.yaw, k2.yaw) : kb(k0.yaw, k1.yaw, k2.yaw, k3.yaw, t));
        float pitch = (float) (linear ? Mth.lerp(t, k1.pitch, k2.pitch) : kb(k0.pitch, k1.pitch, k2.pitch, k3.pitch, t));
        // Zoom and roll always lerp between k1 and k2, in every ease mode.
        float zoom = Mth.lerp(t, k1.zoom, k2.zoom); // zoom: lerp direto
        float roll = Mth.lerp(t, k1.roll, k2.roll); // roll (inclinação) idem

        // Mira: com alvo nas duas chaves, olha pro ponto interpolado entre eles; com alvo só numa, a força da
        // mira cresce/diminui com a fração do trecho.
        Vec3 targ1 = target(k1.look);
        Vec3 targ2 = target(k2.look);
        if (targ1 != null || targ2 != null) {
            Vec3 targ = (targ1 != null && targ2 != null) ? targ1.lerp(targ2, (double) t)
                    : (targ1 != null ? targ1 : targ2);
            // Aim weight: 1 when both keys aim, fading out (1-t) when only k1 aims, fading in
            // (t) when only k2 aims.
            float aimWeight = (targ1 != null && targ2 != null) ? 1F : (targ1 != null ? 1F - t : t);
            float[] ang = lookAt(pos, targ);
            // The shortest angular difference keeps yaw continuous with the unwrapped key yaws.
            yaw += Mth.wrapDegrees(ang[0] - yaw) * aimWeight;
            pitch = Mth.lerp(aimWeight, pitch, ang[1]);
        }
        // Catmull-Rom can overshoot between keys, so pitch is clamped to the valid ±90 range here.
        return new Shot(pos, yaw, Mth.clamp(pitch, -90F, 90F), zoom, roll);
    }

    /** A câmera da chave k em posição p: mira o alvo (ângulo absoluto pela posição atual) ou usa a base. */
    private Shot shot(Key k, Vec3 p) {
        // At an endpoint, a resolved target replaces the stored angles completely rather than
        // blending with them.
        float yaw = k.yaw;
        float pitch = k.pitch;
        Vec3 targ = target(k.look);
        if (targ != null) {
            float[] ang = lookAt(p, targ);
            yaw = ang[0];
            pitch = ang[1];
        }
        return new Shot(p, yaw, pitch, k.zoom, k.roll);
    }

    /** Resolve o alvo: o olho do NPC com esse nome mais perto da origem; "" = sem alvo. */
    @Nullable
    private Vec3 target(String look) {
        if (look == null || look.isEmpty()) {
            return null;
        }
        NpcEntity npc = find(look, this.origin);
        if (npc == null) {
            return null;
        }
        // The partial tick makes the aim follow the NPC smoothly between ticks.
        return npc.getEyePosition(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }

    /**
     * O NPC com esse nome (sem cores, sem diferenciar maiúsculas) mais perto de {@code from} (null = player).
     * Varre {@code entitiesForRendering()}.
     */
    @Nullable
    public static NpcEntity find(String name, @Nullable Vec3 from) {
        Minecraft mc = Minecraft.getInstance();
        // No world or player means no lookup; callers treat null as no target.
        if (mc.level == null || mc.player == null) {
            return null;
        }
        Vec3 ref = from != null ? from : mc.player.position();
        NpcEntity exact = null;
        double exactDist = Double.MAX_VALUE;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof NpcEntity npc)) {
                continue;
            }
            // Colour codes are stripped and case is ignored, so a formatted name still matches
            // plain text.
            String nick = StringUtil.stripColor(npc.getName().getString());
            if (nick.equalsIgnoreCase(name)) {
                // Squared distance is enough for ranking. With strict <, the first entity scanned
                // wins a tie.
                double d = npc.distanceToSqr(ref);
                if (d < exactDist) {
                    exactDist = d;
                    exact = npc;
                }
            }
        }
        return exact;
    }

    /** Ângulos (yaw, pitch) pra mirar de {@code from} até {@code to}. */
    public static float[] lookAt(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        // Horizontal distance only; pitch comes from the rise over this run.
        double dist = Math.sqrt(dx * dx + dz * dz);
        // graus por radiano, na precisão de float
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90F;
        float pitch = (float) (-(Mth.atan2(dy, dist) * 57.2957763671875));
        return new float[] { yaw, pitch };
    }

    /**
     * Uniform Catmull-Rom on one axis: t = 0 returns p1 and t = 1 returns p2.
     */
    private static double kb(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5D
                * ((2D * p1)
                        + (-p0 + p2) * t
                        + (2D * p0 - 5D * p1 + 4D * p2 - p3) * t2
                        + (-p0 + 3D * p1 - 3D * p2 + p3) * t3);
    }
}
