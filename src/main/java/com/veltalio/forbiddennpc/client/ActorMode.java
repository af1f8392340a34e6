/*
 * Records a short scene acted out by the local player and turns it into NPC script steps. start or
 * startScene resets the shared static buffers. After that, tick adds one position and yaw sample
 * per call and logs changes of the held item, while onChat and onSwing log say and swing steps
 * stamped with the current sample count. stop(true) passes copies of the buffers to build, which
 * splits the track into walking and standing stretches, thins each path with simplify, and places
 * events and waits between them. The result goes either to SceneScreen as a take or into a new
 * script opened in ScriptScreen, and renderHud draws the recording banner while active.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.NpcScreen;
import com.veltalio.forbiddennpc.client.screen.SceneScreen;
import com.veltalio.forbiddennpc.client.screen.ScriptScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Режим актёра — запись сценки телом игрока: движение, повороты, чат, смена предмета
 * в руке и замахи пишутся и превращаются в список шагов сцены.
 */
public final class ActorMode {

    /**
     * Gates every entry point: tick, onChat, onSwing, stop and renderHud do nothing while it is
     * false.
     */
    private static boolean active;
    /**
     * Entity id of the NPC the recording is for, used only by renderHud to find it again; -1 until
     * the first start.
     */
    private static int npcId = -1;

    /**
     * One sample per tick call, so a sample's index in SAMPLES is its tick within the take.
     */
    private record Sample(Vec3 pos, float yaw) {}
    /**
     * A logged step plus the number of samples recorded when it happened, which places it among
     * the movement segments.
     */
    private record Act(int tick, CompoundTag step) {}

    private static final List<Sample> SAMPLES = new ArrayList<>();
    private static final List<Act> ACTS = new ArrayList<>();
    /**
     * Registry id of the item last seen in the main hand, or an empty string for an empty hand.
     */
    private static String held = "";

    // если не null — запись идёт прямо на таймлайне: итог вернётся на сцену, а не откроет скрипт
    private static String sceneActor;
    /**
     * Scene timeline tick at which this take began.
     */
    private static int sceneStart;

    /**
     * At 20 samples per second this is five minutes; tick stops and keeps the take once the limit
     * is reached.
     */
    public static final int MAX_TICKS = 6000;

    private ActorMode() {}

    public static boolean active() { return active; }

    /** Запись сценки прямо на таймлайне. */
    public static void startScene(NpcEntity npc, String actor, int startTick) {
        // start clears sceneActor, so the actor has to be set after this call.
        start(npc);
        sceneActor = actor;
        sceneStart = startTick;
    }

    /** Запись идёт на таймлайне сцены. */
    public static boolean forScene() { return active && sceneActor != null; }

    /**
     * For example, a take started at tick 100 with 40 samples recorded is at tick 140.
     */
    public static int sceneTime() { return sceneStart + SAMPLES.size(); }

    public static void start(NpcEntity npc) {
        sceneActor = null;
        Minecraft mc = Minecraft.getInstance();
        // With no player nothing starts, although sceneActor is already cleared.
        if (mc.player == null) return;
        active = true;
        npcId = npc.getId();
        SAMPLES.clear();
        ACTS.clear();
        // Seeding held with the current item keeps the first tick from logging an equip step.
        held = id(mc.player.getMainHandItem());
        // Closes any open screen so the player can move freely.
        mc.setScreen(null);
        mc.player.displayClientMessage(Component.translatable("msg.forbiddennpc.actor_start")
                .withStyle(ChatFormatting.GOLD), false);
    }

    private static String id(ItemStack stack) {
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public static void tick(LocalPlayer player) {
        if (!active) return;
        // The sample is added before the item check, so an equip step is stamped with a count that
        // includes this tick.
        SAMPLES.add(new Sample(player.position(), player.getYRot()));
        // смена предмета в руке — отдельный шаг в любой момент
        String now = id(player.getMainHandItem());
        if (!now.equals(held)) {
            held = now;
            CompoundTag s = step("equip");
            s.putString("Slot", "MAINHAND");
            // An empty hand yields an equip step with no Item key.
            if (!now.isEmpty()) s.putString("Item", now);
            ACTS.add(new Act(SAMPLES.size(), s));
        }
        // достигнут предел длины записи — стоп с сохранением
        if (SAMPLES.size() >= MAX_TICKS) stop(true);
    }

    /** Сообщение чата (не команда) пишется шагом say. */
    public static boolean onChat(String msg) {
        // Commands are not recorded; the method returns true only when the message became a say
        // step.
        if (!active || msg.startsWith("/")) return false;
        CompoundTag s = step("say");
        s.putString("Text", msg);
        ACTS.add(new Act(SAMPLES.size(), s));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.displayClientMessage(
                Component.literal("❝ " + msg).withStyle(ChatFormatting.YELLOW), true);
        return true;
    }

    /** Замах рукой — пишется шагом и проигрывается у игрока. */
    public static void onSwing() {
        if (!active) return;
        ACTS.add(new Act(SAMPLES.size(), step("swing")));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND);
    }

    private static CompoundTag step(String c) {
        CompoundTag s = new CompoundTag();
        s.putString("Do", c);
        return s;
    }

    /**
     * Rounds each coordinate to one decimal, e.g. 12.347 becomes round(123.47) = 123, then 12.3.
     */
    private static ListTag pos(Vec3 v) {
        ListTag l = new ListTag();
        l.add(DoubleTag.valueOf(Math.round(v.x * 10) / 10.0));
        l.add(DoubleTag.valueOf(Math.round(v.y * 10) / 10.0));
        l.add(DoubleTag.valueOf(Math.round(v.z * 10) / 10.0));
        return l;
    }

    public static void stop(boolean keep) {
        if (!active) return;
        active = false;
        Minecraft mc = Minecraft.getInstance();

        // на таймлайне — итог возвращается на сцену, а не открывает скрипт
        if (sceneActor != null) {
            String actor = sceneActor;
            sceneActor = null;
            // Takes shorter than 10 samples (half a second) are discarded as if keep were false.
            if (keep && SAMPLES.size() >= 10) {
                // Copies are passed because build sorts the act list. Scene takes use a fixed base
                // speed of 2.5 rather than the NPC's Speed.
                ListTag steps = build(new ArrayList<>(SAMPLES), new ArrayList<>(ACTS), 2.5f);
                SceneScreen.addRecording(actor, sceneStart, steps, SAMPLES.size());
                if (mc.player != null) mc.player.displayClientMessage(
                        Component.translatable("msg.forbiddennpc.take_saved", actor), true);
            } else if (mc.player != null) mc.player.displayClientMessage(
                    Component.translatable("msg.forbiddennpc.actor_cancel"), true);
            // The scene editor reopens whether or not the take was kept.
            if (mc.player != null) mc.setScreen(new SceneScreen(null));
            return;
        }
        if (!keep || SAMPLES.size() < 10) {
            if (mc.player != null) mc.player.displayClientMessage(
                    Component.translatable("msg.forbiddennpc.actor_cancel"), true);
            return;
        }

        // The NPC's Speed from client state is the base for relative walk speeds, with 2.5 when it
        // is absent.
        float speed = ClientNpcState.data.contains("Speed") ? ClientNpcState.data.getFloat("Speed") : 2.5f;
        ListTag acts = build(new ArrayList<>(SAMPLES), new ArrayList<>(ACTS), speed);
        // итог добавляется последним скриптом и сразу открывается в редакторе
        ListTag scripts = ClientNpcState.data.getList("Scripts", 10).copy();
        int n = 1;
        Set<String> taken = new HashSet<>();
        for (int i = 0; i < scripts.size(); i++) taken.add(scripts.getCompound(i).getString("Name"));
        while (taken.contains("actor" + n)) n++;
        CompoundTag scene = new CompoundTag();
        scene.putString("Name", "actor" + n);
        scene.putString("On", "MANUAL");
        scene.put("Steps", acts);
        // At the script limit the last existing script is dropped to make room.
        if (scripts.size() >= NpcScripts.MAX) scripts.remove(scripts.size() - 1);
        scripts.add(scene);
        NpcScreen npcScreen = new NpcScreen(14);
        // Opens the editor on the new script, which is always last.
        mc.setScreen(new ScriptScreen(npcScreen, scripts, scripts.size() - 1));
    }

    /**
     * Треки → шаги сцены.
     *  • walk — полилиния через RDP с допуском 0.6 блока;
     *  • face — только повороты больше 25°, а не джиттер каждый тик;
     *  • события чата/предметов встают на свои места по таймингу;
     *  • стоянки превращаются в wait.
     */
    static ListTag build(List<Sample> samples, List<Act> acts, float walkSpeed) {
        ListTag out = new ListTag();
        int n = samples.size();
        // 1) разметка: смещение за окно в два тика, затем склейка коротких участков
        boolean[] walking = new boolean[n];
        for (int i = 2; i < n; i++) {
            Vec3 a = samples.get(i - 2).pos(), b = samples.get(i).pos();
            // Horizontal speed averaged over two ticks: 0.1 block moved across two ticks gives
            // 0.05, above 0.04, so it counts as walking. Indices 0 and 1 stay false.
            double perTick = Math.hypot(b.x - a.x, b.z - a.z) / 2.0;
            // A vertical change of more than 0.3 over two ticks also counts as moving.
            walking[i] = perTick > 0.04 || Math.abs(b.y - a.y) > 0.3;
        }
        // короткие паузы (до 8 тиков) внутри ходьбы считаются ходьбой,
        // короткие рывки (до 6 тиков) среди стоянки — стоянкой
        smooth(walking, true, 8);
        smooth(walking, false, 6);

        // 2) границы шагов: смены режима движения + события
        TreeSet<Integer> cuts = new TreeSet<>(List.of(0, n));
        for (int i = 1; i < n; i++) if (walking[i] != walking[i - 1]) cuts.add(i);
        // Events stamped after the last sample are clamped to n, the final boundary.
        for (Act a : acts) cuts.add(Math.min(n, a.tick));

        // 3) ТП, обзор, дальше — кусок за куском
        CompoundTag tp = step("tp");
        // The result always starts with a teleport to the first position and a face step, rounded
        // to whole degrees in the range -180 to 180.
        tp.put("Pos", pos(samples.get(0).pos()));
        out.add(tp);
        CompoundTag face = step("face");
        face.putFloat("Yaw", Math.round(Mth.wrapDegrees(samples.get(0).yaw())));
        out.add(face);
        float lastYaw = samples.get(0).yaw();
        int actIdx = 0;
        Integer prev = null;
        // Sorting by tick lets the loop emit events with a single index. The sort is stable, so
        // events on the same tick keep their logged order.
        acts.sort(Comparator.comparingInt(Act::tick));

        for (int cut : cuts) {
            if (prev != null && cut > prev) {
                // Each pair of consecutive cuts is one segment. Its mode is read one tick into it,
                // clamped to the last sample.
                boolean move = walking[Math.min(prev + 1, n - 1)];
                if (move) {
                    List<Vec3> pts = new ArrayList<>();
                    // The end point is included so that consecutive walk segments join up; it is
                    // clamped because the final cut equals n.
                    for (int i = prev; i <= Math.min(cut, n - 1); i++) pts.add(samples.get(i).pos());
                    // допуск RDP — 0.6 блока
                    List<Vec3> kept = simplify(pts, 0.6);
                    // скорость — фактический темп трека относительно базовой скорости NPC
                    double length = 0;
                    for (int i = 1; i < pts.size(); i++) length += pts.get(i).distanceTo(pts.get(i - 1));
                    // Blocks per second over the segment, with at least one second in the divisor:
                    // 8 blocks over 40 ticks gives 8 / 2 = 4.
                    float actual = (float) (length / Math.max(1.0, (cut - prev) / 20.0));
                    // kept starts at index 1 because point 0 is where the NPC already stands.
                    for (int i = 1; i < kept.size(); i++) {
                        CompoundTag w = step("walk");
                        w.put("Pos", pos(kept.get(i)));
                        // Speed relative to the base, clamped to 0.3..3 and rounded to one
                        // decimal: 4 / 2.5 = 1.6. The base is floored at 0.5.
                        w.putFloat("Speed", Math.round(
                                Mth.clamp(actual / Math.max(0.5f, walkSpeed), 0.3f, 3.0f) * 10f) / 10f);
                        out.add(w);
                    }
                    // After walking, the reference yaw becomes the one at the segment's end.
                    lastYaw = samples.get(Math.min(cut, n - 1)).yaw();
                } else {
                    // стоянка: ставим поворот лишь когда взгляд реально ушёл от прошлого на >25°
                    int start = prev;
                    // Yaw is checked every 10 ticks. A turn of more than 25 degrees closes the
                    // wait accumulated so far and emits a face step, e.g. last 10 and now 40 gives
                    // a difference of 30.
                    for (int i = prev; i < cut; i += 10) {
                        float yaw = samples.get(Math.min(i, n - 1)).yaw();
                        if (Math.abs(Mth.wrapDegrees(yaw - lastYaw)) > 25) {
                            wait(out, i - start); start = i;
                            CompoundTag f = step("face");
                            f.putFloat("Yaw", Math.round(Mth.wrapDegrees(yaw)));
                            out.add(f); lastYaw = yaw;
                        }
                    }
                    // Time left after the last turn becomes a wait.
                    if (cut > start) wait(out, cut - start);
                }
            }
            while (actIdx < acts.size() && acts.get(actIdx).tick <= cut) out.add(acts.get(actIdx++).step());
            prev = cut;
        }
        while (actIdx < acts.size()) out.add(acts.get(actIdx++).step());

        // 4) соседние wait сливаются в одну паузу
        ListTag merged = new ListTag();
        for (int i = 0; i < out.size(); i++) {
            CompoundTag s = out.getCompound(i);
            if (s.getString("Do").equals("wait") && !merged.isEmpty()
                    && merged.getCompound(merged.size() - 1).getString("Do").equals("wait")) {
                CompoundTag pre = merged.getCompound(merged.size() - 1);
                // Sums are rounded to one decimal, e.g. 1.5 plus 0.8 gives 2.3.
                pre.putFloat("Sec", Math.round((pre.getFloat("Sec") + s.getFloat("Sec")) * 10f) / 10f);
            } else merged.add(s);
        }
        return merged;
    }

    /** Пауза в секундах с точностью до десятой; короче 8 тиков не пишется. */
    private static void wait(ListTag out, int ticks) {
        // Anything under 8 ticks (0.4 s) is dropped, so short stands and brief gaps between turns
        // leave no wait.
        if (ticks < 8) return;
        CompoundTag w = step("wait");
        // ticks / 2 rounded, then / 10, gives seconds to one decimal: 37 ticks gives 18.5, which
        // rounds to 19, so 1.9 s.
        w.putFloat("Sec", Math.round(ticks / 2f) / 10f);
        out.add(w);
    }

    /** Заполняет значением which короткие (до maxGap) внутренние участки с другим значением. */
    private static void smooth(boolean[] walking, boolean which, int maxGap) {
        int i = 0;
        while (i < walking.length) {
            // Runs that already hold the target value are skipped; the loop then measures the
            // following run of the other value.
            if (walking[i] == which) { i++; continue; }
            int end = i;
            while (end < walking.length && walking[end] != which) end++;
            // The run must be enclosed on both sides and no longer than maxGap. With which = true
            // and maxGap = 8, T F F F T becomes all true, but a leading or trailing run is never
            // filled.
            if (i > 0 && end < walking.length && end - i <= maxGap)
                for (int j = i; j < end; j++) walking[j] = which;
            i = end;
        }
    }

    /** Ramer–Douglas–Peucker в 3D (y с весом 0.5). */
    static List<Vec3> simplify(List<Vec3> pts, double eps) {
        // Two or fewer points are returned as a new list.
        if (pts.size() < 3) return new ArrayList<>(pts);
        int idx = -1; double max = 0;
        Vec3 a = pts.get(0), b = pts.get(pts.size() - 1);
        for (int i = 1; i < pts.size() - 1; i++) {
            double d = dist(pts.get(i), a, b);
            if (d > max) { max = d; idx = i; }
        }
        List<Vec3> out = new ArrayList<>();
        // The farthest point beyond eps splits the path. Both halves contain idx, so the left
        // half's last point is dropped to avoid a duplicate.
        if (max > eps) {
            List<Vec3> left = simplify(pts.subList(0, idx + 1), eps);
            List<Vec3> right = simplify(pts.subList(idx, pts.size()), eps);
            out.addAll(left.subList(0, left.size() - 1));
            out.addAll(right);
        } else { out.add(a); out.add(b); }
        return out;
    }

    private static double dist(Vec3 p, Vec3 a, Vec3 b) {
        double dx = b.x - a.x, dz = b.z - a.z;
        double len = dx * dx + dz * dz;
        // When a and b nearly coincide horizontally, the result is plain horizontal distance plus
        // the full vertical gap.
        if (len < 1.0e-6) return Math.hypot(p.x - a.x, p.z - a.z) + Math.abs(p.y - a.y);
        double t = Mth.clamp(((p.x - a.x) * dx + (p.z - a.z) * dz) / len, 0, 1);
        double px = a.x + t * dx, pz = a.z + t * dz, py = a.y + t * (b.y - a.y);
        // Distance to the clamped projection on segment ab plus half the vertical gap. For a =
        // (0,0,0), b = (10,0,0) and p = (5,2,1): t = 0.5, hypot(0,1) = 1, plus 0.5 × 2, which
        // gives 2.
        return Math.hypot(p.x - px, p.z - pz) + 0.5 * Math.abs(p.y - py);
    }

    public static void renderHud(GuiGraphics g) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // 20 samples per second.
        int sec = SAMPLES.size() / 20;
        // Flips every 500 ms, so the red dot blinks.
        boolean red = (System.currentTimeMillis() / 500) % 2 == 0;
        // NPC мог задиспавниться/уехать за пределы загрузки
        NpcEntity npc = mc.level != null && mc.level.getEntity(npcId) instanceof NpcEntity n ? n : null;

        MutableComponent line = Component
                .literal(red ? "● " : "  ").withStyle(ChatFormatting.RED)
                .append(Component.translatable("hud.forbiddennpc.actor_title",
                        npc != null ? npc.getDisplayName() : Component.literal("?"),
                        String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60))
                        .withStyle(ChatFormatting.WHITE));
        MutableComponent help = Component.translatable("hud.forbiddennpc.actor_help");
        int pad = 8;
        // The panel is as wide as the wider of the two lines plus padding on both sides.
        int w = Math.max(mc.font.width(line), mc.font.width(help)) + pad * 2;
        int x = g.guiWidth() / 2 - w / 2;
        g.fill(x, 4, x + w, 32, 0xC0121419);
        g.fill(x, 4, x + w, 6, 0xFFE5534B);
        g.drawCenteredString(mc.font, line, g.guiWidth() / 2, 9, 0xFFFFFFFF);
        g.drawCenteredString(mc.font, help, g.guiWidth() / 2, 20, 0xFFAAAAAA);

        // The count of logged events shows under the panel's left edge.
        g.drawString(mc.font,
                Component.translatable("hud.forbiddennpc.actor_count", ACTS.size()),
                x + pad / 2, 36, 0xFFFFD27F, true);
        // на таймлайне — текущее время сцены справа
        if (sceneActor != null) {
            MutableComponent tl = Component.translatable(
                    "hud.forbiddennpc.actor_scene", SceneScreen.time(sceneTime()));
            // Right-aligned inside the panel.
            g.drawString(mc.font, tl, x + w - pad / 2 - mc.font.width(tl), 36, 0xFF7CE0A8, true);
        }
    }
}
