package com.veltalio.forbiddennpc.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/**
 * Per-NPC behavior settings: how it looks at and greets players, what it does
 * when they approach while it is walking, how it reacts to being clicked, and
 * whether it fights. Saved to and loaded from NBT.
 */
public class NpcBehavior {

    /** How the NPC reacts to nearby players. */
    public enum Look { PLAYERS, TALK_ONLY, NEVER }

    /** Reaction when a player comes near while the NPC is walking / busy. */
    public enum Walking { STOP, BUSY }

    /** What a click on the NPC opens. */
    public enum Click { AUTO, DIALOG, TRADE, NONE }

    /** How the NPC passes its idle time. */
    public enum Idle { STAND, WANDER, FOLLOW }

    // ─── Presence ────────────────────────────────────────────────────────
    public Look look = Look.PLAYERS;
    public int notice = 8;          // blocks, 1 - 64
    /** Whether the NPC greets players who come within {@link #greetRange}. */
    public boolean greet = false;
    public int greetRange = 4;

    // ─── On the move ─────────────────────────────────────────────────────
    public Walking whenWalking = Walking.STOP;
    /** Text shown while the NPC is busy. */
    public String busyText = "";

    // ─── Conversation / combat ───────────────────────────────────────────
    public Click click = Click.AUTO;
    public boolean attackMonsters = false;
    public boolean attackPlayers = false;
    public boolean retaliate = false; // only fight once attacked
    public boolean invulnerable = true;
    public float health = 20;
    /** Damage dealt by the NPC's attacks (0 - 100). */
    public float damage = 3;
    public float scale = 1.0f;

    // ─── Appearance ──────────────────────────────────────────────────────
    /** Idle animation name ("" = none). */
    public String idleAnim = "";

    // ─── Idle behavior ───────────────────────────────────────────────────
    /** How it spends idle time — see {@link Idle}. */
    public Idle idle = Idle.STAND;
    /** WANDER radius in blocks (2 - 32). */
    public int wanderRadius = 6;

    // ─── Lifecycle ───────────────────────────────────────────────────────
    /** Re-spawns after being defeated. */
    public boolean respawn = true;

    // ─── Display name tag ──────────────────────────────────────────────
    /** Multiplier on the floating name + title tags (0.5 - 4). */
    public float nameScale = 1.0f;
    /** Height offset of the name + title tags (-1 - 2). */
    public float nameY = 0f;
    /** Size of the title line as a multiple of the name (0.5 - 3). */
    public float titleScale = 1.0f;

    // ─── Interaction signposts ───────────────────────────────────────────
    /** Call-out mode, 0 - 2; out-of-range values clamp to the nearest bound. */
    public int callOut = 0;
    /** Call-out radius in blocks. Clamped 3-32; default 8. */
    public int callRange = 8;

    /** Dialogue UI theme name; defaults to "dark". */
    public String theme = "dark";

    /** Idle chatter text ("" = silent). */
    public String chatter = "";
    /** Seconds between idle-chatter lines (5 - 3600). */
    public int chatterEvery = 40;

    // ─── Held prop ──────────────────────────────────────────────────────
    /**
     * The held prop. Empty {@code Item} (the default) = no prop. Other keys:
     * {@code F}, {@code S}, {@code U} (offsets), {@code Yaw}, {@code Tilt},
     * {@code Size}, {@code View} ("item" or "block") and {@code When} (0 or 1).
     */
    public CompoundTag prop = new CompoundTag();

    // ─── Cinematic dialogue ────────────────────────────────────────────
    /** Shots available as picks: NONE, OVER THE SHOULDER, SIDE, CLOSE-UP,
     *  LOW ANGLE, ORBIT, ALTERNATE, and CUSTOM. */
    public static final String[] CINE_SHOTS = {"none", "ots", "side", "close", "low", "orbit", "alternate", "custom"};
    public static final String[] CINE_OUTS = {"smooth", "hip", "pull", "cut", "custom"};
    public static final String[] CINE_INS = {"glide", "npc", "cut", "crane", "sweep", "custom"};
    public static final String[] CINE_EASES = {"smooth", "soft", "quick", "linear"};

    /**
     * Cinematic dialogue camera settings: shot picks ({@code Talk}, {@code Shop},
     * {@code Out}, {@code In}), gesture and bar flags, timing, pose and an
     * optional authored camera {@code Path} of up to 24 steps.
     */
    public CompoundTag cine = new CompoundTag();

    /**
     * Returns v only on an exact, case-sensitive match with one of the allowed values; an empty or
     * unknown value gives dflt.
     */
    private static String pick(String v, String[] allowed, String dflt) {
        for (String a : allowed) if (a.equals(v)) return v;
        return dflt;
    }

    /** Clamp cinematic settings and the authored camera path to sane, NBT-safe bounds. */
    private static CompoundTag cleanCine(CompoundTag in) {
        // Builds a fresh tag, so keys that are not listed here are dropped and every listed key is
        // always written.
        CompoundTag out = new CompoundTag();
        String talk = pick(in.getString("Talk"), CINE_SHOTS, "ots");
        // An explicit On flag wins. Without one, On is true only when a Talk key exists and is not
        // "none". An empty tag therefore ends up with the camera off.
        out.putBoolean("On", in.contains("On") ? in.getBoolean("On")
                : (in.contains("Talk") && !"none".equals(talk))); // migrate old "none" talk shot
        out.putString("Talk", "none".equals(talk) ? "ots" : talk); // none lives in On now
        out.putString("Shop", pick(in.getString("Shop"), CINE_SHOTS, "side"));
        out.putString("Out", pick(in.getString("Out"), CINE_OUTS, "smooth"));
        out.putString("In", pick(in.getString("In"), CINE_INS, "glide"));
        // Gesture flags default ON; bars default off.
        out.putBoolean("Gest", !in.contains("Gest") || in.getBoolean("Gest"));
        out.putBoolean("NpcGest", !in.contains("NpcGest") || in.getBoolean("NpcGest"));
        // Absent flags read as false, so bars are off by default.
        out.putBoolean("Bars", in.getBoolean("Bars"));
        // Play speed: 0.3 - 3, default 1.
        out.putFloat("Speed", Mth.clamp(in.contains("Speed") ? in.getFloat("Speed") : 1f, 0.3f, 3f));
        // In/out times in seconds, 0 - 8.
        out.putFloat("InTime", Mth.clamp(in.getFloat("InTime"), 0f, 8f));
        // In and out times default to 0 when absent.
        out.putFloat("OutTime", Mth.clamp(in.getFloat("OutTime"), 0f, 8f));
        // Camera pose: Dist 0.5 - 2.5 (default 1), Height -1.5 - 2, Left = shot side.
        out.putFloat("Dist", Mth.clamp(in.contains("Dist") ? in.getFloat("Dist") : 1f, 0.5f, 2.5f));
        // Height defaults to 0 when absent, and Left defaults to false.
        out.putFloat("Height", Mth.clamp(in.getFloat("Height"), -1.5f, 2f));
        out.putBoolean("Left", in.getBoolean("Left"));
        out.putString("Ease", pick(in.getString("Ease"), CINE_EASES, "smooth"));
        out.putBoolean("Hud", in.getBoolean("Hud"));
        out.putBoolean("Turn", in.getBoolean("Turn"));
        // A missing Path, or one holding something other than compounds, reads as an empty list.
        ListTag path = in.getList("Path", Tag.TAG_COMPOUND);
        ListTag kept = new ListTag();
        // Stops once 24 steps are kept; any later steps are dropped.
        for (int i = 0; i < path.size() && kept.size() < 24; i++) {
            CompoundTag s = path.getCompound(i);
            CompoundTag step = new CompoundTag();
            step.putFloat("X", Mth.clamp(s.getFloat("X"), -48, 48));
            step.putFloat("Y", Mth.clamp(s.getFloat("Y"), -32, 32));
            step.putFloat("Z", Mth.clamp(s.getFloat("Z"), -48, 48));
            // Wrapped into -180..180 degrees, so 270 is stored as -90.
            step.putFloat("Yaw", Mth.wrapDegrees(s.getFloat("Yaw")));
            step.putFloat("Pitch", Mth.clamp(s.getFloat("Pitch"), -90, 90));
            // D defaults to 30 when absent, then is clamped to 2 - 400.
            step.putInt("D", Mth.clamp(s.contains("D") ? s.getInt("D") : 30, 2, 400));
            kept.add(step);
        }
        // Path is always written, even when it is empty.
        out.put("Path", kept);
        return out;
    }

    /** Clamp a loaded/synced prop to sane, NBT-safe bounds. */
    private static CompoundTag cleanProp(CompoundTag in) {
        CompoundTag out = new CompoundTag();
        String id = in.getString("Item");
        // A missing or over-long item id yields an empty tag, which means no prop. All other prop
        // keys are discarded with it.
        if (id.isEmpty() || id.length() > 128) return out;
        out.putString("Item", id);
        // Absent offsets default to F 0.8, S 0 and U 1, before clamping.
        out.putFloat("F", Mth.clamp(in.contains("F") ? in.getFloat("F") : 0.8f, -3f, 3f));
        out.putFloat("S", Mth.clamp(in.getFloat("S"), -3f, 3f));
        out.putFloat("U", Mth.clamp(in.contains("U") ? in.getFloat("U") : 1f, -1f, 4f));
        out.putFloat("Yaw", Mth.wrapDegrees(in.getFloat("Yaw")));
        out.putFloat("Tilt", Mth.clamp(in.contains("Tilt") ? in.getFloat("Tilt") : 90f, -180f, 180f));
        out.putFloat("Size", Mth.clamp(in.contains("Size") ? in.getFloat("Size") : 0.6f, 0.1f, 4f));
        // Any value other than "block" becomes "item".
        out.putString("View", "block".equals(in.getString("View")) ? "block" : "item");
        out.putInt("When", Mth.clamp(in.getInt("When"), 0, 1));
        return out;
    }

    /**
     * Writes every field. Prop and Cine are copied, so later edits to the returned tag do not
     * reach this object.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("Look", look.name());
        t.putInt("Notice", notice);
        t.putBoolean("Greet", greet);
        t.putInt("GreetRange", greetRange);
        t.putString("WhenWalking", whenWalking.name());
        t.putString("BusyText", busyText);
        t.putString("Click", click.name());
        t.putBoolean("AttackMonsters", attackMonsters);
        t.putBoolean("AttackPlayers", attackPlayers);
        t.putBoolean("Retaliate", retaliate);
        t.putBoolean("Invulnerable", invulnerable);
        t.putFloat("Health", health);
        t.putFloat("Damage", damage);
        t.putFloat("Scale", scale);
        t.putString("IdleAnim", idleAnim);
        t.putString("Idle", idle.name());
        t.putInt("WanderRadius", wanderRadius);
        t.putBoolean("Respawn", respawn);
        t.putFloat("NameScale", nameScale);
        t.putFloat("NameY", nameY);
        t.putFloat("TitleScale", titleScale);
        t.putInt("CallOut", callOut);
        t.putInt("CallRange", callRange);
        t.putString("Theme", theme);
        t.putString("Chatter", chatter);
        t.putInt("ChatterEvery", chatterEvery);
        t.put("Prop", prop.copy());
        t.putBoolean("AnimFx", animFx);
        t.putBoolean("AnimSnd", animSounds);
        t.put("Cine", cine.copy());
        return t;
    }

    /** Lenient load — tolerant of older/absent tags. */
    public void load(CompoundTag t) {
        // An empty or unknown name falls back to the default constant.
        look = parse(Look.class, t.getString("Look"), Look.PLAYERS);
        // Fields guarded by contains() keep their current value when the key is absent. Unguarded
        // fields reset to their tag default (false, "" or 0).
        if (t.contains("Notice")) notice = Mth.clamp(t.getInt("Notice"), 1, 64);
        greet = t.getBoolean("Greet");
        if (t.contains("GreetRange")) greetRange = Mth.clamp(t.getInt("GreetRange"), 1, 16);
        whenWalking = parse(Walking.class, t.getString("WhenWalking"), Walking.STOP);
        busyText = t.getString("BusyText");
        click = parse(Click.class, t.getString("Click"), Click.AUTO);
        attackMonsters = t.getBoolean("AttackMonsters");
        attackPlayers = t.getBoolean("AttackPlayers");
        retaliate = t.getBoolean("Retaliate");
        // Missing keys default to true here, unlike the other boolean flags.
        invulnerable = !t.contains("Invulnerable") || t.getBoolean("Invulnerable");
        if (t.contains("Health")) health = Mth.clamp(t.getFloat("Health"), 1f, 1000f);
        if (t.contains("Damage")) damage = Mth.clamp(t.getFloat("Damage"), 0f, 100f);
        if (t.contains("Scale")) scale = Mth.clamp(t.getFloat("Scale"), 0.25f, 4f);
        idleAnim = t.getString("IdleAnim");
        idle = parse(Idle.class, t.getString("Idle"), Idle.STAND);
        if (t.contains("WanderRadius")) wanderRadius = Mth.clamp(t.getInt("WanderRadius"), 2, 32);
        respawn = !t.contains("Respawn") || t.getBoolean("Respawn");
        nameScale = t.contains("NameScale") ? Mth.clamp(t.getFloat("NameScale"), 0.5f, 4f) : 1f;
        // NameY defaults to 0 when absent, and callOut likewise defaults to 0.
        nameY = Mth.clamp(t.getFloat("NameY"), -1f, 2f);
        titleScale = t.contains("TitleScale") ? Mth.clamp(t.getFloat("TitleScale"), 0.5f, 3f) : 1f;
        callOut = Mth.clamp(t.getInt("CallOut"), 0, 2);
        callRange = t.contains("CallRange") ? Mth.clamp(t.getInt("CallRange"), 3, 32) : 8;
        // Any present string is kept as the theme, including an empty one.
        theme = t.contains("Theme") ? t.getString("Theme") : "dark";
        chatter = t.getString("Chatter");
        chatterEvery = t.contains("ChatterEvery") ? Mth.clamp(t.getInt("ChatterEvery"), 5, 3600) : 40;
        // A missing Prop reads as an empty compound and so gives no prop.
        prop = cleanProp(t.getCompound("Prop"));
        animFx = !t.contains("AnimFx") || t.getBoolean("AnimFx");
        animSounds = !t.contains("AnimSnd") || t.getBoolean("AnimSnd");
        // A missing Cine is rebuilt with all defaults and On false.
        cine = cleanCine(t.getCompound("Cine"));
    }

    // ─── Animation FX ────────────────────────────────────────────────────
    /** Whether animation effects and sounds play. */
    public boolean animFx = true;
    /**
     * Saved under the key "AnimSnd".
     */
    public boolean animSounds = true;

    /** Overwrite this behavior with the fields present in a partial tag. */
    public void apply(CompoundTag tag) {
        // Saving first puts every key in the merged tag. Keys absent from the partial tag then
        // keep their current values, and load() clamps whatever was merged in.
        CompoundTag merged = save();
        merged.merge(tag);
        load(merged);
    }

    /**
     * Needs the exact constant name; valueOf throws IllegalArgumentException for an empty or
     * unknown name.
     */
    public static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
