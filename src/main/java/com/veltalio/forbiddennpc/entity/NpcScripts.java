package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.network.InfoPayload;
import com.veltalio.forbiddennpc.scene.SceneServer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Brick-based scripting: trigger-driven programs built from step bricks.
 *
 * A {@link Script} is a trigger ({@link On}) plus step bricks. Running one
 * creates a {@link Run} — its own little frame stack (repeat, if, random and
 * group push frames on it) executing up to 64 bricks per tick. Brick errors
 * are silent on purpose: one broken brick must never break the NPC. */
public class NpcScripts {
    /** Every trigger that can fire a script. */
    public enum On {CLICK, NEAR, LEAVE, TIMER, TIME, SPAWN, HURT, DEATH, NODE, POINT, TRADE, SIGNAL, MANUAL, MEET}

    /** Every step brick a script can order. */
    public static final String[] STEPS = {
            "say", "chat", "actionbar", "title", "wait", "anim", "stopanim",
            "walk", "tp", "face", "swing", "style", "skin", "mood", "sound",
            "particle", "flag", "var", "take", "give", "cmd", "dialog", "trade",
            "path", "signal", "run", "stop",
            "if", "repeat", "random", "group",
            "equip", "rename", "glow", "hold", "lines", "scene", "quest"};
    /** Steps removed by strip() and reported by hasPrivileged(). */
    public static final Set<String> PRIVILEGED = Set.of("cmd", "give");
    /** Steps carrying nested brick lists. */
    public static final Set<String> BLOCKS = Set.of("if", "repeat", "random", "group");

    /**
     * MAX caps the scripts loaded per NPC. MAX_STEPS and MAX_DEPTH cap the bricks kept by trim().
     * PER_TICK is each run's brick budget per tick. MAX_RUNS caps both concurrent runs and frames
     * per run.
     */
    public static final int MAX = 32;
    public static final int MAX_STEPS = 256;
    public static final int MAX_DEPTH = 8;
    public static final int PER_TICK = 64;
    public static final int MAX_RUNS = 16;

    /** One brick program with its trigger. */
    public static class Script {
        public String name = "";
        public On on = On.CLICK;
        public String arg = "";           // trigger argument, e.g. a signal name or a time
        public float range = 5f;
        public int every = 10;            // timer, seconds
        public String cond = "";          // gate tested before starting
        public boolean once;              // per player, never again
        public int cooldown;              // seconds
        public boolean enabled = true;    // off = skipped, kept for editing
        public boolean override;          // CLICK: replace the click dialogue entirely
        public boolean hold = true;       // keep named partners held while running
        public int chance = 100;          // percent, rolled when an eligible trigger fires
        public ListTag steps = new ListTag();
        /** A conversation the bricks belong to; its Partner/Others names are
         * held as partners while the script runs. Empty = plain bricks. */
        public CompoundTag convo = new CompoundTag();
        /** Dialogue answer keys ("node/index") -> their own step chains:
         * answering fires that chain. */
        public CompoundTag links = new CompoundTag();
        /** Editor-only canvas positions (Sx/Sy/Ex/Ey, DlgPos) — round-tripped
         * so a save keeps them. */
        public CompoundTag editor = new CompoundTag();

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", name);
            tag.putString("On", on.name());
            if (!arg.isEmpty()) tag.putString("Arg", arg);
            // Range is written only for the triggers that measure distance. Load falls back to 5
            // for the rest.
            if (on == On.NEAR || on == On.LEAVE || on == On.SIGNAL || on == On.MEET)
                tag.putFloat("Range", range);
            if (chance < 100) tag.putInt("Chance", chance);
            if (on == On.TIMER) tag.putInt("Every", every);
            if (!cond.isEmpty()) tag.putString("Cond", cond);
            if (once) tag.putBoolean("Once", true);
            if (cooldown > 0) tag.putInt("Cooldown", cooldown);
            if (!enabled) tag.putBoolean("Enabled", false);
            if (override) tag.putBoolean("Override", true);
            if (!hold) tag.putBoolean("Hold", false);
            tag.put("Steps", steps.copy());
            if (!convo.isEmpty()) tag.put("Convo", convo.copy());
            if (!links.isEmpty()) tag.put("DlgLinks", links.copy());
            // Editor keys are written flat at the top level. load() reads back only Sx, Sy, Ex, Ey
            // and DlgPos.
            for (String key : editor.getAllKeys()) tag.put(key, editor.get(key).copy());
            return tag;
        }

        public static Script load(CompoundTag tag) {
            Script s = new Script();
            s.name = cut(tag.getString("Name"), 40);
            try {
                // An unknown or missing trigger name loads as CLICK.
                s.on = On.valueOf(tag.getString("On").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                s.on = On.CLICK;
            }
            s.arg = cut(tag.getString("Arg"), 64);
            s.range = tag.contains("Range") ? Mth.clamp(tag.getFloat("Range"), 1f, 64f) : 5f;
            s.every = tag.contains("Every") ? Mth.clamp(tag.getInt("Every"), 1, 86400) : 10;
            s.cond = cut(tag.getString("Cond"), 256);
            s.once = tag.getBoolean("Once");
            s.cooldown = Mth.clamp(tag.getInt("Cooldown"), 0, 86400);
            // Enabled and Hold default to true when absent, matching save(), which writes them
            // only when false.
            s.enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
            s.override = tag.getBoolean("Override");
            s.hold = !tag.contains("Hold") || tag.getBoolean("Hold");
            s.chance = tag.contains("Chance") ? Mth.clamp(tag.getInt("Chance"), 0, 100) : 100;
            s.steps = trim(tag.getList("Steps", Tag.TAG_COMPOUND), 0, new int[]{0});
            s.convo = tag.getCompound("Convo").copy();
            // Sanitise like steps: same depth/size caps, since dialogue answer
            // steps run server-side.
            CompoundTag rawLinks = tag.getCompound("DlgLinks");
            // One budget is shared by all answer links, so together they hold at most MAX_STEPS
            // bricks. The script's own Steps have a separate budget.
            int[] budget = {0};
            for (String key : rawLinks.getAllKeys()) {
                // break, not continue: the first key over 48 characters ends the scan, and later
                // keys are lost. Which keys survive the 64-key cap follows the compound's key
                // iteration order.
                if (s.links.size() >= 64 || key.length() > 48) break;
                ListTag lst = NpcScripts.trim(rawLinks.getList(key, Tag.TAG_COMPOUND), 0, budget);
                if (!lst.isEmpty()) s.links.put(key, lst);
            }
            for (String key : new String[]{"Sx", "Sy", "Ex", "Ey"})
                if (tag.contains(key)) s.editor.putFloat(key, tag.getFloat(key));
            // Per-conversation map offsets, kept for the editor only; past 128
            // entries the layout is dropped.
            CompoundTag rawPos = tag.getCompound("DlgPos");
            if (!rawPos.isEmpty() && rawPos.size() <= 128)
                s.editor.put("DlgPos", rawPos.copy());
            return s;
        }
    }

    private static String cut(String s, int n) {
        return s.length() > n ? s.substring(0, n) : s;
    }

    /** Cap runtime cost: copies the list with at most MAX_STEPS bricks in total
     * and nested block lists no deeper than MAX_DEPTH. */
    private static ListTag trim(ListTag in, int depth, int[] count) {
        ListTag out = new ListTag();
        // count is shared across the whole recursion, so MAX_STEPS caps bricks in all nested lists
        // together. Once it hits 256, remaining siblings and deeper bricks are dropped.
        for (int i = 0; i < in.size() && count[0] < MAX_STEPS; i++) {
            CompoundTag unit = in.getCompound(i).copy();
            // A block brick is counted before its children, so it always survives even when its
            // body gets cut by the budget.
            count[0]++;
            for (String key : new String[]{"Steps", "Then", "Else"}) {
                if (unit.contains(key)) {
                    // A list that would sit at depth MAX_DEPTH or deeper is removed outright. Top
                    // level is depth 0, so nested lists down to depth 7 are kept.
                    if (depth + 1 >= MAX_DEPTH) unit.remove(key);
                    else unit.put(key, trim(unit.getList(key, Tag.TAG_COMPOUND), depth + 1, count));
                }
            }
            out.add(unit);
        }
        return out;
    }

    /** Strip privileged steps from a list AND every nested block of it, at
     * every depth — not just top level. Returns true if anything was removed. */
    public static boolean strip(ListTag steps) {
        boolean removed = false;
        // Walks backwards so that removing index i never shifts an entry not yet visited.
        for (int i = steps.size() - 1; i >= 0; i--) {
            CompoundTag step = steps.getCompound(i);
            if (PRIVILEGED.contains(step.getString("Do").toLowerCase(Locale.ROOT))) {
                steps.remove(i);
                removed = true;
                continue;
            }
            // Recurses into the nested lists as stored, so privileged bricks inside blocks, None
            // branches and answers are removed in place.
            for (ListTag nested : children(step)) removed |= strip(nested);
        }
        return removed;
    }

    /** Every nested brick list of a step: block bodies, an ask's None branch
     * and the Steps of each of its Answers. */
    private static List<ListTag> children(CompoundTag step) {
        List<ListTag> out = new ArrayList<>();
        // Includes None and Answers, the branches of an ask brick, so strip() and hasPrivileged()
        // see inside ask bricks too.
        for (String key : new String[]{"Steps", "Then", "Else", "None"})
            if (step.contains(key)) out.add(step.getList(key, Tag.TAG_COMPOUND));
        ListTag answers = step.getList("Answers", Tag.TAG_COMPOUND);
        for (int i = 0; i < answers.size(); i++)
            out.add(answers.getCompound(i).getList("Steps", Tag.TAG_COMPOUND));
        return out;
    }

    /** strip() across the Steps and dialogue answer links of every script in a save. */
    public static boolean stripAll(ListTag scripts) {
        boolean removed = false;
        for (int i = 0; i < scripts.size(); i++) {
            CompoundTag script = scripts.getCompound(i);
            removed |= strip(script.getList("Steps", Tag.TAG_COMPOUND));
            CompoundTag links = script.getCompound("DlgLinks");
            for (String key : links.getAllKeys())
                removed |= strip(links.getList(key, Tag.TAG_COMPOUND));
        }
        return removed;
    }

    /** Whether any privileged step is present, at any depth. */
    public static boolean hasPrivileged(ListTag steps) {
        for (int i = 0; i < steps.size(); i++) {
            CompoundTag step = steps.getCompound(i);
            if (PRIVILEGED.contains(step.getString("Do").toLowerCase(Locale.ROOT))) return true;
            for (ListTag nested : children(step))
                if (hasPrivileged(nested)) return true;
        }
        return false;
    }

    // ---- state (server side, per NPC) ----

    public final List<Script> list = new ArrayList<>();
    /** Text variables edited by var bricks, capped in size. */
    public final Map<String, String> vars = new HashMap<>();

    public ListTag save() {
        ListTag out = new ListTag();
        for (Script script : list) out.add(script.save());
        return out;
    }

    public void load(ListTag tag) {
        list.clear();
        // Scripts past MAX are dropped. Runs and the near/meet/cooldown maps are keyed to the old
        // Script objects, so they are cleared with them.
        for (int i = 0; i < tag.size() && i < MAX; i++) list.add(Script.load(tag.getCompound(i)));
        runs.clear();
        near.clear();
        last.clear();
        met.clear();
    }

    public CompoundTag saveVars() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, String> e : vars.entrySet()) tag.putString(e.getKey(), e.getValue());
        return tag;
    }

    public void loadVars(CompoundTag tag) {
        vars.clear();
        for (String key : tag.getAllKeys())
            if (vars.size() < 128) vars.put(cut(key, 32), cut(tag.getString(key), 128));
    }

    /** `name op value` or a bare truthy name. Compares as numbers when both
     * sides parse (an unset var counts as 0), otherwise falls back to a text
     * equality test. A bare name is true unless unset, "0" or "false". */
    public boolean testVar(String cond) {
        // Two-character operators are tried before "=", ">" and "<" so "hp>=5" splits as hp / >= /
        // 5 rather than "hp>" / = / 5. An operator at index 0 has no name in front of it and is
        // passed over.
        for (String op : new String[]{">=", "<=", "!=", "=", ">", "<"}) {
            int i = cond.indexOf(op);
            if (i <= 0) continue;
            String name = cond.substring(0, i);
            String cur = vars.getOrDefault(name, "");
            String rhs = cond.substring(i + op.length());
            Double a = num(cur);
            Double b = num(rhs);
            // An unset var counts as 0 only when the other side is numeric. With kills unset,
            // "kills<1" is true, while "mood=happy" compares "" with "happy" as text.
            if (a == null && cur.isEmpty()) a = 0d;
            if (a != null && b != null) {
                return switch (op) {
                    case ">=" -> a >= b;
                    case "<=" -> a <= b;
                    case "!=" -> !a.equals(b);
                    case "=" -> a.equals(b);
                    case ">" -> a > b;
                    default -> a < b;
                };
            }
            // Text fallback ignores case. "=" and every ordered operator mean equal here, and only
            // "!=" means not equal.
            return op.equals("!=") != cur.equalsIgnoreCase(rhs);
        }
        String cur = vars.getOrDefault(cond, "");
        return !cur.isEmpty() && !cur.equals("0") && !cur.equalsIgnoreCase("false");
    }

    @Nullable
    private static Double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whole numbers print without a fraction: a counted var reads "7", not "7.0". */
    private static String fmtNum(double d) {
        // The 1e15 bound keeps the long cast exact. 7.0 prints "7", 2.5 prints "2.5".
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    // ---- runtime ----

    /** A running step list plus how many more times to play it (0 = forever),
     * the name of the nested-steps key it sits under (empty = top level), and
     * the index of the chosen child when a random pick pushed it (for the
     * debug path). */
    private static class Frame {
        final ListTag steps;
        int i;
        int left;
        String key = "";
        /**
         * Set only by random, and -1 everywhere else.
         */
        int base = -1;

        Frame(ListTag steps, int plays) {
            this.steps = steps;
            this.left = plays;
        }
    }

    /** One running script: its own little block-stack machine. */
    private static class Run {
        final Script script;
        final ArrayDeque<Frame> stack = new ArrayDeque<>();
        @Nullable
        final UUID player;
        int wait;
        @Nullable
        Vec3 goal; // walk target the run waits for
        @Nullable
        NpcEntity walker; // who's walking to the goal
        double goalSpeed = 1.0;
        int goalTicks;
        boolean hold;
        final Set<NpcEntity> partners = new HashSet<>(); // named others, held while the run holds
        @Nullable CompoundTag askStep;
        int[] askMap = new int[0];
        int answer = -2;
        int askTicks;

        Run(Script script, @Nullable UUID player) {
            this.script = script;
            this.player = player;
            this.hold = script.hold;
            stack.push(new Frame(script.steps, 1));
        }
    }

    private final List<Run> runs = new ArrayList<>();
    private final Map<Script, Set<UUID>> near = new HashMap<>();
    private final Map<String, Long> last = new HashMap<>();
    private final Map<Script, Long> met = new HashMap<>();
    private long lastDay = -1;
    private boolean overrideClick;

    /** True while any hold-flagged run is active. */
    public boolean holds() {
        for (Run run : runs) if (run.hold) return true;
        return false;
    }

    /** True while a script with this name is still running. */
    public boolean running(String name) {
        for (Run run : runs) if (run.script.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    public int runCount() {
        return runs.size();
    }

    public void stopAll() {
        runs.clear();
    }

    /** A one-shot: the given step tag run as a script body. */
    public void runTemp(CompoundTag body, @Nullable ServerPlayer player) {
        if (runs.size() >= MAX_RUNS) return;
        Script script = new Script();
        script.name = "~";
        // A Say one-shot doesn't hold; every other one-shot does.
        script.hold = !body.getString("Do").equals("say");
        CompoundTag step = body.copy();
        // A walk one-shot always waits for arrival, whatever its own Wait says.
        if (step.getString("Do").equals("walk")) step.putBoolean("Wait", true);
        script.steps.add(step);
        runs.add(new Run(script, player != null ? player.getUUID() : null));
    }

    /** A conversation answer: start the bricks linked to this exact answer. */
    public void dialogAnswer(NpcEntity self, String node, int index, @Nullable ServerPlayer player) {
        String key = node + "/" + index;
        for (Script script : list) {
            if (!script.enabled || !script.links.contains(key)) continue;
            if (runs.size() >= MAX_RUNS) return;
            Script run = new Script();
            run.name = script.name;
            run.hold = script.hold;
            run.convo = script.convo;
            // Each matching script starts its own run. The link list is used directly, and no
            // partners are held until a brick names one.
            run.steps = script.links.getList(key, Tag.TAG_COMPOUND);
            runs.add(new Run(run, player != null ? player.getUUID() : null));
        }
    }

    /** Start a script by exact name. Ignores the trigger's conditions, chance,
     * once and cooldown. */
    public boolean runNamed(NpcEntity self, String name, @Nullable ServerPlayer player) {
        for (Script script : list) {
            if (!script.name.equalsIgnoreCase(name)) continue;
            // Only the first script with that name starts, with all gates skipped.
            start(self, script, player, true);
            return true;
        }
        return false;
    }

    /** Fire a trigger: start every enabled script matching on+arg, subject to
     * once / cooldown / conditions. Returns whether a CLICK script overrides
     * the click. */
    public boolean fire(NpcEntity self, On on, String arg, @Nullable ServerPlayer player) {
        // Reset per call, so the return value reflects only this fire.
        overrideClick = false;
        for (Script script : list) {
            if (!script.enabled || script.on != on) continue;
            // TIME scripts carry a clock string in arg, so arg is not compared for them. Every
            // other trigger matches an empty arg or a case-insensitive equal one.
            if (script.arg.isEmpty() || script.arg.equalsIgnoreCase(arg) || on == On.TIME)
                start(self, script, player, false);
        }
        return overrideClick;
    }

    private void start(NpcEntity self, Script script, @Nullable ServerPlayer player, boolean link) {
        if (!link) {
            if (!script.cond.isEmpty() && !self.test(script.cond, player)) return;
            // Chance rolls before once/cooldown are consumed: a fumbled proc
            // must not lock a one-shot script out for the player forever.
            if (script.chance < 100 && self.getRandom().nextInt(100) >= script.chance) return;
            // Runs without a player share one cooldown key, the name followed by "|" and nothing
            // else.
            String key = script.name + '|' + (player != null ? player.getUUID() : "");
            if (script.once && player != null && self.hasFlag(player, "script:" + script.name))
                return;
            if (runs.size() >= MAX_RUNS && runs.stream().noneMatch(r -> r.script == script)) return;
            if (script.cooldown > 0) {
                Long prev = last.get(key);
                long now = self.level().getGameTime();
                // Cooldown is in seconds against game ticks: 30 s is 600 ticks. The stamp is
                // written as soon as the check passes.
                if (prev != null && now - prev < script.cooldown * 20L) return;
                last.put(key, now);
            }
            // The once flag is set only when a player is known, so player-less triggers never
            // lock.
            if (script.once && player != null)
                self.setFlag(player, "script:" + script.name, true);
        }
        // Removal is by Script identity, so restarting replaces only this script's own run.
        // One-shots from runTemp and dialogAnswer build fresh Script objects and are never
        // replaced this way.
        runs.removeIf(r -> r.script == script); // restarting replaces
        if (runs.size() >= MAX_RUNS) return;
        // overrideClick is raised only when the run is actually created, after every gate and the
        // MAX_RUNS check.
        if (script.on == On.CLICK && script.override) overrideClick = true;
        Run run = new Run(script, player != null ? player.getUUID() : null);
        // Hold every named partner of the conversation while the run lasts.
        if (run.hold && !script.convo.isEmpty() && self.level() instanceof ServerLevel sl) {
            for (String name : talkers(script.convo)) {
                NpcEntity partner = find(sl, self, name);
                if (partner != null && partner != self) {
                    run.partners.add(partner);
                    // holdFor(10) covers the partner until tick() starts refreshing it with
                    // holdFor(5) each tick.
                    partner.holdFor(10);
                }
            }
        }
        runs.add(run);
    }

    /** Every partner name a conversation speaks as — the single-partner field
     * plus the Others list. */
    public static List<String> talkers(CompoundTag convo) {
        List<String> out = new ArrayList<>();
        if (!convo.getString("Partner").isEmpty()) out.add(convo.getString("Partner"));
        ListTag others = convo.getList("Others", Tag.TAG_STRING);
        for (int i = 0; i < others.size(); i++)
            if (!others.getString(i).isEmpty()) out.add(others.getString(i));
        return out;
    }

    /** OnMeet: when the named partner (arg, else the convo's Partner) is within
     * range, start the script — NPC↔NPC, no click. Meetings of one script are
     * at least max(cooldown, 30) seconds apart. */
    private void tickMeet(NpcEntity self, ServerLevel level, Script script) {
        if (self.tickCount % 10 != 0 || self.busy()) return; // throttled pair check
        String targetName = script.arg.isEmpty() ? script.convo.getString("Partner") : script.arg;
        if (targetName.isEmpty()) return;
        long now = level.getGameTime();
        Long prev = met.get(script);
        // Meetings are spaced by the longer of the cooldown and 30 s. A 10 s cooldown still waits
        // 600 ticks.
        if (prev != null && now - prev < Math.max(script.cooldown, 30) * 20L) return;
        // Finds the nearest NPC with that name within 128 blocks. The tighter script range is
        // checked after.
        NpcEntity other = find(level, self.position(), targetName);
        if (other == null || other == self || other.busy()) return;
        if (other.distanceToSqr(self) > script.range * script.range) return;
        met.put(script, now);
        other.holdFor(40);
        // The runner is the nearest player within 32 blocks, or null when none, so player-only
        // bricks in the script are skipped.
        start(self, script, nearest(self, 32), false);
    }

    public void tick(NpcEntity self) {
        if (list.isEmpty() && runs.isEmpty()) return; // fast path: no scripts
        ServerLevel level = (ServerLevel) self.level();
        // spawn fires once, on the second tick
        if (self.tickCount == 2) fire(self, On.SPAWN, "", null);
        for (Script script : list) {
            if (!script.enabled) continue;
            switch (script.on) {
                case NEAR, LEAVE -> {
                    if (self.tickCount % 5 != 0) break;
                    Set<UUID> was = near.computeIfAbsent(script, s -> new HashSet<>());
                    Set<UUID> now = new HashSet<>();
                    // The box query is coarse. The distance check below makes the area a sphere of
                    // the script's range.
                    for (Player p : level.getEntitiesOfClass(Player.class, self.getBoundingBox().inflate(script.range))) {
                        if (p.isSpectator() || p.distanceToSqr(self) > script.range * script.range) continue;
                        now.add(p.getUUID());
                        // On the first scan the previous set is empty, so everyone already in
                        // range counts as arriving.
                        if (script.on == On.NEAR && !was.contains(p.getUUID()) && p instanceof ServerPlayer sp)
                            start(self, script, sp, false);
                    }
                    if (script.on == On.LEAVE)
                        for (UUID id : was)
                            if (!now.contains(id) && level.getPlayerByUUID(id) instanceof ServerPlayer sp)
                                start(self, script, sp, false);
                    near.put(script, now);
                }
                case TIMER -> {
                    // every is at least 1 after load, so the modulus is never 0. 10 s fires on
                    // each 200th tick.
                    if (self.tickCount % (script.every * 20) == 0)
                        start(self, script, nearest(self, 32), false);
                }
                case MEET -> tickMeet(self, level, script);
            }
        }
        // keep partners of holding runs held
        for (Run run : runs) {
            if (!run.hold) continue;
            run.partners.removeIf(p -> !p.isAlive());
            for (NpcEntity p : run.partners) p.holdFor(5);
        }
        // game-time clock: cross a "HH:MM" since last scan
        long dayTime = level.getDayTime() % 24000L;
        // lastDay starts at -1, so the first tick only records the time and never fires TIME
        // scripts.
        if (lastDay >= 0 && dayTime != lastDay) {
            for (Script script : list) {
                if (!script.enabled || script.on != On.TIME) continue;
                int t = clock(script.arg);
                if (t < 0) continue;
                boolean hit = lastDay < dayTime ? t > lastDay && t <= dayTime : t > lastDay || t <= dayTime;
                // a day jump (time set) crosses far more than a tick — ignore stale skips
                if (hit && (dayTime - lastDay + 24000L) % 24000L < 1200)
                    start(self, script, nearest(self, 32), false);
            }
        }
        lastDay = dayTime;
        // Debug data goes out every 4 ticks, and only while someone has watched within the last 4
        // s.
        if (!watchers.isEmpty() && self.tickCount % 4 == 0) sendWatch(self, level);
        if (runs.isEmpty()) return;
        // The budget is not shared: each run gets its own PER_TICK bricks every tick.
        int budget = PER_TICK; // per running script
        // Iterates a copy because bricks can add or remove runs mid-loop. A signal with Self, for
        // example, fires this NPC's own scripts and start() replaces runs. A run removed that way
        // is skipped.
        for (Run run : new ArrayList<>(runs)) {
            if (!runs.contains(run)) continue;
            if (!step(self, level, run, budget)) runs.remove(run);
        }
    }

    /** "HH:MM" -> a game-time tick (6:00 is 0), or -1 when unparseable. */
    public static int clock(String arg) {
        try {
            // A bare hour such as "7" is read as 7:00. Anything unparseable, including an empty
            // arg, ends in the catch.
            String[] hm = arg.trim().split(":");
            int hours = Integer.parseInt(hm[0]);
            int minutes = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) return -1;
            // 6:00 maps to 0 and each hour is 1000 ticks. 13:30 gives (18000 + 13000 + 500) %
            // 24000 = 7500. Minutes round down: 1 minute is 16 ticks.
            return (18000 + hours * 1000 + minutes * 1000 / 60) % 24000;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Nullable
    private static ServerPlayer nearest(NpcEntity self, double range) {
        return self.level().getNearestPlayer(self, range) instanceof ServerPlayer sp ? sp : null;
    }

    /** Run steps until the budget is spent or the run blocks. Returns false
     * once the run is finished. Erroring steps are skipped silently. */
    private boolean step(NpcEntity self, ServerLevel level, Run run, int budget) {
        // an open Ask blocks the run until an answer lands or it times out
        if (run.askStep != null) {
            // answer -2 means still waiting. The countdown runs only while nothing has arrived,
            // and reaching 0 forces -1, which takes the None branch.
            if (run.answer == -2) {
                if (--run.askTicks > 0) return true;
                run.answer = -1;
            }
            CompoundTag ask = run.askStep;
            int answer = run.answer;
            // Cleared before pushing the branch, so the new frame runs in this same tick instead
            // of re-entering the ask.
            run.askStep = null;
            run.answer = -2;
            ListTag answers = ask.getList("Answers", Tag.TAG_COMPOUND);
            // a valid answer runs its own steps; a timeout or bogus index runs None
            if (answer >= 0 && answer < answers.size())
                push(run, answers.getCompound(answer).getList("Steps", Tag.TAG_COMPOUND), 1,
                        "Answers/" + answer + "/Steps", -1);
            else
                push(run, ask.getList("None", Tag.TAG_COMPOUND), 1, "None", -1);
        }
        if (run.wait > 0) {
            run.wait--;
            return true;
        }
        if (run.goal != null) {
            // A walker that died mid-walk is replaced by this NPC for the distance check.
            NpcEntity walker = run.walker != null && run.walker.isAlive() ? run.walker : self;
            // 1.44 is 1.2 blocks squared. The walk also ends when goalTicks runs out, so an
            // unreachable goal can't stall the run forever.
            if (walker.position().distanceToSqr(run.goal) < 1.44 || --run.goalTicks <= 0) {
                walker.getNavigation().stop();
                run.goal = null;
            } else {
                // re-issue the walk when navigation finished early, and every 2 seconds
                if (walker.getNavigation().isDone() || walker.tickCount % 40 == 0)
                    walker.scriptWalk(run.goal, run.goalSpeed);
                return true;
            }
        }
        ServerPlayer player = run.player != null
                && level.getPlayerByUUID(run.player) instanceof ServerPlayer sp ? sp : null;
        for (int n = 0; n < budget; n++) {
            Frame frame = run.stack.peek();
            if (frame == null) return false;
            if (frame.i >= frame.steps.size()) {
                // left counts plays still owed. A repeat of 3 pops after its third pass (3→2→1→0).
                // left 0 never pops.
                if (frame.left != 0 && --frame.left <= 0) {
                    run.stack.pop();
                    continue;
                }
                frame.i = 0;
                if (frame.steps.isEmpty()) return false; // repeating nothing: don't spin
                // An endless frame gives up the tick after each full pass, so a loop with no waits
                // can't eat the whole budget in one tick.
                if (frame.left == 0) return true; // endless loop: one pass per tick
                continue;
            }
            CompoundTag unit = frame.steps.getCompound(frame.i++);
            try {
                // Only a Stop brick or a failed Need take returns false here. Exceptions fall
                // through to the next brick.
                if (!exec(self, level, run, unit, player)) return false;
            } catch (RuntimeException ignored) {
                // one bad brick never takes out the rest
            }
            // Any brick that sets a wait, a walk goal or an open ask ends this run's tick right
            // after it executes.
            if (run.wait > 0 || run.goal != null || run.askStep != null) return true;
        }
        return true;
    }

    // ---- asks ----

    /** Open Ask dialogs -> their waiting runs, across the whole server. */
    private static final Map<NpcDialog, Run> ASKS = new WeakHashMap<>();

    /** A client answer arrived: record it so the run branches on its next step. */
    public static boolean answerAsk(NpcDialog dialog, int answer) {
        // The dialog's entry is removed on first answer, so a second answer for the same dialog
        // returns false.
        Run run = ASKS.remove(dialog);
        if (run == null || run.askStep == null) return false;
        // The client answers by shown position. askMap turns that into the index in the step's
        // Answers list, and anything out of range becomes -1, the None branch.
        run.answer = answer >= 0 && answer < run.askMap.length ? run.askMap[answer] : -1;
        return true;
    }

    private void push(Run run, ListTag steps, int plays) {
        push(run, steps, plays, "", -1);
    }

    private void push(Run run, ListTag steps, int plays, String key, int base) {
        // The frame stack reuses MAX_RUNS as its depth cap. Past 16 frames, or with an empty list,
        // the push is silently skipped and the brick acts as a no-op.
        if (run.stack.size() >= MAX_RUNS || steps.isEmpty()) return;
        Frame frame = new Frame(steps, plays);
        frame.key = key;
        frame.base = base;
        run.stack.push(frame);
    }

    // ---- brick helpers ----

    /** Resolve a step's actor — "" is this NPC, anything else is the nearest
     * NPC with that name within 128 blocks. */
    @Nullable
    public static NpcEntity find(ServerLevel level, NpcEntity self, String name) {
        name = StringUtil.stripColor(name).trim();
        if (name.isEmpty()) return self;
        return find(level, self.position(), name);
    }

    /** The nearest NPC with this display or raw name within 128 blocks of a point. */
    @Nullable
    public static NpcEntity find(ServerLevel level, Vec3 near, String name) {
        name = StringUtil.stripColor(name).trim();
        if (name.isEmpty()) return null;
        NpcEntity best = null;
        double bestD = 128.0 * 128.0;
        for (NpcEntity found : level.getEntitiesOfClass(NpcEntity.class,
                new AABB(near, near).inflate(128))) {
            // Matches the colour-stripped display name or the raw name, ignoring case. On equal
            // distance the first one found wins.
            if (!StringUtil.stripColor(found.getName().getString()).equalsIgnoreCase(name)
                    && !found.getRawName().equalsIgnoreCase(name)) continue;
            double d = found.position().distanceToSqr(near);
            if (d < bestD) {
                bestD = d;
                best = found;
            }
        }
        return best;
    }

    /** Ticks a bubble of this much text stays up, scaled by the NPC's bubble
     * settings. */
    public static int bubbleTicks(NpcEntity npc, String text) {
        NpcLook.Bubble b = npc.getLook().bubble;
        boolean slow = text.startsWith("{slow}");
        int chars = text.length() * 2 + (b.anim.equals("type") || b.anim.equals("typepop") ? text.length() : 0)
                + (slow ? text.length() * 2 : 0);
        // Ten characters with a plain bubble and time 1.0 give (40 + 20) × 1 = 60 ticks. A "type"
        // or "typepop" bubble adds 10, giving 70. The result stays within 30..1000.
        return Mth.clamp(Math.round((40 + chars) * b.time), 30, 1000);
    }

    /** Debug watchers and when they last asked, in milliseconds. */
    private final Map<UUID, Long> watchers = new HashMap<>();

    public void watch(ServerPlayer who) {
        watchers.put(who.getUUID(), System.currentTimeMillis());
    }

    private void sendWatch(NpcEntity self, ServerLevel level) {
        long now = System.currentTimeMillis();
        // A watcher must call watch() again within 4 s or is dropped.
        watchers.values().removeIf(t -> now - t > 4000); // stopped watching
        if (watchers.isEmpty()) return;
        CompoundTag data = new CompoundTag();
        data.putInt("Npc", self.getId());
        ListTag runList = new ListTag();
        for (Run run : runs) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", run.script.name);
            entry.putString("Path", path(run));
            entry.putInt("Wait", run.goal != null ? -1 : run.wait);
            runList.add(entry);
        }
        data.put("Runs", runList);
        data.put("Vars", saveVars());
        for (UUID id : watchers.keySet())
            if (level.getPlayerByUUID(id) instanceof ServerPlayer sp)
                PacketDistributor.sendToPlayer(sp, new InfoPayload("script_debug", data.copy()));
    }

    /** Brick path of a run's current position, e.g. "6/Then/0"; stops at the
     * first nested frame without a key. */
    private static String path(Run run) {
        StringBuilder out = new StringBuilder();
        var it = run.stack.descendingIterator();
        // The descending iterator walks from the root frame up to the innermost frame.
        for (boolean root = true; it.hasNext(); root = false) {
            Frame frame = it.next();
            // Frames hold the index of the next brick, so i - 1 is the one running. A random pick
            // reports its chosen child instead.
            int at = frame.base >= 0 ? frame.base : Math.max(0, frame.i - 1);
            if (root) out.append(at);
            else if (frame.key.isEmpty()) break; // a transient frame (lines/run)
            else out.append('/').append(frame.key).append('/').append(at);
        }
        return out.toString();
    }

    /** A step's text with tags resolved and '&' colour codes applied. */
    private String text(NpcEntity self, CompoundTag step, String key, @Nullable ServerPlayer player) {
        // '&' is swapped after filling, so '&' inside a var value or player name also becomes a
        // colour code.
        return fill(self, step.getString(key), player).replace('&', '§');
    }

    /** Resolve tags in any authored text: {player}, {npc}, {time}, {var:name}. */
    public String fill(NpcEntity self, String s, @Nullable ServerPlayer player) {
        if (s.indexOf('{') < 0) return s; // the common case never allocates
        // With no player, "{player}" is left in the text as written.
        if (player != null) s = s.replace("{player}", player.getGameProfile().getName());
        if (s.contains("{time}")) {
            // The inverse of clock(): day time 7500 becomes 13500, printed "13:30".
            long day = (self.level().getDayTime() + 6000) % 24000;
            s = s.replace("{time}", String.format(Locale.ROOT, "%d:%02d", day / 1000, day % 1000 * 60 / 1000));
        }
        s = s.replace("{npc}", self.getRawName());
        // Rescans from the start after each substitution, so a var value containing "{var:"
        // expands too. The 16-step limit bounds that, and an unclosed tag stops the loop.
        for (int n = 0, i; (i = s.indexOf("{var:")) >= 0 && n++ < 16; ) {
            int close = s.indexOf('}', i);
            if (close < 0) break;
            s = s.substring(0, i) + vars.getOrDefault(s.substring(i + 5, close), "") + s.substring(close + 1);
        }
        return s;
    }

    private static float num(CompoundTag step, String key, float fallback) {
        // Accepts numeric tags and numbers written as strings.
        return step.get(key) instanceof NumericTag n ? n.getAsFloat()
                : step.contains(key) ? parse(step.getString(key), fallback) : fallback;
    }

    private static float parse(String s, float fallback) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A {Pos:[x,y,z]} param; with Rel the point is relative to the NPC's home. */
    @Nullable
    private static Vec3 pos(NpcEntity self, CompoundTag step) {
        // Needs exactly three numeric entries, otherwise the result is null. With Rel the point is
        // offset from the home position.
        if (!(step.get("Pos") instanceof CollectionTag p) || p.size() != 3) return null;
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            if (!(p.get(i) instanceof NumericTag n)) return null;
            c[i] = n.getAsDouble();
        }
        Vec3 v = new Vec3(c[0], c[1], c[2]);
        return step.getBoolean("Rel") ? v.add(self.homePos()) : v;
    }

    @Nullable
    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl) ? BuiltInRegistries.ITEM.get(rl) : null;
    }

    /** Execute one brick. False = end the run ("Stop" / failed "Need" take). */
    private boolean exec(NpcEntity self, ServerLevel level, Run run, CompoundTag step,
                         @Nullable ServerPlayer player) {
        String kind = step.getString("Do").toLowerCase(Locale.ROOT);
        NpcEntity npc = self;
        // Any non-block step may act on another NPC named in "Npc".
        if (step.contains("Npc") && !BLOCKS.contains(kind)) {
            npc = find(level, self, step.getString("Npc"));
            if (npc == null) return true; // partner gone this beat — skip, don't freeze the line
            // a partner is held from its first step on
            if (npc != self && run.hold && run.partners.add(npc)) npc.holdFor(10);
        }
        switch (kind) {
            case "say" -> {
                String words = text(self, step, "Text", player);
                npc.say(words);
                // The wait ends 10 ticks before the bubble's own time, so a 60-tick bubble holds
                // the run for 50.
                if (step.getBoolean("Wait")) run.wait = bubbleTicks(npc, words) - 10;
            }
            case "lines" -> { // one say + matching wait per "|"-split line
                ListTag unrolled = new ListTag();
                for (String line : step.getString("Text").split("\\|")) {
                    if (line.isBlank()) continue;
                    CompoundTag say = new CompoundTag();
                    say.putString("Do", "say");
                    say.putString("Text", line.trim());
                    if (step.contains("Npc")) say.putString("Npc", step.getString("Npc"));
                    // With Sec, every line waits the same fixed time. Without it, each line waits
                    // as long as its own bubble.
                    if (step.contains("Sec")) {
                        unrolled.add(say);
                        CompoundTag wait = new CompoundTag();
                        wait.putString("Do", "wait");
                        wait.putFloat("Sec", num(step, "Sec", 2f));
                        unrolled.add(wait);
                    } else {
                        say.putBoolean("Wait", true); // play exactly as long as the line shows
                        unrolled.add(say);
                    }
                }
                // Pushed without a key, so the debug path stops at this frame.
                push(run, unrolled, 1);
            }
            case "chat" -> {
                MutableComponent line =
                        Component.literal("<").append(npc.getDisplayName())
                                .append("> " + text(npc, step, "Text", player));
                if (step.getBoolean("All")) {
                    for (ServerPlayer to : level.players())
                        if (to.distanceToSqr(npc) < 48 * 48) to.sendSystemMessage(line);
                } else if (player != null) {
                    player.sendSystemMessage(line);
                }
            }
            case "actionbar" -> {
                if (player != null)
                    player.displayClientMessage(Component.literal(
                            text(npc, step, "Text", player)), true);
            }
            case "title" -> {
                if (player != null) {
                    if (step.contains("Sub"))
                        player.connection.send(new ClientboundSetSubtitleTextPacket(
                                Component.literal(text(npc, step, "Sub", player))));
                    player.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal(text(npc, step, "Text", player))));
                }
            }
            case "wait" -> {
                int ticks = step.contains("Ticks") ? step.getInt("Ticks")
                        : Math.round(num(step, "Sec", 1f) * 20f);
                run.wait = Math.max(1, ticks);
            }
            case "anim" -> npc.playAnimation(step.getString("Name"));
            case "stopanim" -> npc.stopAnimation();
            case "walk" -> {
                Vec3 to = pos(npc, step);
                if (to == null) {
                    String target = step.getString("To");
                    if (target.equalsIgnoreCase("player") && player != null)
                        to = player.position();
                    else if (target.equalsIgnoreCase("home"))
                        to = npc.homePos();
                    else if (target.startsWith("npc:")) {
                        NpcEntity other = find(level, self, target.substring(4));
                        if (other != null && other != npc) {
                            // a point 1.6 blocks from the other, on the near
                            // side — far enough not to shove, close enough to talk
                            Vec3 dir = npc.position().subtract(other.position());
                            // The 0.01 floor avoids a divide by zero when both NPCs stand on the
                            // same spot.
                            double len = Math.max(0.01, Math.hypot(dir.x, dir.z));
                            to = other.position().add(dir.x / len * 1.6, 0, dir.z / len * 1.6);
                        }
                    }
                }
                if (to == null) break; // no destination — skip, don't wedge the run here
                run.goalSpeed = Mth.clamp(num(step, "Speed", 1f), 0.2f, 4f);
                npc.scriptWalk(to, run.goalSpeed);
                // Wait defaults to true when absent. Only "Wait": false lets the run go on while
                // the NPC walks.
                if (!step.contains("Wait") || step.getBoolean("Wait")) {
                    run.goal = to;
                    run.walker = npc;
                    // Max is in seconds and defaults to 60, a 1200-tick cap on the walk.
                    run.goalTicks = Math.round(num(step, "Max", 60f) * 20f);
                }
            }
            case "tp" -> {
                Vec3 to = pos(npc, step);
                // Points 256 blocks or more from the NPC's current position are ignored.
                if (to != null && to.distanceToSqr(npc.position()) < 256.0 * 256.0)
                    npc.teleportTo(to.x, to.y, to.z);
            }
            case "face" -> {
                Vec3 at = pos(npc, step);
                // Targets are tried in this order: Pos, then Target, then the runner's eyes if no
                // Yaw is given, then the bare Yaw.
                if (at == null && step.contains("Target"))
                    at = step.getString("Target").equalsIgnoreCase("player") && player != null
                            ? player.getEyePosition()
                            : find(level, self, step.getString("Target")) instanceof NpcEntity
                                    t && t != npc ? t.getEyePosition() : null;
                if (at == null && player != null && !step.contains("Yaw")) at = player.getEyePosition();
                if (at != null) npc.scriptFace(at, Math.round(num(step, "Sec", 2f) * 20f));
                else if (step.contains("Yaw")) npc.face(num(step, "Yaw", 0f));
            }
            case "swing" -> npc.swing(step.getBoolean("Off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
            case "style" -> {
                // Overlay the step's fields onto the NPC's own look, so fields
                // the step didn't mention stay as they are.
                CompoundTag merged = npc.getLook().save();
                merged.merge(step.getCompound("Look"));
                npc.setLook(merged);
            }
            case "skin" -> {
                npc.setSkin(cut(step.getString("Skin"), 256));
                if (step.contains("Slim")) npc.setSlim(step.getBoolean("Slim"));
            }
            case "mood" -> {
                CompoundTag aspect = npc.getLook().save();
                CompoundTag face = aspect.getCompound("Face");
                face.putString("Mood", step.getString("Mood"));
                // Put back because the compound from getCompound is not attached when "Face" was
                // absent.
                aspect.put("Face", face);
                npc.setLook(aspect);
            }
            case "sound" -> {
                ResourceLocation id = ResourceLocation.tryParse(step.getString("Id"));
                if (id == null) break;
                SoundEvent event = BuiltInRegistries.SOUND_EVENT.containsKey(id)
                        ? BuiltInRegistries.SOUND_EVENT.get(id)
                        : SoundEvent.createVariableRangeEvent(id); // unregistered sounds by id
                level.playSound(null, npc.getX(), npc.getY(), npc.getZ(), event,
                        SoundSource.NEUTRAL,
                        num(step, "Volume", 1f), num(step, "Pitch", 1f));
            }
            case "particle" -> {
                ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(
                        ResourceLocation.tryParse(step.getString("Id")));
                // Only particle types without options can be sent this way. Anything else, or an
                // unknown id, shows nothing.
                if (type instanceof SimpleParticleType simple) {
                    int count = Mth.clamp((int) num(step, "Count", 10), 1, 200);
                    level.sendParticles(simple, npc.getX(), npc.getY() + npc.getBbHeight() * 0.6,
                            npc.getZ(), count, 0.4, 0.5, 0.4, num(step, "Speed", 0.02f));
                }
            }
            case "flag" -> {
                if (player != null) npc.applyFlags(player, step.getString("Flags"));
            }
            case "var" -> {
                String name = cut(step.getString("Name"), 32);
                if (name.isEmpty()) break;
                if (step.contains("Add")) {
                    Double cur = num(vars.getOrDefault(name, "0"));
                    // A current value that is not a number counts as 0, so adding 1 to "abc" gives
                    // "1".
                    vars.put(name, fmtNum((cur == null ? 0 : cur) + num(step, "Add", 0f)));
                } else if (step.getBoolean("Clear")) vars.remove(name);
                else if (vars.size() < 128 || vars.containsKey(name))
                    vars.put(name, cut(text(npc, step, "Set", player), 128));
            }
            case "take" -> {
                // whole amount or nothing: pre-check so a failed deduction
                // can never half-strip the player
                Item taken = item(step.getString("Item"));
                if (player != null && taken != null) {
                    int need = Mth.clamp(step.contains("Count") ? step.getInt("Count") : 1, 1, 2304);
                    // Counts the whole inventory first, so the loop below always removes the full
                    // amount or nothing.
                    if (player.getInventory().countItem(taken) < need) {
                        // With Need, being short ends the whole run. Without it, only this brick
                        // is skipped.
                        if (step.getBoolean("Need")) return false; // not enough: end the run
                        break;
                    }
                    for (int n = 0; n < player.getInventory().getContainerSize() && need > 0; n++) {
                        ItemStack stack = player.getInventory().getItem(n);
                        if (!stack.is(taken)) continue;
                        int drop = Math.min(need, stack.getCount());
                        stack.shrink(drop);
                        need -= drop;
                    }
                }
            }
            case "give" -> {
                Item gave = item(step.getString("Item"));
                if (player != null && gave != null) {
                    ItemStack stack = new ItemStack(gave, Mth.clamp(step.contains("Count") ? step.getInt("Count") : 1, 1, 2304));
                    // Whatever didn't fit in the inventory is dropped at the player.
                    if (!player.getInventory().add(stack)) player.drop(stack, false);
                }
            }
            case "cmd" -> npc.runAction(step.getString("Cmd"), player);
            case "dialog" -> {
                if (player != null) npc.openDialog(player, false, step.getString("Page"));
            }
            case "quest" -> {
                if (player != null && !step.getString("Quest").isEmpty())
                    npc.questStep(player, step.getString("Quest"));
            }
            case "ask" -> { // open a one-node dialog, branch on the answer
                if (player == null) {
                    // No player to ask: the None branch runs at once and no dialog opens.
                    push(run, step.getList("None", Tag.TAG_COMPOUND), 1, "None", -1);
                    break;
                }
                NpcDialog dialog = new NpcDialog();
                NpcDialog.Node node = new NpcDialog.Node();
                node.id = "ask";
                node.text = text(self, step, "Text", player);
                ListTag answers = step.getList("Answers", Tag.TAG_COMPOUND);
                // shown answers -> their index in the step's Answers list
                List<Integer> shown = new ArrayList<>();
                for (int i = 0; i < answers.size(); i++) {
                    CompoundTag unit = answers.getCompound(i);
                    String cond = unit.getString("If");
                    // Answers whose If fails are left out of the dialog, and askMap keeps the
                    // remaining ones pointing at their original indices.
                    if (cond.isBlank() || npc.test(cond, player)) {
                        NpcDialog.Answer answer = new NpcDialog.Answer();
                        answer.text = text(self, unit, "Text", player);
                        answer.target = "end";
                        node.answers.add(answer);
                        shown.add(i);
                    }
                }
                dialog.nodes.add(node);
                run.askStep = step;
                run.askMap = shown.stream().mapToInt(Integer::intValue).toArray();
                run.answer = -2;
                float seconds = num(step, "Sec", 0f);
                // Sec of 0 or less falls back to 12000 ticks, which is ten minutes at 20 ticks per
                // second.
                run.askTicks = seconds > 0 ? Math.round(seconds * 20f) : 12000;
                ASKS.put(dialog, run);
                npc.openAsk(player, dialog);
            }
            case "trade" -> {
                if (player != null) npc.openTrades(player);
            }
            case "path" -> { // start/stop/restart the NPC's path
                switch (step.getString("State").toLowerCase(Locale.ROOT)) {
                    case "stop" -> npc.stopPath();
                    case "restart" -> npc.restartPath();
                    default -> npc.startPath();
                }
            }
            case "signal" -> {
                String name = step.getString("Name");
                float range = Mth.clamp(num(step, "Range", 32f), 1f, 128f);
                String group = step.getString("Group");
                for (NpcEntity receiver : level.getEntitiesOfClass(NpcEntity.class,
                        new AABB(self.blockPosition()).inflate(range))) {
                    if (!group.isEmpty() && !receiver.getGroup().equalsIgnoreCase(group)) continue;
                    if (receiver == self && !step.getBoolean("Self")) continue;
                    // Delivered synchronously: receivers' SIGNAL scripts start before this brick
                    // returns.
                    receiver.scripts().fire(receiver, On.SIGNAL, name, player);
                }
            }
            case "run" -> { // play another script's bricks as a frame
                for (Script other : list) {
                    // A script can't push itself directly. Longer chains are bounded only by the
                    // frame-stack cap.
                    if (other.name.equalsIgnoreCase(step.getString("Name")) && other != run.script) {
                        push(run, other.steps, 1);
                        break;
                    }
                }
            }
            case "stop" -> { return false; }
            // All = every player within 48 blocks; otherwise the runner only
            // (nearby players when there is none).
            case "scene" -> {
                List<ServerPlayer> observers = !step.getBoolean("All") && player != null
                        ? List.of(player)
                        : level.getPlayers(p -> p.distanceToSqr(self) < 48.0 * 48.0);
                SceneServer.play(level, step.getString("Name"), observers);
            }
            case "if" -> {
                String cond = step.getString("Cond");
                // A blank condition takes Then.
                boolean go = cond.isBlank() || npc.test(cond, player);
                push(run, step.getList(go ? "Then" : "Else", Tag.TAG_COMPOUND), 1,
                        go ? "Then" : "Else", -1);
            }
            case "repeat" -> push(run, step.getList("Steps", Tag.TAG_COMPOUND),
                    Mth.clamp(step.getInt("Times"), 0, 1000), "Steps", -1);
            case "random" -> { // play one random child
                ListTag steps = step.getList("Steps", Tag.TAG_COMPOUND);
                if (!steps.isEmpty()) {
                    int picked = self.getRandom().nextInt(steps.size());
                    ListTag one = new ListTag();
                    one.add(steps.getCompound(picked));
                    // The picked index is stored as the frame base so the debug path names the
                    // child in the original Steps.
                    push(run, one, 1, "Steps", picked);
                }
            }
            case "group" -> push(run, step.getList("Steps", Tag.TAG_COMPOUND), 1, "Steps", -1);
            case "equip" -> {
                EquipmentSlot slot;
                try {
                    slot = EquipmentSlot.valueOf(step.getString("Slot").toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    // An unknown slot name falls back to the main hand. An unknown item empties
                    // the slot.
                    slot = EquipmentSlot.MAINHAND;
                }
                Item it = item(step.getString("Item"));
                npc.setItemSlot(slot, it == null ? ItemStack.EMPTY
                        : new ItemStack(it, Mth.clamp(step.contains("Count") ? step.getInt("Count") : 1, 1, 64)));
            }
            case "rename" -> npc.setNpcName(cut(step.getString("Name"), 128));
            case "glow" -> npc.setGlowingTag(step.getBoolean("On"));
            // Toggles holding for the rest of this run. holds() and the partner refresh follow it.
            case "hold" -> run.hold = step.getBoolean("On");
            default -> { /* unknown brick: skip silently */ }
        }
        return true;
    }
}
