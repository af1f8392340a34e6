/*
 * Builds, once at class load, a fixed table of contexts: each one pairs a CodeScan path pattern
 * with the keys allowed in the compound at that path. Static fields are set up in textual order.
 * The K arrays are built first. Then the static block calls def once per context id, which turns
 * the K specs into Key records and adds one Ctx per pattern to ALL. at() picks the fitting context
 * with the most literal characters, find() looks a key up in it, and suggest() uses edit distance
 * to offer a known key for an unknown one. Only the static block adds to ALL.
 */
package com.veltalio.forbiddennpc.client.code;

import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcBehavior;
import com.veltalio.forbiddennpc.entity.NpcLook;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.quest.NpcQuest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * The keys of the NPC code (what NpcEntity.exportCode writes), grouped by context. A context
 * pattern is a CodeScan path: keys joined by dots, "[]" for a list element, "*" for any run of
 * keys. One context id may have several patterns (a waypoint sits in the path, a schedule entry
 * and an errand); they share one key list.
 */
public final class CodeSchema {

    /**
     * Never instantiated; everything is static and the table is complete once the class has
     * loaded.
     */
    private CodeSchema() {}

    /**
     * The kind of value a key holds. Only ENUM keys carry allowed values, which e() fills in; k()
     * gives every other type an empty values array.
     */
    public enum Type { TEXT, NUM, INT, BOOL, ENUM, POS, BLOCK, ITEM, LIST, GROUP }

    /** One key: its context id, name, type, allowed values (ENUM) and a short description. */
    public record Key(String ctx, String name, Type type, String[] values, String describe) {
        public String typeName() {
            return type.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One pattern of a context id. Every Ctx made by the same def call holds the same unmodifiable
     * key list, so a change to one list would show in all of them.
     */
    public static final class Ctx {
        private final String id;
        private final String pattern;
        private final List<Key> keys;
        /**
         * Used with matches(), so the pattern must cover the whole path, not just part of it.
         */
        private final Pattern regex;
        /** Literal characters of the pattern; the more, the more specific. */
        private final int weight;

        /**
         * Built only through def; id is shared between patterns while pattern, regex and weight
         * belong to this instance.
         */
        private Ctx(String id, String pattern, List<Key> keys) {
            this.id = id;
            this.pattern = pattern;
            this.keys = keys;
            // "*" stands for one or more characters, everything else is literal.
            List<String> parts = new ArrayList<>();
            // The -1 limit keeps empty parts at the ends, so a leading or trailing "*" still
            // becomes a ".+" between parts. For example, "*.Errand.Way[]" splits into "" and
            // ".Errand.Way[]", which gives the regex \Q\E.+\Q.Errand.Way[]\E. That regex fits
            // "Trades.Entries[].Errand.Way[]". With the default limit, a trailing "*" would lose
            // its empty last part and match nothing extra.
            for (String part : pattern.split("\\*", -1)) parts.add(Pattern.quote(part));
            // Quoting makes the dots and "[]" literal. A pattern without "*" such as "" stays one
            // quoted part, so the root pattern only fits the empty path.
            this.regex = Pattern.compile(String.join(".+", parts));
            // Counts what the pattern pins down literally. For example, "Npc.Scripts[].*.Look"
            // weighs 14 + 5 = 19, and the empty root pattern weighs 0.
            this.weight = pattern.replace("*", "").length();
        }

        public String id() {
            return id;
        }

        public String pattern() {
            return pattern;
        }

        public List<Key> keys() {
            return keys;
        }

        /**
         * Linear search with a case-sensitive name comparison that returns the first key of that
         * name; callers get null for unknown keys.
         */
        @Nullable
        public Key find(String name) {
            for (Key k : keys) if (k.name().equals(name)) return k;
            return null;
        }
    }

    /** The script triggers, as stored in a script's On. */
    public static final String[] ON = Arrays.stream(NpcScripts.On.values()).map(Enum::name).toArray(String[]::new);

    /**
     * Filled only by def during static initialization, in call order. It must be declared before
     * the static block, or that block would run while it is still null.
     */
    private static final List<Ctx> ALL = new ArrayList<>();

    /** Every context in book order. */
    public static List<Ctx> all() {
        // An unmodifiable view of ALL rather than a copy, listing contexts in def call order and,
        // within one id, in pattern order.
        return Collections.unmodifiableList(ALL);
    }

    /** The most specific context whose pattern fits this CodeScan path; null if none does. */
    @Nullable
    public static Ctx at(String ctx) {
        // Starts at null so that any fitting context wins, including the root one, whose weight is
        // 0.
        Ctx best = null;
        for (Ctx c : ALL) {
            // The weight test comes first, so the regex only runs for a context that would beat
            // the current best. A tie keeps the earlier context in ALL. For example,
            // "Npc.Scripts[].Steps[].Look.Layers[]" fits both "Npc.Scripts[].Steps[].*[]" (weight
            // 24) and "Npc.Scripts[].*.Look.Layers[]" (weight 28), so it resolves to layer.
            if ((best == null || c.weight > best.weight) && c.regex.matcher(ctx).matches()) best = c;
        }
        return best;
    }

    /** The known key closest to a misspelt one, or null when none is close. */
    @Nullable
    public static String suggest(Ctx ctx, String unknown) {
        // The comparison ignores case on both sides, so a name that differs from a key only in
        // case has distance 0 and comes back correctly cased, e.g. "yaw" gives "Yaw".
        String low = unknown.toLowerCase(Locale.ROOT);
        String best = null;
        // Up to one edit per three letters, at least one.
        int bestDist = Math.max(1, low.length() / 3) + 1;
        // Every key of this context is tried; keys of other contexts are never offered.
        for (Key k : ctx.keys()) {
            int d = distance(low, k.name().toLowerCase(Locale.ROOT));
            // A strict less-than, so among equally close keys the first one in the context's list
            // wins, and a later key only wins when it is strictly closer.
            if (d < bestDist) {
                bestDist = d;
                best = k.name();
            }
        }
        return best;
    }

    /**
     * Levenshtein distance with two rolling rows, so memory grows with b only. prev starts as the
     * row for an empty a, so an empty a gives b.length().
     */
    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        // Turning the first j characters of b into an empty string takes j insertions.
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            // Turning the first i characters of a into an empty b takes i deletions.
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                // A match costs nothing and a mismatch costs one substitution. The two other
                // options are deleting from a (the cell above) or inserting from b (the cell to
                // the left). For example, "greting" to "greeting" ends at 1.
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j] + 1, cur[j - 1] + 1));
            }
            // Swapping instead of allocating is fine because each cell of cur is written before it
            // is read in the next row.
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        // After the final swap, prev holds the last finished row, and its last cell is the full
        // distance.
        return prev[b.length()];
    }

    // ---- the tables ---------------------------------------------------------

    /** A key before it knows its context. */
    private record K(String name, Type type, String[] values, String describe) {}

    /**
     * A plain key with no allowed values; used for every type except ENUM.
     */
    private static K k(String name, Type type, String describe) {
        return new K(name, type, new String[0], describe);
    }

    /**
     * An ENUM key. The values array is kept as given, and the key list of its context refers to
     * that same array.
     */
    private static K e(String name, String[] values, String describe) {
        return new K(name, Type.ENUM, values, describe);
    }

    /**
     * Constant names in declaration order, so ENUM choices follow the enum as it is declared.
     */
    private static String[] names(Enum<?>[] values) {
        return Arrays.stream(values).map(Enum::name).toArray(String[]::new);
    }

    /**
     * Puts a first and then b; the result has a.length + b.length entries. When an array is passed
     * as the varargs part, its elements are appended, which is how STALL ends with every
     * STALL_LOOK key.
     */
    private static K[] plus(K[] a, K... b) {
        K[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Adds one context per pattern, all with the same keys. */
    private static void def(String id, String[] patterns, K... spec) {
        // Each Key records the context id, not the pattern, so a key found through any pattern of
        // that id reports the same ctx.
        List<Key> keys = new ArrayList<>();
        for (K s : spec) keys.add(new Key(id, s.name(), s.type(), s.values(), s.describe()));
        List<Key> shared = Collections.unmodifiableList(keys);
        // Appending in pattern order matters only for ties in at(), where the earlier entry wins.
        for (String p : patterns) ALL.add(new Ctx(id, p, shared));
    }

    /**
     * Returns its arguments as an array so that patterns and keys are easy to tell apart in the
     * def calls.
     */
    private static String[] paths(String... patterns) {
        return patterns;
    }

    /**
     * Short names for the table entries below; ENUM has none because only e() creates that type.
     */
    private static final Type TEXT = Type.TEXT, NUM = Type.NUM, INT = Type.INT, BOOL = Type.BOOL,
            POS = Type.POS, BLOCK = Type.BLOCK, ITEM = Type.ITEM, LIST = Type.LIST, GROUP = Type.GROUP;

    /** The stall look keys NpcTrades.writeLook writes. */
    private static final K[] STALL_LOOK = {
            e("StallIntro", NpcTrades.STALL_INTROS, "How a buyer is greeted at the stall."),
            k("BStats", BOOL, "Show sales numbers in the price bubble."),
            k("StockPile", BOOL, "Stack the goods to show how many are left."),
            k("DealOn", BOOL, "Run a deal on the stall."),
            k("DealPct", INT, "Deal discount in percent."),
            k("NightPct", INT, "Price change at night in percent."),
            k("HappyPct", INT, "Price change while the NPC is happy in percent."),
            k("LoyalAfter", INT, "Purchases before a buyer counts as loyal (0 = off)."),
            k("LoyalPct", INT, "Loyal buyer discount in percent."),
            k("Haggle", BOOL, "Buyers may haggle."),
            k("HaggleChance", INT, "Chance in percent that haggling works."),
            k("HagglePct", INT, "Discount a successful haggle gives in percent."),
            k("BubbleBold", BOOL, "Bold price bubble text."),
            k("BubbleShadow", BOOL, "Shadow under the price bubble text."),
            k("BubbleFill", INT, "Bubble fill colour (-1 = style default)."),
            k("BubbleFill2", INT, "Second fill colour for gradients (-1 = style default)."),
            k("BubbleBorder", INT, "Bubble border colour (-1 = style default)."),
            k("BubbleTextC", INT, "Bubble text colour (-1 = style default)."),
            k("BubblePriceC", INT, "Price colour (-1 = style default)."),
            k("BubbleRound", INT, "Corner rounding (-1 = style default)."),
            k("BubbleAlpha", NUM, "Bubble opacity 0.05-1 (-1 = style default)."),
            k("PanelBg", INT, "Info panel background colour (-1 = style default)."),
            k("PanelAccentC", INT, "Info panel accent colour (-1 = style default)."),
            k("ByeOn", BOOL, "Say goodbye when a buyer leaves."),
            k("HelloText", TEXT, "Greeting when a buyer steps up."),
            k("ByeBought", TEXT, "Goodbye after a purchase."),
            k("ByeLeft", TEXT, "Goodbye without a purchase."),
            e("BubblePos", NpcTrades.BUBBLE_POSES, "Where the price bubble sits."),
            e("BubbleAnim", NpcTrades.BUBBLE_ANIMS, "How the price bubble appears."),
            e("HoverFx", NpcTrades.HOVER_FXS, "Effect on the good under the cursor."),
            e("AnimGest", NpcTrades.ANIM_GESTS, "The NPC's gesture on a sale."),
            k("BubbleTail", BOOL, "Draw the bubble's tail."),
            k("PanelArrows", BOOL, "Arrows on the info panel."),
            k("PanelDots", BOOL, "Page dots on the info panel."),
            k("StallDesign", GROUP, "Custom stall panel design."),
            k("CartDesign", GROUP, "Custom cart design."),
            k("StallCartOwn", BOOL, "The cart uses its own design."),
            k("PanelInfo", BOOL, "Show item details on the panel."),
            k("AnimCam", BOOL, "Move the camera during the buy animation."),
            k("PanelBorder", INT, "Panel border width."),
            k("PanelRound", INT, "Panel corner rounding (-1 = style default)."),
            k("AnimSpeed", NUM, "Speed of the buy animation."),
            k("ShoutOn", BOOL, "Call out to passers-by."),
            k("ShoutText", TEXT, "What the NPC calls out."),
            k("ShoutRange", INT, "Blocks within which players hear the call."),
            k("ShoutEvery", INT, "Seconds between calls.")};

    /** Stall settings the editor data carries next to the look keys. */
    private static final K[] STALL = plus(new K[] {
            k("StallGlide", NUM, "Seconds the camera takes between goods (0.2-5)."),
            e("StallPanel", NpcTrades.STALL_PANELS, "The stall's info panel."),
            e("StallPick", NpcTrades.STALL_PICKS, "How goods are picked."),
            e("StallBuy", NpcTrades.STALL_BUYS, "How a good is bought."),
            k("StallBubble", BOOL, "Price bubbles over the goods."),
            e("BubbleStyle", NpcTrades.BUBBLE_STYLES, "Look of the price bubble."),
            k("BubbleSize", NUM, "Price bubble scale (0.5-2.5)."),
            k("BubbleY", NUM, "Extra price bubble height (-0.5-2)."),
            k("BubbleName", BOOL, "Item name in the price bubble."),
            e("BuyAnim", NpcTrades.BUY_ANIMS, "Animation on a purchase."),
            e("BuySound", NpcTrades.BUY_SOUNDS, "Sound on a purchase."),
            e("StallFx", NpcTrades.STALL_FXS, "Amount of stall effects."),
            k("StallQty", BOOL, "Let buyers pick a quantity."),
            e("PanelStyle", NpcTrades.PANEL_STYLES, "Look of the info panel."),
            e("PanelPos", NpcTrades.PANEL_POSES, "Where the info panel sits."),
            e("PanelAccent", NpcTrades.PANEL_ACCENTS, "Accent colour of the info panel."),
            k("PanelScale", NUM, "Info panel scale."),
            k("PanelAlpha", NUM, "Info panel opacity."),
            k("BuyText", TEXT, "Custom buy button label, up to 24 characters."),
            k("StockChest", INT, "Packed position of the chest goods are taken from."),
            k("StallStats", GROUP, "Sales statistics.")}, STALL_LOOK);

    /** The keys of NpcLook.save (also the look a script's style step lays over it). */
    private static final K[] LOOK = {
            k("V", INT, "Format version."),
            k("Cape", TEXT, "Cape texture."),
            k("Bubble", GROUP, "The talk bubble."),
            k("Layers", LIST, "Overlays drawn over the model, up to 4."),
            k("Face", GROUP, "Eyes, mouth and mood."),
            k("Icon", TEXT, "Icon over the head (\"none\" = none)."),
            k("IconColor", INT, "Icon colour (ARGB)."),
            k("Glow", INT, "Glow strength 0-3."),
            k("Particle", TEXT, "Particle id around the NPC."),
            k("ParticleRate", INT, "Particles per second, 1-40."),
            k("Alpha", NUM, "Body opacity 0.1-1."),
            k("Fade", BOOL, "Fade in and out."),
            k("Anims", INT, "Animation set, 0 or 1."),
            k("SkinPool", LIST, "Skins picked at random."),
            k("Height", NUM, "Height factor 0.4-2.5."),
            k("Width", NUM, "Width factor 0.4-2.5."),
            k("Head", NUM, "Head size factor 0.4-3."),
            k("Hue", INT, "Hue shift in degrees."),
            k("Saturation", NUM, "Saturation 0-2."),
            k("Brightness", NUM, "Brightness 0.2-2."),
            k("Sounds", GROUP, "Sound overrides.")};

    /** Keys of a waypoint. */
    private static final K[] POINT = {
            k("X", NUM, ""), k("Y", NUM, ""), k("Z", NUM, ""),
            k("Wait", INT, "Ticks to stand still here."),
            k("Look", NUM, "Body yaw to hold while waiting."),
            k("Action", TEXT, "Action fired on arrival."),
            k("Anim", TEXT, "Animation played here."),
            k("Speed", NUM, "Speed factor of the next segment."),
            k("Key", GROUP, "Pose held here."),
            k("KeyBlend", BOOL, "Blend into the pose instead of snapping."),
            k("Face", BLOCK, "Block to face.")};

    /**
     * These names are lower-case, unlike the other tables, and the same list serves every slot,
     * trade cost and quest reward.
     */
    private static final K[] ITEM_KEYS = {
            k("id", TEXT, "Item id, e.g. minecraft:bread."),
            k("count", INT, "Stack size."),
            k("components", GROUP, "Item data components.")};

    /**
     * Final but assigned in the static block; it has to be set before the step context is defined
     * below.
     */
    private static final String[] STEP_DO;

    static {
        // Copied into an ArrayList because List.of gives a list that cannot grow.
        List<String> steps = new ArrayList<>(List.of(NpcScripts.STEPS));
        // The ask step runs but is not in STEPS.
        if (!steps.contains("ask")) steps.add("ask");
        // The result keeps the order of STEPS, with ask last when it was added here; the contains
        // check keeps it from appearing twice.
        STEP_DO = steps.toArray(new String[0]);

        // The empty pattern only fits the top-level compound. Its weight of 0 means any other
        // context that also fits a path would win over it.
        def("root", paths(""),
                k("Pos", POS, "Where the NPC stands."),
                k("Yaw", NUM, "Facing in degrees."),
                k("Npc", GROUP, "The NPC's data."),
                k("Skin", TEXT, "Skin name or URL."),
                k("Slim", BOOL, "Slim arms."),
                k("BasePose", GROUP, "Resting pose."),
                k("Trades", GROUP, "Trades and stall."),
                k("Path", GROUP, "Walking path, absolute positions."),
                k("Equipment", GROUP, "Items per slot."),
                k("KeepPath", BOOL, "Keep the NPC's current path."));
        // The stall settings and look keys are appended, so they are offered inside Npc as well as
        // inside Trades.
        def("npc", paths("Npc"), plus(new K[] {
                k("Name", TEXT, "Name, & colour codes allowed."),
                k("Title", TEXT, "Line under the name."),
                k("Greeting", TEXT, "Greeting when there is no dialog."),
                k("Speed", NUM, "Walking speed 0.1-20."),
                k("Walking", BOOL, "Walks its path."),
                k("ShowName", BOOL, "Name tag always shown."),
                k("Model", TEXT, "Entity id drawn instead of the player model (\"\" = player)."),
                k("Group", TEXT, "Group name."),
                k("Behavior", GROUP, "How the NPC acts."),
                k("Dialog", GROUP, "The dialog tree."),
                k("Schedule", GROUP, "Daily plan, absolute positions."),
                k("Quests", LIST, "Missions the NPC gives."),
                k("MissionDesign", GROUP, "Design of the missions window."),
                k("Look", GROUP, "Appearance."),
                k("Scripts", LIST, "Scripts."),
                k("Curios", GROUP, "Curios slots.")}, STALL));
        // The look of the NPC itself; script style steps use the same key specs under their own
        // id.
        def("look", paths("Npc.Look"), LOOK);
        // The second pattern covers a Look inside any part of a script. It weighs 26, more than
        // the step pattern that "Npc.Scripts[].Steps[].Look.Bubble" does not fit anyway.
        def("bubble", paths("Npc.Look.Bubble", "Npc.Scripts[].*.Look.Bubble"),
                k("Bg", INT, "Background colour (ARGB)."),
                k("Border", INT, "Border colour (ARGB, 0 = none)."),
                k("Text", INT, "Text colour (ARGB)."),
                e("Shape", NpcLook.Bubble.SHAPES, "Bubble shape."),
                e("Tail", NpcLook.Bubble.TAILS, "Where the tail points."),
                e("Anim", NpcLook.Bubble.ANIMS, "How the bubble appears."),
                k("Scale", NUM, "Size 0.4-3."),
                k("Width", INT, "Wrap width 40-400."),
                k("Y", NUM, "Height offset -2 to 4."),
                k("Time", NUM, "Time factor 0.3-5."),
                k("Range", INT, "Blocks it is seen from (0 = default)."),
                k("Shadow", BOOL, "Text shadow."),
                k("Far", BOOL, "Seen from afar."),
                k("Name", BOOL, "Speaker's name in the bubble."),
                k("Through", BOOL, "Seen through walls."),
                e("Voice", NpcLook.Bubble.VOICES, "Typing blip."),
                k("Pitch", NUM, "Blip pitch 0.5-2."));
        // Each element of Layers is its own compound, hence the "[]" at the end of both patterns.
        def("layer", paths("Npc.Look.Layers[]", "Npc.Scripts[].*.Look.Layers[]"),
                k("Tex", TEXT, "Texture path."),
                k("Color", INT, "Tint (absent = none)."),
                k("Glow", BOOL, "Drawn full bright."));
        def("lface", paths("Npc.Look.Face", "Npc.Scripts[].*.Look.Face"),
                k("Blink", BOOL, "Blinks."),
                k("Talk", BOOL, "Moves the mouth while talking."),
                k("EyeY", INT, "Eye row 0-7."),
                k("EyeX", INT, "Eye column 0-3."),
                k("EyeW", INT, "Eye width 1-3."),
                k("MouthY", INT, "Mouth row 0-7."),
                e("Mood", NpcLook.MOODS, "Expression."));
        def("lsound", paths("Npc.Look.Sounds", "Npc.Scripts[].*.Look.Sounds"),
                k("Step", TEXT, "Step sound id."),
                k("Talk", TEXT, "Talk sound id."),
                k("Hurt", TEXT, "Hurt sound id."),
                k("Death", TEXT, "Death sound id."));
        // The last pattern covers held poses on an errand waypoint, whether the errand hangs off a
        // trade row or a dialog answer.
        def("pose", paths("BasePose", "Path.Points[].Key", "Npc.Schedule.Entries[].Way[].Key", "*.Errand.Way[].Key"),
                k("Rot", LIST, "Three angles per body part: head, body, right arm, left arm, right leg, left leg."),
                k("Arms", NUM, "Arm swing."),
                k("Legs", NUM, "Leg swing."),
                k("Crouch", BOOL, "Crouches."));
        def("beh", paths("Npc.Behavior"),
                e("Look", names(NpcBehavior.Look.values()), "Whom the NPC looks at."),
                k("Notice", INT, "Blocks within which it notices players, 1-64."),
                k("Greet", BOOL, "Greets players who come near."),
                k("GreetRange", INT, "Greeting distance 1-16."),
                e("WhenWalking", names(NpcBehavior.Walking.values()), "What a click does while it walks."),
                k("BusyText", TEXT, "Said when busy."),
                e("Click", names(NpcBehavior.Click.values()), "What a click opens."),
                k("AttackMonsters", BOOL, "Fights monsters."),
                k("AttackPlayers", BOOL, "Fights players."),
                k("Retaliate", BOOL, "Fights back once attacked."),
                k("Invulnerable", BOOL, "Takes no damage."),
                k("Health", NUM, "Health 1-1000."),
                k("Damage", NUM, "Attack damage 0-100."),
                k("Scale", NUM, "Size 0.25-4."),
                k("IdleAnim", TEXT, "Animation while idle."),
                e("Idle", names(NpcBehavior.Idle.values()), "What it does when idle."),
                k("WanderRadius", INT, "Wander distance 2-32."),
                k("Respawn", BOOL, "Comes back after dying."),
                k("NameScale", NUM, "Name tag size 0.5-4."),
                k("NameY", NUM, "Name tag height -1 to 2."),
                k("TitleScale", NUM, "Title size 0.5-3."),
                k("CallOut", INT, "Calls out to players, 0-2."),
                k("CallRange", INT, "Call distance 3-32."),
                k("Theme", TEXT, "Dialog window theme."),
                k("Chatter", TEXT, "Idle lines, one per line."),
                k("ChatterEvery", INT, "Seconds between idle lines, 5-3600."),
                k("Prop", GROUP, "Held prop."),
                k("AnimFx", BOOL, "Animation effects."),
                k("AnimSnd", BOOL, "Animation sounds."),
                k("Cine", GROUP, "Cinematic camera settings."));
        def("path", paths("Path"),
                e("Mode", names(NpcPath.Mode.values()), "What happens at the last point."),
                k("Smooth", NUM, "Curve smoothing 0-1."),
                k("Points", LIST, "The waypoints."));
        // A waypoint has the same keys in a walking path, a schedule entry and an errand, so one
        // id with three patterns gives them one shared key list.
        def("point", paths("Path.Points[]", "Npc.Schedule.Entries[].Way[]", "*.Errand.Way[]"), POINT);
        def("sched", paths("Npc.Schedule"),
                k("Entries", LIST, "The day's entries."),
                k("RainHome", BOOL, "Goes home when it rains."));
        def("entry", paths("Npc.Schedule.Entries[]"),
                k("Hour", INT, "Hour 0-23."),
                k("Min", INT, "Minute 0-59."),
                e("Kind", names(NpcSchedule.Kind.values()), "What it does."),
                k("X", NUM, ""), k("Y", NUM, ""), k("Z", NUM, ""),
                k("Anim", TEXT, "Animation on arrival."),
                k("Face", BLOCK, "Block to face."),
                k("Route", LIST, "Old style route points."),
                k("Way", LIST, "Waypoints walked in order."),
                k("Walk", INT, "Walk mode 0-2."),
                k("Say", TEXT, "Line said, up to 160 characters."));
        // Route points carry only coordinates, unlike Way points, which use the point context.
        def("route", paths("Npc.Schedule.Entries[].Route[]", "*.Errand.Route[]"),
                k("X", NUM, ""), k("Y", NUM, ""), k("Z", NUM, ""));
        def("dlg", paths("Npc.Dialog"),
                k("Enabled", BOOL, "The dialog is on."),
                e("Style", names(NpcDialog.Style.values()), "How the dialog is shown."),
                e("AnswerStyle", names(NpcDialog.AnswerStyle.values()), "How answers are drawn."),
                k("AutoButtons", BOOL, "Adds trade and missions answers."),
                e("AnswerPos", names(NpcDialog.AnswerPos.values()), "Where the answers sit."),
                k("AnswerX", INT, "CUSTOM answer position, percent 0-100."),
                k("AnswerY", INT, "CUSTOM answer position, percent 0-100."),
                e("Layout", names(NpcDialog.Layout.values()), "Answer layout."),
                e("Align", names(NpcDialog.Align.values()), "Answer alignment."),
                e("Camera", names(NpcDialog.Camera.values()), "Camera while talking."),
                k("Zoom", NUM, "ZOOM view factor 0.3-1."),
                e("Voice", names(NpcDialog.Voice.values()), "Typing blip."),
                k("Pitch", NUM, "Blip pitch 0.5-2."),
                k("Speed", NUM, "Letters per tick 0.5-6."),
                k("Color", INT, "Text colour (RGB)."),
                k("Numbers", BOOL, "Numbers the answers."),
                k("Range", INT, "Blocks before the dialog closes, 3-32."),
                k("Requires", TEXT, "Condition to talk at all."),
                k("Locked", TEXT, "Said to players who fail Requires."),
                k("Return", TEXT, "Start node for players already talked to."),
                k("Design", GROUP, "Window design of the DESIGN style."),
                k("Nodes", LIST, "The pages; the first one starts."),
                k("Rules", LIST, "Start pages by condition."));
        // Answers inside a node resolve to the ans context below, which has the longer, more
        // specific pattern.
        def("node", paths("Npc.Dialog.Nodes[]"),
                k("Id", TEXT, "Page id answers point at."),
                k("Text", TEXT, "What the NPC says; {player} is the player's name."),
                k("Answers", LIST, "The player's answers."),
                k("Anim", TEXT, "Animation while the page shows."),
                k("Voice", TEXT, "Voice line sound id."),
                e("Mood", NpcLook.MOODS, "Expression."),
                k("Shot", TEXT, "Camera shot."));
        def("ans", paths("Npc.Dialog.Nodes[].Answers[]"),
                k("Text", TEXT, "Answer text."),
                k("Target", TEXT, "end, trade, missions or a page id."),
                k("Cmd", TEXT, "Action run on pick."),
                k("Cond", TEXT, "Shown only when this condition passes."),
                k("Flags", TEXT, "Flags set and cleared, e.g. +met -angry."),
                k("Item", TEXT, "Item the player must carry."),
                k("Count", INT, "How many of the item."),
                k("Take", BOOL, "Takes the item."),
                k("Reply", TEXT, "What the NPC says on pick."),
                k("Script", TEXT, "Script run on pick."),
                k("Quest", TEXT, "Quest given on pick."),
                k("Gesture", TEXT, "Gesture on pick."),
                k("Errand", GROUP, "Errand run on pick."));
        def("rule", paths("Npc.Dialog.Rules[]"),
                k("Cond", TEXT, "Condition."),
                k("Node", TEXT, "Page to start on."));
        // Trade-level keys come first, then the stall settings, so find() and suggest() meet those
        // first.
        def("trades", paths("Trades"), plus(new K[] {
                k("Entries", LIST, "The trade rows."),
                k("MaxUses", INT, "Uses before a row runs out (0 = endless)."),
                k("Reset", INT, "Minutes between restocks (0 = never)."),
                k("LastReset", INT, "Game time of the last restock."),
                k("Cooldown", INT, "Seconds between purchases."),
                k("WorkX", NUM, "Work station."), k("WorkY", NUM, "Work station."), k("WorkZ", NUM, "Work station."),
                k("WorkFace", BLOCK, "Block faced while working."),
                k("WorkAnim", TEXT, "Animation while working on orders."),
                k("GiveAnim", TEXT, "Animation when handing over."),
                e("Layout", names(NpcTrades.Layout.values()), "Shop layout."),
                k("Design", GROUP, "Shop window design."),
                k("Stands", LIST, "Stall stands."),
                k("StallPackAuto", BOOL, "Arrange the stall's goods by itself."),
                e("StallOutStyle", NpcTrades.Stand.OUT_STYLES, "Outline style of the goods.")}, STALL));
        def("trade", paths("Trades.Entries[]"),
                k("A", ITEM, "First cost."),
                k("B", ITEM, "Second cost."),
                k("R", ITEM, "What is sold."),
                k("Uses", INT, "Times used."),
                k("Cond", TEXT, "Condition to buy."),
                k("Craft", INT, "Seconds to make it (makes the row an order)."),
                k("Cooldown", INT, "Seconds before it can be bought again."),
                k("Cmd", TEXT, "Action run on purchase."),
                k("Limit", INT, "Purchases per player (0 = no limit)."),
                k("Note", TEXT, "Short note."),
                k("LockText", TEXT, "Text when locked."),
                k("Errand", GROUP, "Errand run for this trade."));
        // Only the errand compound itself is listed here; its Way and Route lists resolve through
        // the "*.Errand" patterns of point and route.
        def("errand", paths("Trades.Entries[].Errand", "Npc.Dialog.Nodes[].Answers[].Errand"),
                k("X", NUM, "Goal."), k("Y", NUM, "Goal."), k("Z", NUM, "Goal."),
                k("Face", BLOCK, "Block faced at the goal."),
                k("Anim", TEXT, "Animation at the goal."),
                k("Time", INT, "Seconds at the goal."),
                k("Item", TEXT, "Item held at the goal."),
                k("Count", INT, "How many, 1-64."),
                k("Hold", BOOL, "Holds the item."),
                k("Say", TEXT, "Line said on arrival."),
                k("Route", LIST, "Travel points."),
                k("Way", LIST, "Waypoints, the goal last."));
        // Anchor takes a fixed list of short codes rather than enum names.
        def("quest", paths("Npc.Quests[]"),
                k("Id", TEXT, "Quest id."),
                k("Title", TEXT, "Title."),
                e("Type", names(NpcQuest.Type.values()), "What the player does."),
                k("Target", TEXT, "Item, entity type or NPC UUID."),
                k("Count", INT, "How many, 1-999."),
                k("Take", BOOL, "Takes the brought items."),
                k("Reward", ITEM, "Reward item."),
                k("Xp", INT, "Reward experience."),
                k("Cmd", TEXT, "Action on completion."),
                k("Repeat", BOOL, "Can be done again."),
                k("Daily", BOOL, "At most once a day."),
                k("Desc", TEXT, "Description."),
                k("Req", LIST, "Quests (uuid/id) to finish first."),
                k("TargetName", TEXT, "Name of the target NPC."),
                k("Item", TEXT, "Item asked for at the target NPC."),
                k("Line", TEXT, "Line said."),
                k("Hud", INT, "HUD mode 0-2."),
                e("Anchor", new String[] {"tl", "tc", "tr", "ml", "c", "mr", "bl", "bc", "br"}, "HUD anchor in mode 2."),
                k("Hx", INT, "HUD offset."), k("Hy", INT, "HUD offset."),
                k("Ann", INT, "Announce: 0 chat, 1 action bar, 2 title, 3-4 none."),
                k("Accent", INT, "Accent colour."));
        // Keys are the slot names written in upper case; each value is an item compound resolved
        // by the item context.
        def("equip", paths("Equipment"),
                k("MAINHAND", ITEM, ""), k("OFFHAND", ITEM, ""), k("HEAD", ITEM, ""),
                k("CHEST", ITEM, ""), k("LEGS", ITEM, ""), k("FEET", ITEM, ""), k("BODY", ITEM, ""));
        // Slots one by one: "Equipment.*" would also take in the components below an item.
        def("item", paths("Equipment.MAINHAND", "Equipment.OFFHAND", "Equipment.HEAD", "Equipment.CHEST",
                "Equipment.LEGS", "Equipment.FEET", "Equipment.BODY", "Trades.Entries[].A", "Trades.Entries[].B",
                "Trades.Entries[].R", "Npc.Quests[].Reward"), ITEM_KEYS);
        def("script", paths("Npc.Scripts[]"),
                k("Name", TEXT, "Script name."),
                e("On", ON, "Trigger."),
                k("Arg", TEXT, "Trigger argument, e.g. a signal name or a time."),
                k("Range", NUM, "Trigger distance 1-64."),
                k("Chance", INT, "Percent chance to run."),
                k("Every", INT, "TIMER seconds."),
                k("Cond", TEXT, "Condition to start."),
                k("Once", BOOL, "Once per player."),
                k("Cooldown", INT, "Seconds between runs."),
                k("Enabled", BOOL, "The script is on."),
                k("Override", BOOL, "CLICK replaces the dialog."),
                k("Hold", BOOL, "Holds partners while running."),
                k("Steps", LIST, "The steps."),
                k("Convo", GROUP, "Conversation the steps belong to."),
                k("DlgLinks", GROUP, "Steps run by dialog answers."),
                k("DlgPos", GROUP, "Editor layout."));
        // The second pattern fits any list at any depth under a step, because ".+" can span
        // several keys. For example, "Npc.Scripts[].Steps[].Then[].Else[]" fits it, and so do ask
        // answers under Answers[], which is why If sits among the step keys. The third pattern
        // covers the step lists under DlgLinks.
        def("step", paths("Npc.Scripts[].Steps[]", "Npc.Scripts[].Steps[].*[]", "Npc.Scripts[].DlgLinks.*[]"),
                e("Do", STEP_DO, "The step."),
                k("Text", TEXT, "Text; lines splits on |."),
                k("Npc", TEXT, "Another NPC by name."),
                k("Wait", BOOL, "Waits until done."),
                k("Sec", NUM, "Seconds."),
                k("Ticks", INT, "Ticks to wait."),
                k("All", BOOL, "To every player."),
                k("Sub", TEXT, "Subtitle."),
                k("Name", TEXT, "Name of the animation, variable, signal, script, scene or the new name."),
                k("Pos", POS, "Position."),
                k("To", TEXT, "player, home or npc:<name>."),
                k("Max", NUM, "Seconds before giving up."),
                k("Speed", NUM, "Speed."),
                k("Target", TEXT, "What to face."),
                k("Yaw", NUM, "Facing in degrees."),
                k("Off", BOOL, "Off hand."),
                k("Look", GROUP, "Look fields laid over the NPC's look."),
                k("Skin", TEXT, "Skin."),
                k("Slim", BOOL, "Slim arms."),
                e("Mood", NpcLook.MOODS, "Expression."),
                k("Id", TEXT, "Sound or particle id."),
                k("Volume", NUM, "Volume."),
                k("Pitch", NUM, "Pitch."),
                k("Count", INT, "How many."),
                k("Flags", TEXT, "Flags set and cleared."),
                k("Set", TEXT, "Value to set."),
                k("Add", NUM, "Amount to add."),
                k("Clear", BOOL, "Removes the variable."),
                k("Item", TEXT, "Item id."),
                k("Need", BOOL, "Stops when the player lacks it."),
                k("Cmd", TEXT, "Command."),
                k("Page", TEXT, "Dialog page to open."),
                k("Quest", TEXT, "Quest id."),
                k("Answers", LIST, "ask answers: Text, If, Steps."),
                k("If", TEXT, "Condition of an ask answer."),
                k("None", LIST, "Steps when nobody answers."),
                e("State", new String[] {"start", "stop", "restart"}, "Path state."),
                k("Group", TEXT, "Signal group."),
                k("Range", NUM, "Signal distance."),
                k("Self", BOOL, "The signal reaches the sender too."),
                k("Cond", TEXT, "Condition."),
                k("Then", LIST, "Steps when it passes."),
                k("Else", LIST, "Steps when it fails."),
                k("Times", INT, "Repeats."),
                k("Steps", LIST, "Inner steps."),
                e("Slot", new String[] {"MAINHAND", "OFFHAND", "HEAD", "CHEST", "LEGS", "FEET", "BODY"}, "Equipment slot."),
                k("On", BOOL, "On or off."));
        // Weighs 19, so "Npc.Scripts[].Steps[].Look" resolves here; the deeper Bubble, Layers,
        // Face and Sounds paths go to their own heavier patterns.
        def("slook", paths("Npc.Scripts[].*.Look"), LOOK);
    }
}
