/*
 * Holds one NPC shop: a fixed row of trade entries, the stands that display some of those entries,
 * and many stall, bubble and panel look settings. build turns valid entries into vanilla merchant
 * offers and records which row each offer came from. stallSync merges each stand's saved keys with
 * its entry's items, priced by per-entry percentages, into one tag. save writes entries, stands
 * and then the shop and look settings through writeShop and writeLook. load reads them back in the
 * same order and ends with readShop, which calls readLook. Every numeric and named value read from
 * a tag is clamped or checked against its option list.
 */
package com.veltalio.forbiddennpc.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.Vec3;

/**
 * 12 offer slots for one NPC shop.
 *  maxUses:    0 = unlimited.
 *  resetMinutes: if > 0, uses reset to 0 every this many in-game minutes (1200 ticks each).
 */
public class NpcTrades {

    /**
     * Number of trade rows. The constructor creates exactly this many, load keeps the count, and
     * Stand.read clamps a stand's entry index to -1..ROWS-1.
     */
    public static final int ROWS = 12;

    /** How the stall's stands are arranged. */
    public enum Layout { LIST, GRID, COMPACT, CUSTOM, WORLD }

    /**
     * One trade row. It only counts as a trade when costA and result are both non-empty; costB is
     * an optional second cost.
     */
    public static class Entry {
        public ItemStack costA = ItemStack.EMPTY;
        public ItemStack costB = ItemStack.EMPTY;
        public ItemStack result = ItemStack.EMPTY;
        /**
         * Times this row was bought. build compares it with maxUses, the default stallSync uses it
         * to work out stock, and tickReset sets it back to 0. load reads it without clamping.
         */
        public int uses;
        /** Condition key ("" = none). */
        public String condition = "";
        /** > 0 makes this an order. */
        public int craft;
        /**
         * Per-entry cooldown. load clamps it to 0..604800 and save writes it only when it is
         * positive.
         */
        public int cooldown;
        /** Command run for this entry ("" = nothing). */
        public String command = "";
        /**
         * Per-entry limit. load clamps it to 0..9999 and save writes it only when it is positive.
         */
        public int limit;
        /** Short note shown with the entry. "" = none. */
        public String note = "";
        /** Custom text for a locked entry; "" = none. */
        public String lockText = "";
        /** The NPC's task for this trade. */
        public NpcErrand errand = new NpcErrand();

        /**
         * True when the row has a positive craft value or its errand has a target. Either one
         * makes the row an order.
         */
        public boolean isOrder() { return craft > 0 || errand.target() != null; }
        /**
         * Invalid rows are skipped by build, stallSync and isEmpty. save and rows still write
         * them, so row positions stay fixed.
         */
        public boolean valid() { return !costA.isEmpty() && !result.isEmpty(); }
    }

    /**
     * Always holds ROWS entries. A row's list index is the row number that stands, mapOut and the
     * stallSync callbacks refer to.
     */
    public final List<Entry> entries = new ArrayList<>();
    /**
     * A value of 0 or less means unlimited. build then caps at Integer.MAX_VALUE and the default
     * stallSync reports stock -1. load clamps it to 0..999.
     */
    public int maxUses;
    public int resetMinutes;        // 0 = no auto-restock
    /**
     * tickReset measures the restock interval from this value and moves it to the current gameTime
     * after each reset.
     */
    public long lastReset;          // gameTime of the last auto-restock
    /**
     * Shop-wide cooldown. load clamps it to 0..604800.
     */
    public int cooldown;

    /** Work station position. Null = none. */
    @Nullable
    public Vec3 workshop;
    /** Block the NPC faces while working. Null = none. */
    @Nullable
    public BlockPos workFace;

    /** Animation used in orders. Default hammer. */
    public String workAnim = "hammer";
    /** Animation on instant hand-over. Default give. */
    public String giveAnim = "give";

    /**
     * Saved by enum name. load falls back to LIST for a missing or unknown name, and stallSync
     * sends only whether it is WORLD.
     */
    public Layout layout = Layout.LIST;

    /** Where the item sits on its stand. */
    public static final String[] STAND_LOOKS = {"lie", "stand", "float", "wall", "mannequin"};
    /** Idle animation per stand. */
    public static final String[] STAND_IDLES = {"none", "bob", "spin", "glow"};
    /** Selection marks. */
    public static final String[] STAND_MARKS = {"outline", "halo", "ring", "beam", "sparkle", "pulse", "all", "none"};
    /**
     * load stops adding stands once this many have been read from a tag.
     */
    public static final int MAX_STANDS = 12;
    /** Corner badges. */
    public static final String[] STAND_BADGES = {"none", "new", "sale", "hot", "last"};
    /** Confirmation sound on purchase. */
    public static final String[] BUY_SOUNDS = {"chime", "coins", "bell", "levelup", "none"};
    /**
     * In every option array here, the first element is what pick and pickOf return for an unknown
     * value. Reordering an array therefore changes the fallback.
     */
    public static final String[] STAND_SHINES = {"both", "stars", "glint", "none"};
    /** The gesture the NPC shows for the stand. */
    public static final String[] STAND_GESTURES = {"auto", "none", "point", "beckon", "nod", "wave", "think",
            "shrug", "bow", "laugh"};
    /**
     * Allowed stallIntro values. Unknown names read back as "none".
     */
    public static final String[] STALL_INTROS = {"none", "auto", "path"};
    /**
     * Stand stock modes. Switching a stand into "count" during read refills its stock; the other
     * modes get no special handling here.
     */
    public static final String[] STOCK_MODES = {"endless", "count", "chest", "shop"};
    /** What an empty stock shows. */
    public static final String[] SOLD_OUTS = {"label", "keep", "hide"};

    /** One stand showing a trade entry. */
    public static class Stand {
        /**
         * Index into entries, with -1 for no entry. stallSync skips a stand whose index is outside
         * the entries list.
         */
        public int entry = -1;
        /**
         * Always written as X, Y and Z. read rebuilds the position only when X is present.
         */
        public Vec3 pos = Vec3.ZERO;
        /**
         * read wraps it into -180..180, so 270 reads back as -90.
         */
        public float yaw;
        /**
         * read clamps it to 0.3..3.
         */
        public float scale = 1f;
        public String look = "lie";
        public String idle = "none";
        public String mark = "outline";
        /** Block tied to this stand. Null = none. */
        @Nullable
        public BlockPos block;
        /** Camera offsets for this stand. */
        public float camDist;
        /**
         * Camera height offset. read clamps it to -2..3 and save omits it at 0. camDist is clamped
         * to 0..6 and camAngle to -180..180 in the same way.
         */
        public float camUp;
        public float camAngle;
        /** Render an item frame for this stand. */
        public boolean frame;
        /** Height offset in blocks. */
        public float lift;
        /** Tilt in degrees. */
        public float tilt;
        public String badge = "none";
        public String shine = "both";
        /** Badge text, up to 20 chars. */
        public String badgeText = "";
        /** Badge colour; 0 = default. */
        public int badgeColor;
        /** Shelf label, up to 24 chars. */
        public String shelf = "";
        /** Stand-specific line, up to 100 chars. */
        public String line = "";
        /**
         * Checked against STAND_GESTURES and saved under "Gest" only when it is not "auto".
         */
        public String gesture = "auto";
        /**
         * Saved under "Case" only when true.
         */
        public boolean showcase;

        /** Mark colour; -1 = default. */
        public int outColor = -1;
        /** Outline thickness (1-8). */
        public float lineW = 1f;
        /** Glow multiplier (0-2.5). */
        public float glowK = 1f;

        /**
         * Always saved under "SMode". An unknown value reads back as "endless".
         */
        public String stockMode = "endless";
        public String soldOut = "label";
        /**
         * Clamped to 1..9999 on read. Shrinking it also lowers stockLeft when the same tag gives
         * no SLeft.
         */
        public int stockMax = 10;
        /**
         * Clamped to 0..9999 on read. It is not capped at stockMax when SLeft is given directly.
         */
        public int stockLeft = 10;
        /** Minutes between restocks; 0 = never. */
        public int restockMin;
        /**
         * Restock amount. read clamps it to 0..9999 and save writes it only when positive.
         */
        public int restockAmt;
        /** gameTime of the last restock. */
        public long lastRestock;

        /** Extra per-stand look knobs, saved as they are. */
        public final CompoundTag extra = new CompoundTag();

        /** Float knobs with their min and max. */
        private static final String[][] X_FLOAT = {
                {"BDx", "-1.5", "1.5"}, {"BDy", "-1.5", "1.5"}, {"FxSpd", "0.25", "3"},
                {"StarSz", "0.4", "2.5"}, {"BeamH", "0.3", "3"}, {"CaseH", "0.5", "2"},
                {"OA", "0.1", "1"}, {"OSpread", "0.3", "3"}};
        /**
         * Colour knobs kept in extra. On read, -1 stays -1 and any other value is masked to its
         * low 24 bits.
         */
        private static final String[] X_COLOR = {"GCol", "SCol", "CaseG", "CaseB"};
        /**
         * Boolean knobs copied into extra as read.
         */
        private static final String[] X_BOOL = {"CaseSpin", "ManArms", "ManBase", "OPulse"};

        /**
         * Outline styles without "shop". readLook also uses this array for the shop-wide outStyle,
         * so an unknown value falls back to "vanilla".
         */
        public static final String[] OUT_STYLES = {"vanilla", "glow", "solid", "double", "neon", "dash"};
        /** Outline styles per stand; "shop" removes the override. */
        public static final String[] GOOD_OUT = {"shop", "vanilla", "glow", "solid", "double", "neon", "dash"};
        /**
         * Values for the "BShow" knob in extra. Unknown names become "auto".
         */
        public static final String[] BUBBLE_SHOWS = {"auto", "always", "hover", "never"};
        /**
         * Values for the "ManPose" knob in extra. Unknown names become "stand".
         */
        public static final String[] MAN_POSES = {"stand", "hip", "wave", "point", "relax"};

        /**
         * RGB colour. read masks it to 24 bits, so 0xFF112233 becomes 0x112233.
         */
        public int color = 0xFFD27F;
        public boolean label = true; // show the item name over this stand
        /** The stand's own camera position. Null = none. */
        @Nullable
        public Vec3 cam;
        /**
         * Saved and read only together with cam. A tag without CX leaves both unchanged.
         */
        public float camYaw, camPitch;

        /**
         * Core keys and the stock mode, max and left are always written. Most look keys are
         * written only when they differ from their field defaults. Stand.load reads into a fresh
         * Stand, so omitted keys come back as those defaults.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("I", entry);
            tag.putDouble("X", pos.x);
            tag.putDouble("Y", pos.y);
            tag.putDouble("Z", pos.z);
            tag.putFloat("Yaw", yaw);
            tag.putFloat("Scale", scale);
            tag.putString("Look", look);
            tag.putString("Idle", idle);
            tag.putString("Mark", mark);
            tag.putInt("Color", color);
            tag.putBoolean("Label", label);
            // The block position is stored as one packed long.
            if (block != null) tag.putLong("Block", block.asLong());
            // Saved only when true; read treats an absent key as leaving the field unchanged.
            if (frame) tag.putBoolean("Frame", true);
            /* appearance knobs persist only when changed from their defaults */
            if (lift != 0f) tag.putFloat("Lift", lift);
            if (tilt != 0f) tag.putFloat("Tilt", tilt);
            if (!"none".equals(badge)) tag.putString("Badge", badge);
            if (!"both".equals(shine)) tag.putString("Shine", shine);
            if (!badgeText.isEmpty()) tag.putString("BText", badgeText);
            if (badgeColor != 0) tag.putInt("BCol", badgeColor);
            if (!shelf.isEmpty()) tag.putString("Shelf", shelf);
            if (!line.isEmpty()) tag.putString("Line", line);
            if (!"auto".equals(gesture)) tag.putString("Gest", gesture);
            if (showcase) tag.putBoolean("Case", true);
            if (outColor != -1) tag.putInt("OCol", outColor);
            if (lineW != 1f) tag.putFloat("LineW", lineW);
            if (glowK != 1f) tag.putFloat("GlowK", glowK);
            // Stock mode, max and left are written every time, even for "endless" stands.
            tag.putString("SMode", stockMode);
            if (!"label".equals(soldOut)) tag.putString("SOut", soldOut);
            tag.putInt("SMax", stockMax);
            tag.putInt("SLeft", stockLeft);
            if (restockMin > 0) tag.putInt("SEvery", restockMin);
            if (restockAmt > 0) tag.putInt("SAmt", restockAmt);
            if (lastRestock != 0) tag.putLong("SLast", lastRestock);
            // The extra knobs go into the same flat tag. They come after the stock keys and before
            // the camera keys, so a camera key written below replaces any extra key of the same
            // name.
            tag.merge(extra);
            // Camera offsets are written only when non-zero.
            if (camDist != 0) tag.putFloat("CDist", camDist);
            if (camUp != 0) tag.putFloat("CUp", camUp);
            if (camAngle != 0) tag.putFloat("CAng", camAngle);
            // The own-camera keys are written only when a camera is set. Clearing it needs the
            // separate NoCam flag, which save does not write.
            if (cam != null) {
                tag.putDouble("CX", cam.x);
                tag.putDouble("CY", cam.y);
                tag.putDouble("CZ", cam.z);
                tag.putFloat("CYaw", camYaw);
                tag.putFloat("CPitch", camPitch);
            }
            return tag;
        }

        /**
         * Builds a stand from defaults, so keys missing from the tag keep the field initial
         * values.
         */
        public static Stand load(CompoundTag tag) {
            Stand s = new Stand();
            s.read(tag);
            return s;
        }

        /** Applies only the keys present in the tag; values are clamped or checked against their lists. */
        public void read(CompoundTag tag) {
            // Out-of-range indices are pulled to the nearest bound: 15 becomes 11 and -5 becomes
            // -1.
            if (tag.contains("I")) entry = Mth.clamp(tag.getInt("I"), -1, ROWS - 1);
            // Only X is checked. A tag with X but no Y or Z gets 0 for those axes.
            if (tag.contains("X")) pos = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
            if (tag.contains("Yaw")) yaw = Mth.wrapDegrees(tag.getFloat("Yaw"));
            if (tag.contains("Scale")) scale = Mth.clamp(tag.getFloat("Scale"), 0.3f, 3f);
            /* unknown values fall back to the first entry of their list */
            if (tag.contains("Look")) look = pick(tag.getString("Look"), STAND_LOOKS);
            if (tag.contains("Idle")) idle = pick(tag.getString("Idle"), STAND_IDLES);
            if (tag.contains("Mark")) mark = pick(tag.getString("Mark"), STAND_MARKS);
            // The colour is masked to 24 bits, dropping any alpha byte.
            if (tag.contains("Color")) color = tag.getInt("Color") & 0xFFFFFF;
            if (tag.contains("Label")) label = tag.getBoolean("Label");
            /* NoCam clears the stand's own camera */
            if (tag.getBoolean("NoCam")) cam = null;
            if (tag.contains("Block")) block = BlockPos.of(tag.getLong("Block"));
            if (tag.contains("Frame")) frame = tag.getBoolean("Frame");
            // Lift is clamped to -0.6..1.5 blocks and tilt to -90..90 degrees.
            if (tag.contains("Lift")) lift = Mth.clamp(tag.getFloat("Lift"), -0.6f, 1.5f);
            if (tag.contains("Tilt")) tilt = Mth.clamp(tag.getFloat("Tilt"), -90f, 90f);
            if (tag.contains("Badge")) badge = pick(tag.getString("Badge"), STAND_BADGES);
            if (tag.contains("Shine")) shine = pick(tag.getString("Shine"), STAND_SHINES);
            // Cut to the first 20 characters.
            if (tag.contains("BText")) badgeText = tag.getString("BText").length() > 20
                    ? tag.getString("BText").substring(0, 20) : tag.getString("BText");
            if (tag.contains("BCol")) badgeColor = tag.getInt("BCol") & 0xFFFFFF;
            // The shelf label is trimmed first, then cut to 24 characters, so surrounding spaces
            // do not count toward the limit.
            if (tag.contains("Shelf")) shelf = cut(tag.getString("Shelf").trim(), 24);
            if (tag.contains("Line")) line = cut(tag.getString("Line"), 100);
            if (tag.contains("Gest")) gesture = pick(tag.getString("Gest"), STAND_GESTURES);
            if (tag.contains("Case")) showcase = tag.getBoolean("Case");
            // Not masked, so the -1 default and any alpha bits survive.
            if (tag.contains("OCol")) outColor = tag.getInt("OCol");
            if (tag.contains("LineW")) lineW = Mth.clamp(tag.getFloat("LineW"), 1f, 8f);
            if (tag.contains("GlowK")) glowK = Mth.clamp(tag.getFloat("GlowK"), 0f, 2.5f);
            // The stock mode is handled before SMax, so the refill below uses the stand's current
            // stockMax. For example, with stockMax 10, a tag giving count mode and SMax 50 sets
            // stockLeft to 10, and the SMax step then keeps min(10, 50) = 10.
            if (tag.contains("SMode")) {
                String prev = stockMode;
                stockMode = pick(tag.getString("SMode"), STOCK_MODES);
                /* a stand switched to count mode starts full unless a stock is given */
                if ("count".equals(stockMode) && !"count".equals(prev) && !tag.contains("SLeft"))
                    stockLeft = stockMax;
            }
            if (tag.contains("SOut")) soldOut = pick(tag.getString("SOut"), SOLD_OUTS);
            // When there is no explicit SLeft, lowering the max pulls the stock down with it. For
            // example, stockLeft 30 with SMax 20 gives 20.
            if (tag.contains("SMax")) {
                stockMax = Mth.clamp(tag.getInt("SMax"), 1, 9999);
                if (!tag.contains("SLeft")) stockLeft = Math.min(stockLeft, stockMax);
            }
            // An explicit stock is clamped on its own and can exceed stockMax, for example SLeft
            // 50 with a max of 10.
            if (tag.contains("SLeft")) stockLeft = Mth.clamp(tag.getInt("SLeft"), 0, 9999);
            // SFill is applied after SMax and SLeft, so it fills to the newest maximum and
            // overrides any SLeft in the same tag.
            if (tag.getBoolean("SFill")) stockLeft = stockMax; // "fill now" flag, never saved
            // The restock interval is clamped to 0..10080 minutes.
            if (tag.contains("SEvery")) restockMin = Mth.clamp(tag.getInt("SEvery"), 0, 10080);
            if (tag.contains("SAmt")) restockAmt = Mth.clamp(tag.getInt("SAmt"), 0, 9999);
            if (tag.contains("SLast")) lastRestock = tag.getLong("SLast");
            /* extra knobs are written into the extra map, clamped */
            for (String[] knob : X_FLOAT)
                if (tag.contains(knob[0]))
                    extra.putFloat(knob[0], Mth.clamp(tag.getFloat(knob[0]),
                            Float.parseFloat(knob[1]), Float.parseFloat(knob[2])));
            // -1 is kept, so 0xFF00FF00 becomes 0x00FF00 while -1 stays -1.
            for (String key : X_COLOR) // -1 is kept as it is
                if (tag.contains(key)) extra.putInt(key, tag.getInt(key) == -1 ? -1 : tag.getInt(key) & 0xFFFFFF);
            for (String key : X_BOOL)
                if (tag.contains(key)) extra.putBoolean(key, tag.getBoolean(key));
            // The StarN knob is clamped to 1..12 and ORings to 0..4.
            if (tag.contains("StarN")) extra.putInt("StarN", Mth.clamp(tag.getInt("StarN"), 1, 12));
            if (tag.contains("ORings")) extra.putInt("ORings", Mth.clamp(tag.getInt("ORings"), 0, 4));
            // "shop" comes first in GOOD_OUT, so both "shop" and any unknown style remove the
            // per-stand override rather than storing a value.
            if (tag.contains("OStyle")) {
                String s = pick(tag.getString("OStyle"), GOOD_OUT);
                if ("shop".equals(s)) extra.remove("OStyle"); else extra.putString("OStyle", s);
            }
            if (tag.contains("BShow")) extra.putString("BShow", pick(tag.getString("BShow"), BUBBLE_SHOWS));
            if (tag.contains("ManPose")) extra.putString("ManPose", pick(tag.getString("ManPose"), MAN_POSES));
            // CDist is clamped to 0..6.
            if (tag.contains("CDist")) camDist = Mth.clamp(tag.getFloat("CDist"), 0f, 6f);
            if (tag.contains("CUp")) camUp = Mth.clamp(tag.getFloat("CUp"), -2f, 3f);
            if (tag.contains("CAng")) camAngle = Mth.clamp(tag.getFloat("CAng"), -180f, 180f);
            // Only CX is checked. The other four camera keys read as 0 when absent, then the yaw
            // is wrapped and the pitch clamped.
            if (tag.contains("CX")) {
                cam = new Vec3(tag.getDouble("CX"), tag.getDouble("CY"), tag.getDouble("CZ"));
                camYaw = Mth.wrapDegrees(tag.getFloat("CYaw"));
                camPitch = Mth.clamp(tag.getFloat("CPitch"), -90f, 90f);
            }
        }

        /**
         * Keeps at most max characters from the start of the string.
         */
        private static String cut(String s, int max) {
            return s.length() > max ? s.substring(0, max) : s;
        }

        /** A value not in the list decodes to its first (default) entry. */
        private static String pick(String value, String[] options) {
            // Matching uses equals, so the case must be exact. A null or unknown value falls
            // through to options[0].
            for (String option : options) if (option.equals(value)) return value;
            return options[0];
        }
    }

    /**
     * Kept in display order. stallSync emits rows in this order, and standFor returns the first
     * stand matching an index.
     */
    public final List<Stand> stands = new ArrayList<>();

    /** Glide speed; read clamped to 0.2..5, default 1.2. */
    public float stallGlide = 1.2f;

    /**
     * Allowed stallPanel values. readShop falls back to "full".
     */
    public static final String[] STALL_PANELS = {"full", "mini", "custom", "none"};
    public static final String[] STALL_PICKS = {"keys", "hover"};
    public static final String[] STALL_BUYS = {"button", "click", "double"};
    /**
     * Each of these three defaults is the first entry of its list, the same value readShop uses
     * when a key is missing.
     */
    public String stallPanel = "full";
    public String stallPick = "keys";
    public String stallBuy = "button";
    /**
     * readShop treats a missing key as true.
     */
    public boolean stallBubble = true;
    public static final String[] BUBBLE_STYLES = {"glass", "paper", "gold", "neon", "pill"};
    public static final String[] BUY_ANIMS = {"hand", "none"};
    public String bubbleStyle = "glass";
    public String buyAnim = "hand";
    /**
     * Checked against BUY_SOUNDS on read, with "chime" as the fallback.
     */
    public String buySound = "chime";
    /** Bubble scale multiplier (0.5-2.5). */
    public float bubbleSize = 1f;
    /** Extra bubble height (-0.5-2). */
    public float bubbleY;
    /**
     * Read as a plain boolean when present.
     */
    public boolean bubbleName = true;
    /**
     * Option lists for readLook. Each unknown name becomes the first entry.
     */
    public static final String[] STALL_FXS = {"full", "calm", "none"};
    public static final String[] PANEL_STYLES = {"dark", "glass", "paper", "gold", "neon", "pack"};
    public static final String[] PANEL_POSES = {"bottom", "top", "left", "right"};
    public static final String[] BUBBLE_POSES = {"above", "below", "left", "right"};
    public static final String[] BUBBLE_ANIMS = {"fade", "slide", "pop"};
    public static final String[] HOVER_FXS = {"soft", "off", "full"};
    public static final String[] ANIM_GESTS = {"give", "bow", "wave", "nod", "none"};
    /**
     * Allowed panelAccent values; "good" is the default and the fallback.
     */
    public static final String[] PANEL_ACCENTS = {"good", "green", "gold", "blue", "red", "purple", "white"};
    public String stallFx = "full";
    public String panelStyle = "dark";
    /** Info panel anchor: bottom, top, left, right. */
    public String panelPos = "bottom";
    /**
     * Checked against PANEL_ACCENTS by readLook.
     */
    public String panelAccent = "good";
    /** Custom buy label, up to 24 chars ("" = default). */
    public String buyText = "";
    /**
     * Read as a plain boolean when present.
     */
    public boolean stallQty = true;
    /**
     * readLook clamps panelScale to 0.6..1.6 and panelAlpha to 0.25..1.
     */
    public float panelScale = 1f;
    public float panelAlpha = 1f;
    /**
     * Checked against STALL_INTROS, falling back to "none".
     */
    public String stallIntro = "none";
    public boolean bubbleStats = true;
    public boolean stockPile = true;
    /**
     * Pricing settings. They are only stored, read and written here. readLook clamps dealPct to
     * 5..90, nightPct to -50..100 and happyPct to 0..90.
     */
    public boolean dealOn;
    public boolean haggle;
    public int dealPct = 20;
    public int nightPct;
    public int happyPct;
    /**
     * readLook clamps loyalAfter to 0..500 and loyalPct to 1..90.
     */
    public int loyalAfter;
    public int loyalPct = 10;
    /**
     * readLook clamps haggleChance to 0..100 and hagglePct to 1..50.
     */
    public int haggleChance = 35;
    public int hagglePct = 15;
    /**
     * Saved as "StockChest" and synced as "Chest", both as packed longs.
     */
    @Nullable
    public BlockPos chest;
    /**
     * Copied on both save and load, so callers never share the tag with a save.
     */
    public CompoundTag stats = new CompoundTag();
    /** Bubble look overrides; -1 = style default. */
    public boolean bubbleBold, bubbleShadow;
    /**
     * -1 means use the style default. readLook takes these as given, with no masking or clamping.
     */
    public int bubbleFill = -1, bubbleFill2 = -1, bubbleBorder = -1, bubbleTextC = -1, bubblePriceC = -1;
    /**
     * readLook clamps it to -1..5.
     */
    public int bubbleRound = -1;
    /**
     * Taken unchanged from the tag, so -1 keeps its meaning.
     */
    public int panelBg = -1, panelAccentC = -1;
    /** Bubble opacity: -1 = style default, otherwise 0.05..1. */
    public float bubbleAlpha = -1f;
    /**
     * Checked against BUBBLE_POSES on read.
     */
    public String bubblePos = "above";
    public String bubbleAnim = "fade";
    public String hoverFx = "soft";
    public String animGest = "give";
    /**
     * Read as plain booleans when present.
     */
    public boolean bubbleTail = true, panelArrows = true;
    public boolean panelDots = true;
    public boolean panelInfo = true, animCam = true;
    /**
     * readLook clamps panelBorder to 0..3 and panelRound to -1..5.
     */
    public int panelBorder = 1, panelRound = -1;
    /**
     * readLook clamps it to 0.5..2.
     */
    public float animSpeed = 1f;
    /**
     * Read as a plain boolean when present.
     */
    public boolean byeOn;
    /** Chat texts, capped at 300 chars when read. */
    public String helloText = "";
    /**
     * Capped at 300 characters by readLook, like helloText and byeLeft.
     */
    public String byeBought = "";
    public String byeLeft = "";
    /**
     * Read as a plain boolean when present.
     */
    public boolean shoutOn;
    /** Shout text, capped at 400 chars when read. */
    public String shoutText = "";
    /**
     * readLook clamps shoutRange to 3..24 and shoutEvery to 10..1800.
     */
    public int shoutRange = 8;
    public int shoutEvery = 60;

    /**
     * Keeps at most max characters from the start of the string, for the shop-level texts.
     */
    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** A value not in the list decodes to its first (default) entry. */
    public static String pickOf(String value, String[] options) {
        // Same rule as Stand.pick, made public so other code can validate names against these
        // arrays.
        for (String option : options) if (option.equals(value)) return value;
        return options[0];
    }

    /** The stand showing the given entry, or null. */
    @Nullable
    public Stand standFor(int index) {
        // Linear search that returns the first match. Passing -1 finds a stand with no entry
        // assigned.
        for (Stand s : stands) if (s.entry == index) return s;
        return null;
    }

    /**
     * Default sync: no price change and no deal. Stock is maxUses minus uses, floored at 0, or -1
     * when unlimited. For example, maxUses 5 with 7 uses gives 0, which marks the stand Out.
     */
    public CompoundTag stallSync(HolderLookup.Provider reg) {
        return stallSync(reg, i -> 0, i -> maxUses > 0 ? Math.max(0, maxUses - entries.get(i).uses) : -1, -1);
    }

    /**
     * @param pctOf     price change in percent per entry
     * @param stockOf   stock left per entry (-1 = unlimited, 0 = out)
     * @param dealEntry entry marked as the deal, or -1
     */
    public CompoundTag stallSync(HolderLookup.Provider reg, IntUnaryOperator pctOf, IntUnaryOperator stockOf,
                                 int dealEntry) {
        // One row per stand that shows a valid entry, built from that stand's full save tag.
        ListTag list = new ListTag();
        for (Stand s : stands) {
            // Skips stands with no entry or an index past the list.
            if (s.entry < 0 || s.entry >= entries.size()) continue;
            Entry e = entries.get(s.entry);
            // Skips stands whose entry has no costA or no result.
            if (!e.valid()) continue;
            // Starting from Stand.save sends the receiver every stand setting, including the extra
            // knobs, alongside the trade keys.
            CompoundTag row = s.save();
            int pct = pctOf.applyAsInt(s.entry);
            int stock = stockOf.applyAsInt(s.entry);
            // Only the costs are priced; the result is sent as stored.
            row.put("R", e.result.saveOptional(reg));
            row.put("A", priced(e.costA, pct).saveOptional(reg));
            // priced returns a copy of an empty costB, so B is always present.
            row.put("B", priced(e.costB, pct).saveOptional(reg));
            // Pct is only sent when it is non-zero.
            if (pct != 0) row.putInt("Pct", pct);
            if (s.entry == dealEntry) row.putBoolean("Deal", true);
            // Stock is always sent. Out is true only for exactly 0, so -1 (unlimited) is not out.
            row.putInt("Stock", stock);
            row.putBoolean("Out", stock == 0);
            if (!e.note.isEmpty()) row.putString("Note", e.note);
            list.add(row);
        }
        CompoundTag tag = new CompoundTag();
        // With no showable stand, the tag comes back empty and none of the stall settings are
        // sent.
        if (!list.isEmpty()) {
            // These keys are shorter than the ones writeShop and writeLook use, for example
            // "Panel" against "StallPanel", so readShop and readLook cannot parse this tag.
            tag.put("Stands", list);
            tag.putFloat("Glide", stallGlide);
            tag.putString("Panel", stallPanel);
            tag.putString("Pick", stallPick);
            tag.putString("Buy", stallBuy);
            tag.putBoolean("Bubble", stallBubble);
            tag.putString("BStyle", bubbleStyle);
            tag.putFloat("BSize", bubbleSize);
            tag.putFloat("BY", bubbleY);
            tag.putBoolean("BName", bubbleName);
            tag.putString("Anim", buyAnim);
            tag.putString("Sound", buySound);
            tag.putString("Fx", stallFx);
            tag.putBoolean("Qty", stallQty);
            tag.putString("PStyle", panelStyle);
            // packAuto and outStyle are declared further down. Field order does not matter inside
            // an instance method.
            tag.putBoolean("PAuto", packAuto);
            tag.putString("OSty", outStyle);
            tag.putString("PPos", panelPos);
            tag.putString("PAccent", panelAccent);
            tag.putFloat("PScale", panelScale);
            tag.putFloat("PAlpha", panelAlpha);
            if (!buyText.isEmpty()) tag.putString("BuyText", buyText);
            tag.putString("Intro", stallIntro);
            tag.putBoolean("BStats", bubbleStats);
            tag.putBoolean("Pile", stockPile);
            tag.putBoolean("Haggle", haggle);
            if (chest != null) tag.putLong("Chest", chest.asLong());
            tag.putBoolean("BBold", bubbleBold);
            tag.putBoolean("BShadow", bubbleShadow);
            tag.putInt("BFill", bubbleFill);
            tag.putInt("BFill2", bubbleFill2);
            tag.putInt("BBord", bubbleBorder);
            tag.putInt("BTextC", bubbleTextC);
            tag.putInt("BPriceC", bubblePriceC);
            tag.putInt("BRound", bubbleRound);
            // -1 is sent as is, so the receiver can apply the style default.
            tag.putFloat("BAlpha", bubbleAlpha);
            tag.putInt("PBg", panelBg);
            tag.putInt("PAccentC", panelAccentC);
            tag.putString("BPos", bubblePos);
            tag.putString("BAnimIn", bubbleAnim);
            tag.putString("HoverFx", hoverFx);
            tag.putString("AGest", animGest);
            tag.putBoolean("BTail", bubbleTail);
            tag.putBoolean("PArrows", panelArrows);
            tag.putBoolean("PDots", panelDots);
            tag.putBoolean("PInfo", panelInfo);
            tag.putBoolean("ACam", animCam);
            tag.putInt("PBord", panelBorder);
            tag.putInt("PRound", panelRound);
            tag.putFloat("ASpeed", animSpeed);
            // The layout is reduced to a single flag here.
            tag.putBoolean("World", layout == Layout.WORLD);
        }
        return tag;
    }

    /**
     * Saved under "Design" only when non-empty, and copied as is on both save and load.
     */
    public CompoundTag design = new CompoundTag();
    /** Stall design tags, stored and echoed as they are. */
    public CompoundTag stallDesign = new CompoundTag();
    /**
     * Written by writeLook only when non-empty. readLook passes it through safeDesign.
     */
    public CompoundTag cartDesign = new CompoundTag();
    /**
     * Saved as "StallCartOwn".
     */
    public boolean cartOwn;
    /**
     * Saved as "StallPackAuto" and synced as "PAuto".
     */
    public boolean packAuto = true;
    /**
     * Checked against Stand.OUT_STYLES, with "vanilla" as the fallback.
     */
    public String outStyle = "vanilla";

    /**
     * load depends on this: it calls entries.get(i) for every i below ROWS.
     */
    public NpcTrades() {
        for (int i = 0; i < ROWS; i++) entries.add(new Entry());
    }

    /**
     * True when no row has both a costA and a result.
     */
    public boolean isEmpty() {
        for (Entry entry : entries) if (entry.valid()) return false;
        return true;
    }

    /** Resets all uses once resetMinutes (1200 ticks each) have passed since lastReset. */
    public void tickReset(long gameTime) {
        // 0 disables automatic restocking.
        if (resetMinutes <= 0) return;
        // 1200L makes the multiplication long. For example, resetMinutes 30 is 36000 ticks, so
        // with lastReset 1000 the reset fires once gameTime reaches 37000.
        if (gameTime - lastReset >= resetMinutes * 1200L) {
            // Every row is cleared, valid or not.
            for (Entry e : entries) e.uses = 0;
            // The next interval counts from this tick, not from the previous due time.
            lastReset = gameTime;
        }
    }

    /**
     * Default build: all rows visible, none sold out, and each result shown as stored.
     */
    public MerchantOffers build(List<Integer> mapOut) {
        return build(mapOut, i -> true, i -> false, (i, stack) -> stack);
    }

    /**
     * @param mapOut       filled with the row index of each offer, in offer order.
     * @param visible      rows that are offered.
     * @param soldOut      rows whose offer is marked out of stock.
     * @param resultVisual maps a row's result copy to the shown result.
     */
    public MerchantOffers build(List<Integer> mapOut, IntPredicate visible, IntPredicate soldOut,
                                BiFunction<Integer, ItemStack, ItemStack> resultVisual) {
        // Each call builds a fresh offers list.
        MerchantOffers offers = new MerchantOffers();
        // mapOut is cleared so its positions line up one to one with the returned offers.
        mapOut.clear();
        // A cap of 0 or less becomes Integer.MAX_VALUE, effectively unlimited.
        int cap = maxUses <= 0 ? Integer.MAX_VALUE : maxUses;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            // Invalid rows are skipped before the visible callback is asked.
            if (!e.valid()) continue;
            if (!visible.test(i)) continue;
            // The cost is built from the item and count only.
            ItemCost a = new ItemCost(e.costA.getItem(), e.costA.getCount());
            // An empty costB becomes an absent second cost.
            Optional<ItemCost> b = e.costB.isEmpty() ? Optional.empty()
                    : Optional.of(new ItemCost(e.costB.getItem(), e.costB.getCount()));
            // Uses are clamped to the cap, so with maxUses 3 and 5 uses the offer shows 3 of 3.
            // Reward xp and price multiplier are fixed at 0. The result is copied before
            // resultVisual sees it, so the callback cannot change the stored stack.
            MerchantOffer o = new MerchantOffer(a, b, resultVisual.apply(i, e.result.copy()), Math.min(e.uses, cap), cap, 0, 0f);
            // Marks the offer out of stock when the soldOut callback says so, whatever the uses
            // count.
            if (soldOut.test(i)) o.setToOutOfStock();
            offers.add(o);
            // Offer k came from row mapOut.get(k). If only rows 0 and 3 are offered, mapOut is [0,
            // 3].
            mapOut.add(i);
        }
        return offers;
    }

    public CompoundTag save(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // All ROWS rows are written, invalid ones included, so load puts each row back at its
        // index.
        for (Entry e : entries) {
            CompoundTag row = new CompoundTag();
            // Empty stacks are saved too and come back empty through parseOptional.
            row.put("A", e.costA.saveOptional(reg));
            row.put("B", e.costB.saveOptional(reg));
            row.put("R", e.result.saveOptional(reg));
            // Uses is always written; the other optional fields only when set.
            row.putInt("Uses", e.uses);
            if (!e.condition.isEmpty()) row.putString("Cond", e.condition);
            if (e.craft > 0) row.putInt("Craft", e.craft);
            if (e.cooldown > 0) row.putInt("Cooldown", e.cooldown);
            if (!e.command.isEmpty()) row.putString("Cmd", e.command);
            if (e.limit > 0) row.putInt("Limit", e.limit);
            if (!e.note.isEmpty()) row.putString("Note", e.note);
            if (!e.lockText.isEmpty()) row.putString("LockText", e.lockText);
            // The errand is written only when isSet reports it set.
            if (e.errand.isSet()) row.put("Errand", e.errand.save());
            list.add(row);
        }
        tag.put("Entries", list);
        tag.putInt("MaxUses", maxUses);
        tag.putInt("Reset", resetMinutes);
        // lastReset is saved so tickReset's timing carries across a reload.
        tag.putLong("LastReset", lastReset);
        tag.putInt("Cooldown", cooldown);
        // The work station is written as three doubles. load restores it only when WorkX is
        // present.
        if (workshop != null) {
            tag.putDouble("WorkX", workshop.x);
            tag.putDouble("WorkY", workshop.y);
            tag.putDouble("WorkZ", workshop.z);
        }
        if (workFace != null) tag.putLong("WorkFace", workFace.asLong());
        tag.putString("WorkAnim", workAnim);
        tag.putString("GiveAnim", giveAnim);
        // Stored by enum name.
        tag.putString("Layout", layout.name());
        if (!design.isEmpty()) tag.put("Design", design.copy());
        ListTag standList = new ListTag();
        for (Stand s : stands) standList.add(s.save());
        // The Stands key is omitted when there are none; load then gets an empty list and leaves
        // no stands.
        if (!standList.isEmpty()) tag.put("Stands", standList);
        // The shop and look settings go into the same tag under long key names that readShop and
        // readLook parse.
        writeShop(tag);
        // Saved under a different key from the sync tag's "Chest".
        if (chest != null) tag.putLong("StockChest", chest.asLong());
        if (!stats.isEmpty()) tag.put("StallStats", stats.copy());
        return tag;
    }

    /** Scales the count by pct percent, rounded up and clamped to 1..99; empty stacks and 0 % give a plain copy. */
    public static ItemStack priced(ItemStack cost, int pct) {
        // An empty stack or a 0 % change returns a copy with the count unchanged.
        if (cost.isEmpty() || pct == 0) return cost.copy();
        // The count is scaled by (100 + pct) / 100, rounded up, then clamped to 1..99. For
        // example, 10 at +15 % gives 11.5, stored as 12; 3 at -20 % gives 2.4, stored as 3; -100 %
        // gives 0, raised to 1; 64 at +100 % gives 128, lowered to 99.
        return cost.copyWithCount(Mth.clamp((int) Math.ceil(cost.getCount() * (100 + pct) / 100D), 1, 99));
    }

    /** Designs with more than 160 elements or a string form of 60000+ chars are rejected; the fallback is kept then. */
    private static CompoundTag safeDesign(CompoundTag in, CompoundTag fallback) {
        // Only the compound list "Elements" is counted. A design over either limit returns the
        // fallback unchanged; otherwise a copy of the input is kept.
        return in.getList("Elements", Tag.TAG_COMPOUND).size() > 160 || in.toString().length() >= 60000
                ? fallback : in.copy();
    }

    /**
     * Every value is written unconditionally, BuyText included even when empty. The look group
     * follows through writeLook.
     */
    public void writeShop(CompoundTag tag) {
        tag.putFloat("StallGlide", stallGlide);
        tag.putString("StallPanel", stallPanel);
        tag.putString("StallPick", stallPick);
        tag.putString("StallBuy", stallBuy);
        tag.putBoolean("StallBubble", stallBubble);
        tag.putString("BubbleStyle", bubbleStyle);
        tag.putFloat("BubbleSize", bubbleSize);
        tag.putFloat("BubbleY", bubbleY);
        tag.putBoolean("BubbleName", bubbleName);
        tag.putString("BuyAnim", buyAnim);
        tag.putString("BuySound", buySound);
        tag.putString("StallFx", stallFx);
        tag.putBoolean("StallQty", stallQty);
        tag.putString("PanelStyle", panelStyle);
        tag.putBoolean("StallPackAuto", packAuto);
        tag.putString("StallOutStyle", outStyle);
        tag.putString("PanelPos", panelPos);
        tag.putString("PanelAccent", panelAccent);
        tag.putFloat("PanelScale", panelScale);
        tag.putFloat("PanelAlpha", panelAlpha);
        tag.putString("BuyText", buyText);
        writeLook(tag);
    }

    /** Floats are clamped and names are checked against their lists. */
    public void readShop(CompoundTag tag) {
        // Unlike readLook, readShop resets its own five settings when their keys are missing:
        // glide to 1.2 and the three names to the first entry of their lists, since an empty
        // string is not in any list.
        stallGlide = tag.contains("StallGlide") ? Mth.clamp(tag.getFloat("StallGlide"), 0.2f, 5f) : 1.2f;
        stallPanel = pickOf(tag.getString("StallPanel"), STALL_PANELS);
        stallPick = pickOf(tag.getString("StallPick"), STALL_PICKS);
        stallBuy = pickOf(tag.getString("StallBuy"), STALL_BUYS);
        // A missing key means on, while an explicit false turns the bubble off.
        stallBubble = !tag.contains("StallBubble") || tag.getBoolean("StallBubble"); // missing key = on
        // readLook changes only the keys it finds.
        readLook(tag);
    }

    /**
     * Every look value is written, except that the two designs are written only when non-empty.
     */
    public void writeLook(CompoundTag tag) {
        tag.putString("StallIntro", stallIntro);
        tag.putBoolean("BStats", bubbleStats);
        tag.putBoolean("StockPile", stockPile);
        tag.putBoolean("DealOn", dealOn);
        tag.putInt("DealPct", dealPct);
        tag.putInt("NightPct", nightPct);
        tag.putInt("HappyPct", happyPct);
        tag.putInt("LoyalAfter", loyalAfter);
        tag.putInt("LoyalPct", loyalPct);
        tag.putBoolean("Haggle", haggle);
        tag.putInt("HaggleChance", haggleChance);
        tag.putInt("HagglePct", hagglePct);
        tag.putBoolean("BubbleBold", bubbleBold);
        tag.putBoolean("BubbleShadow", bubbleShadow);
        tag.putInt("BubbleFill", bubbleFill);
        tag.putInt("BubbleFill2", bubbleFill2);
        tag.putInt("BubbleBorder", bubbleBorder);
        tag.putInt("BubbleTextC", bubbleTextC);
        tag.putInt("BubblePriceC", bubblePriceC);
        tag.putInt("BubbleRound", bubbleRound);
        tag.putFloat("BubbleAlpha", bubbleAlpha);
        tag.putInt("PanelBg", panelBg);
        tag.putInt("PanelAccentC", panelAccentC);
        tag.putBoolean("ByeOn", byeOn);
        tag.putString("HelloText", helloText);
        tag.putString("ByeBought", byeBought);
        tag.putString("ByeLeft", byeLeft);
        tag.putString("BubblePos", bubblePos);
        tag.putString("BubbleAnim", bubbleAnim);
        tag.putString("HoverFx", hoverFx);
        tag.putString("AnimGest", animGest);
        tag.putBoolean("BubbleTail", bubbleTail);
        tag.putBoolean("PanelArrows", panelArrows);
        tag.putBoolean("PanelDots", panelDots);
        // A copy is stored, so later edits to stallDesign do not change a tag that was already
        // written.
        if (!stallDesign.isEmpty()) tag.put("StallDesign", stallDesign.copy());
        if (!cartDesign.isEmpty()) tag.put("CartDesign", cartDesign.copy());
        tag.putBoolean("StallCartOwn", cartOwn);
        tag.putBoolean("PanelInfo", panelInfo);
        tag.putBoolean("AnimCam", animCam);
        tag.putInt("PanelBorder", panelBorder);
        tag.putInt("PanelRound", panelRound);
        tag.putFloat("AnimSpeed", animSpeed);
        // Shout settings are written unconditionally.
        tag.putBoolean("ShoutOn", shoutOn);
        tag.putString("ShoutText", shoutText);
        tag.putInt("ShoutRange", shoutRange);
        tag.putInt("ShoutEvery", shoutEvery);
    }

    /**
     * Fills this existing object from a tag written by save. Entries are updated in place, while
     * stands and the other tags are replaced.
     */
    public void load(CompoundTag tag, HolderLookup.Provider reg) {
        // A missing key or one of the wrong type gives an empty list, so every row is then reset
        // to a blank Entry.
        ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        // Only the first ROWS rows are read; any extra saved rows are ignored.
        for (int i = 0; i < ROWS; i++) {
            Entry e = entries.get(i);
            if (i < list.size()) {
                CompoundTag row = list.getCompound(i);
                e.costA = ItemStack.parseOptional(reg, row.getCompound("A"));
                e.costB = ItemStack.parseOptional(reg, row.getCompound("B"));
                e.result = ItemStack.parseOptional(reg, row.getCompound("R"));
                // Uses is read without clamping.
                e.uses = row.getInt("Uses");
                e.condition = row.getString("Cond");
                // Craft is clamped to 0..86400 and cooldown to 0..604800.
                e.craft = Mth.clamp(row.getInt("Craft"), 0, 86400);
                e.cooldown = Mth.clamp(row.getInt("Cooldown"), 0, 604800);
                e.command = row.getString("Cmd");
                // Limit is clamped to 0..9999.
                e.limit = Mth.clamp(row.getInt("Limit"), 0, 9999);
                e.note = row.getString("Note");
                e.lockText = row.getString("LockText");
                // The errand is replaced from its saved tag, which is an empty compound when the
                // row had none.
                e.errand = NpcErrand.of(row.getCompound("Errand"));
            } else {
                // Rows the save does not cover become fresh blanks, so leftover data from before
                // the load is cleared.
                entries.set(i, new Entry());
            }
        }
        // maxUses is clamped to 0..999 and resetMinutes to 0..1440 minutes.
        maxUses = Mth.clamp(tag.getInt("MaxUses"), 0, 999);
        resetMinutes = Mth.clamp(tag.getInt("Reset"), 0, 1440);
        lastReset = tag.getLong("LastReset");
        cooldown = Mth.clamp(tag.getInt("Cooldown"), 0, 604800);
        // An absent key clears the position rather than keeping the old value, and the same holds
        // for workshop.
        workFace = tag.contains("WorkFace") ? BlockPos.of(tag.getLong("WorkFace")) : null;
        workshop = tag.contains("WorkX") ? new Vec3(tag.getDouble("WorkX"), tag.getDouble("WorkY"), tag.getDouble("WorkZ")) : null;
        // Only a missing key restores the default; any stored name is accepted without checking.
        workAnim = tag.contains("WorkAnim") ? tag.getString("WorkAnim") : "hammer";
        giveAnim = tag.contains("GiveAnim") ? tag.getString("GiveAnim") : "give";
        // A missing key reads as an empty string, which valueOf rejects, so it also ends as LIST.
        try {
            layout = Layout.valueOf(tag.getString("Layout"));
        } catch (IllegalArgumentException ignored) {
            layout = Layout.LIST; // unknown or missing layout name
        }
        // A missing Design key gives an empty compound.
        design = tag.getCompound("Design").copy();
        // Existing stands are dropped before the saved ones are added.
        stands.clear();
        ListTag standList = tag.getList("Stands", Tag.TAG_COMPOUND);
        // Reading stops at MAX_STANDS even if the tag holds more.
        for (int si = 0; si < standList.size() && stands.size() < MAX_STANDS; si++) // a crafted save cannot balloon the list
            stands.add(Stand.load(standList.getCompound(si)));
        // A missing StockChest clears the chest.
        chest = tag.contains("StockChest") ? BlockPos.of(tag.getLong("StockChest")) : null;
        stats = tag.getCompound("StallStats").copy();
        // Runs last, so its defaults for missing keys overwrite the current shop settings.
        readShop(tag);
    }

    /** Applies only the look keys present in the tag, clamped or checked against their lists. */
    public void readLook(CompoundTag tag) {
        // Only keys that are present change a field; a missing key keeps the current value.
        if (tag.contains("BubbleStyle")) bubbleStyle = pickOf(tag.getString("BubbleStyle"), BUBBLE_STYLES);
        if (tag.contains("BubbleSize")) bubbleSize = Mth.clamp(tag.getFloat("BubbleSize"), 0.5f, 2.5f);
        if (tag.contains("BubbleY")) bubbleY = Mth.clamp(tag.getFloat("BubbleY"), -0.5f, 2f);
        if (tag.contains("BubbleName")) bubbleName = tag.getBoolean("BubbleName");
        if (tag.contains("BuyAnim")) buyAnim = pickOf(tag.getString("BuyAnim"), BUY_ANIMS);
        if (tag.contains("BuySound")) buySound = pickOf(tag.getString("BuySound"), BUY_SOUNDS);
        if (tag.contains("StallFx")) stallFx = pickOf(tag.getString("StallFx"), STALL_FXS);
        if (tag.contains("StallQty")) stallQty = tag.getBoolean("StallQty");
        if (tag.contains("PanelStyle")) panelStyle = pickOf(tag.getString("PanelStyle"), PANEL_STYLES);
        if (tag.contains("StallPackAuto")) packAuto = tag.getBoolean("StallPackAuto");
        // Uses the stand outline list, without "shop", for this shop-wide setting.
        if (tag.contains("StallOutStyle")) outStyle = pickOf(tag.getString("StallOutStyle"), Stand.OUT_STYLES);
        if (tag.contains("PanelPos")) panelPos = pickOf(tag.getString("PanelPos"), PANEL_POSES);
        if (tag.contains("PanelAccent")) panelAccent = pickOf(tag.getString("PanelAccent"), PANEL_ACCENTS);
        if (tag.contains("PanelScale")) panelScale = Mth.clamp(tag.getFloat("PanelScale"), 0.6f, 1.6f);
        if (tag.contains("PanelAlpha")) panelAlpha = Mth.clamp(tag.getFloat("PanelAlpha"), 0.25f, 1f);
        if (tag.contains("StallIntro")) stallIntro = pickOf(tag.getString("StallIntro"), STALL_INTROS);
        if (tag.contains("BStats")) bubbleStats = tag.getBoolean("BStats");
        if (tag.contains("StockPile")) stockPile = tag.getBoolean("StockPile");
        if (tag.contains("DealOn")) dealOn = tag.getBoolean("DealOn");
        // The pricing percentages are clamped here.
        if (tag.contains("DealPct")) dealPct = Mth.clamp(tag.getInt("DealPct"), 5, 90);
        if (tag.contains("NightPct")) nightPct = Mth.clamp(tag.getInt("NightPct"), -50, 100);
        if (tag.contains("HappyPct")) happyPct = Mth.clamp(tag.getInt("HappyPct"), 0, 90);
        if (tag.contains("LoyalAfter")) loyalAfter = Mth.clamp(tag.getInt("LoyalAfter"), 0, 500);
        if (tag.contains("LoyalPct")) loyalPct = Mth.clamp(tag.getInt("LoyalPct"), 1, 90);
        if (tag.contains("Haggle")) haggle = tag.getBoolean("Haggle");
        if (tag.contains("HaggleChance")) haggleChance = Mth.clamp(tag.getInt("HaggleChance"), 0, 100);
        if (tag.contains("HagglePct")) hagglePct = Mth.clamp(tag.getInt("HagglePct"), 1, 50);
        if (tag.contains("BubbleBold")) bubbleBold = tag.getBoolean("BubbleBold");
        if (tag.contains("BubbleShadow")) bubbleShadow = tag.getBoolean("BubbleShadow");
        // Colour overrides are taken unchanged.
        if (tag.contains("BubbleFill")) bubbleFill = tag.getInt("BubbleFill");
        if (tag.contains("BubbleFill2")) bubbleFill2 = tag.getInt("BubbleFill2");
        if (tag.contains("BubbleBorder")) bubbleBorder = tag.getInt("BubbleBorder");
        if (tag.contains("BubbleTextC")) bubbleTextC = tag.getInt("BubbleTextC");
        if (tag.contains("BubblePriceC")) bubblePriceC = tag.getInt("BubblePriceC");
        // Clamped to -1..5, so -1 still means the style default.
        if (tag.contains("BubbleRound")) bubbleRound = Mth.clamp(tag.getInt("BubbleRound"), -1, 5);
        // Any negative value becomes the -1 default marker, and everything else is clamped to
        // 0.05..1. For example, -0.3 reads as -1 and 0.02 as 0.05.
        if (tag.contains("BubbleAlpha")) bubbleAlpha = tag.getFloat("BubbleAlpha") < 0f ? -1f
                : Mth.clamp(tag.getFloat("BubbleAlpha"), 0.05f, 1f);
        if (tag.contains("PanelBg")) panelBg = tag.getInt("PanelBg");
        if (tag.contains("PanelAccentC")) panelAccentC = tag.getInt("PanelAccentC");
        if (tag.contains("ByeOn")) byeOn = tag.getBoolean("ByeOn");
        if (tag.contains("BubblePos")) bubblePos = pickOf(tag.getString("BubblePos"), BUBBLE_POSES);
        if (tag.contains("BubbleAnim")) bubbleAnim = pickOf(tag.getString("BubbleAnim"), BUBBLE_ANIMS);
        if (tag.contains("HoverFx")) hoverFx = pickOf(tag.getString("HoverFx"), HOVER_FXS);
        if (tag.contains("AnimGest")) animGest = pickOf(tag.getString("AnimGest"), ANIM_GESTS);
        if (tag.contains("BubbleTail")) bubbleTail = tag.getBoolean("BubbleTail");
        if (tag.contains("PanelArrows")) panelArrows = tag.getBoolean("PanelArrows");
        if (tag.contains("PanelDots")) panelDots = tag.getBoolean("PanelDots");
        // If the new design is oversized, safeDesign returns the current one, so the field stays
        // unchanged.
        if (tag.contains("StallDesign")) stallDesign = safeDesign(tag.getCompound("StallDesign"), stallDesign);
        if (tag.contains("CartDesign")) cartDesign = safeDesign(tag.getCompound("CartDesign"), cartDesign);
        if (tag.contains("StallCartOwn")) cartOwn = tag.getBoolean("StallCartOwn");
        if (tag.contains("PanelInfo")) panelInfo = tag.getBoolean("PanelInfo");
        if (tag.contains("AnimCam")) animCam = tag.getBoolean("AnimCam");
        // The panel border is clamped to 0..3.
        if (tag.contains("PanelBorder")) panelBorder = Mth.clamp(tag.getInt("PanelBorder"), 0, 3);
        if (tag.contains("PanelRound")) panelRound = Mth.clamp(tag.getInt("PanelRound"), -1, 5);
        if (tag.contains("AnimSpeed")) animSpeed = Mth.clamp(tag.getFloat("AnimSpeed"), 0.5f, 2f);
        if (tag.contains("ShoutOn")) shoutOn = tag.getBoolean("ShoutOn");
        // Shout text is cut to 400 characters.
        if (tag.contains("ShoutText")) shoutText = cut(tag.getString("ShoutText"), 400);
        if (tag.contains("ShoutRange")) shoutRange = Mth.clamp(tag.getInt("ShoutRange"), 3, 24);
        if (tag.contains("ShoutEvery")) shoutEvery = Mth.clamp(tag.getInt("ShoutEvery"), 10, 1800);
        // Chat texts are cut to 300 characters each.
        if (tag.contains("HelloText")) helloText = cut(tag.getString("HelloText"), 300);
        if (tag.contains("ByeBought")) byeBought = cut(tag.getString("ByeBought"), 300);
        if (tag.contains("ByeLeft")) byeLeft = cut(tag.getString("ByeLeft"), 300);
        // The buy label is cut to 24 characters.
        if (tag.contains("BuyText")) buyText = tag.getString("BuyText").length() > 24
                ? tag.getString("BuyText").substring(0, 24) : tag.getString("BuyText");
    }

    /** All rows with every field, valid or not. */
    public ListTag rows(HolderLookup.Provider reg) {
        // Unlike save, every field is written even when empty or zero, and a computed Valid flag
        // is added. Uses is not included.
        ListTag list = new ListTag();
        for (Entry e : entries) {
            CompoundTag row = new CompoundTag();
            row.put("R", e.result.saveOptional(reg));
            row.put("A", e.costA.saveOptional(reg));
            row.put("B", e.costB.saveOptional(reg));
            row.putBoolean("Valid", e.valid());
            row.putString("Cond", e.condition);
            row.putInt("Craft", e.craft);
            row.putInt("Cooldown", e.cooldown);
            row.putString("Cmd", e.command);
            row.putInt("Limit", e.limit);
            row.putString("Note", e.note);
            row.putString("LockText", e.lockText);
            // The errand is written even when it is not set.
            row.put("Errand", e.errand.save());
            list.add(row);
        }
        return list;
    }
}
