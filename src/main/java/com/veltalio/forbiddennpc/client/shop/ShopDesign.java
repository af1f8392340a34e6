package com.veltalio.forbiddennpc.client.shop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Shop layout: free-placed, resizable, one anchor. Elements carry presets
 * (style) plus full visual params (color/colour2/border/radius/gradient/rot/
 * align/badge).
 */
public class ShopDesign {

    // ---- element kinds ---------------------------------------------------
    public static final String TRADE = "trade", ITEM = "item", TEXT = "text", BOX = "box", NPC = "npc",
            TITLE = "title", IMAGE = "image",
            MISSION = "mission", DTEXT = "dtext", DANSWERS = "danswers";
    /**
     * These strings are stored under "K" in saved designs. Renaming one makes older saves no
     * longer match it.
     */
    public static final String BADGE = "badge", WALLET = "wallet", CLOSE = "close", TAB = "tab", ART = "art";
    // stall parts
    public static final String SICON = "sicon", SNAME = "sname", SPRICE = "sprice", SINFO = "sinfo",
            SBUY = "sbuy", SQTY = "sqty", SPREV = "sprev", SNEXT = "snext", SDOTS = "sdots", SACTS = "sacts";
    // cart parts
    public static final String CTITLE = "ctitle", CLIST = "clist", CTOTAL = "ctotal", CPAY = "cpay",
            CCLEAR = "cclear";
    /**
     * Membership in these lists decides which elements stallLayout() and cartLayout() remove.
     */
    public static final List<String> STALL_KINDS = List.of(SICON, SNAME, SPRICE, SINFO, SBUY, SQTY, SPREV,
            SNEXT, SDOTS, SACTS);
    public static final List<String> CART_KINDS = List.of(CTITLE, CLIST, CTOTAL, CPAY, CCLEAR);

    /** Anchor slots where the shop window can sit on screen. */
    public static final String[] ANCHORS = {"bottom", "top", "left", "right", "center",
            "bottom_left", "bottom_right", "top_left", "top_right"};

    /** Is this a stall or cart part kind? */
    public static boolean stallKind(String kind) {
        return STALL_KINDS.contains(kind) || CART_KINDS.contains(kind);
    }

    public static final String[] ANIMS = {"none", "bob", "float", "pulse", "spin", "sway", "glow", "shake"}; // idle
    public static final String[] HOVERS = {"none", "lift", "grow", "bright", "glow"};
    public static final String[] OPEN_ANIMS = {"pop", "fade", "slide", "drop", "none"};

    // ---- background ------------------------------------------------------
    public int w = 380, h = 230;
    public int bg = 0xF0181B22;
    public int card = 0xFF262B35;
    public int accent = 0xFF4C8DFF;
    public int text = 0xFFE8ECF4;
    public int muted = 0xFF9AA3B5;
    public int border = 0xFF3A4150;
    public boolean themeFrame;
    public boolean pack;
    public int grid = 4;
    // Shop background image (empty = none) + opacity.
    public String bgImage = "";
    public int bgAlpha = 255;

    public boolean noBg;        // hide the background panel
    public boolean noShadow;    // flat-overlay mode without the backdrop

    // ---- background look & window behaviour ------------------------------
    public int bgOpacity = 255;    // 0..255 background panel opacity
    public int dim = -1;           // 0..255 full-screen dim behind the window (-1 = default)
    public int radius = 0;         // panel corner radius
    public int bg2 = 0;            // gradient secondary colour (0 = solid)
    public boolean gradH = false;  // gradient direction
    public int borderW = 1;        // 0..8 background border width
    public int header = 0;         // optional header bar colour (0 = none)
    public int headerH = 22;       // header bar height (px)
    public boolean closeBtn = false; // show a close (X) button
    public String openAnim = "pop"; // pop|fade|slide|drop|none
    /** Anchor slot ("" = absolute x/y). */
    public String anchor = "";
    /** Offset of the shop from its anchor slot. */
    public int ax = 0, ay = 0;

    public final List<El> els = new ArrayList<>();

    /** Foil material overlays for a box. */
    public static final String[] MATS = {"none", "shine", "shimmer", "flash", "rainbow",
            "gradient", "wave", "glitch", "holo", "fire"};
    /** 3D preview renderers a box can show. */
    public static final String[] VIEWS = {"icon", "model", "block"};
    /** Camera framings for the 3D model. */
    public static final String[] LOOKS = {"mouse", "front", "side", "spin"};

    /** Which parts of a button-style trade element are drawn/clickable. */
    public static final int PART_NAME = 1, PART_PRICE = 2, PART_PILL = 4, PART_BUTTON = 8,
            PART_ICON = 16, PART_ALL = PART_NAME | PART_PRICE | PART_PILL | PART_BUTTON | PART_ICON;

    public static class El {
        public String kind = BOX;
        public int x, y, w = 40, h = 20;
        /**
         * -1 means no index; it is saved only when 0 or above.
         */
        public int index = -1;
        public String id = "";
        public String text = "";
        public int color = 0xFFFFFFFF;
        public float scale = 1f;
        public String style = "card";   // preset id
        public boolean shadow = true;   // text shadow
        public float rot = 0f;          // degrees of tilt

        // fit: auto-size a preset element (default). When off,
        // the saved w/h (a manual resize) is honoured instead of the preset size.
        public boolean fit = true;

        // per-part overrides for button-style trades (0 = use preset/theme default)
        public String btnText = "";     // buy-button label override
        public int btnColor = 0;        // buy-button fill override (ARGB)
        public int cardColor = 0;       // card background override (ARGB)
        public int nameColor = 0;       // name text colour override (ARGB)
        public int parts = PART_ALL;    // bitmask of which sub-parts render

        // interactions
        public boolean tip = false;
        public String hint = "";
        public String anim = "none";
        public String hover = "none";
        public int radius = 0, color2 = 0;
        public boolean gradH = false;
        public int borderC = 0, borderW = 0;
        public String align = "left";
        public String badge = "";
        public int badgeColor = 0;
        public int count = 0;
        public boolean lock = false;
        public boolean hidden = false;
        /**
         * Kept within 0..9 on load.
         */
        public int page = 0;             // tab page this element belongs to (0 = every page)

        // element opacity
        public int opacity = 255;
        // per-element drop shadow (behind the element): 0 = none
        public int shadowC = 0, shadowD = 2;
        // glow / outer halo around a box
        public int glowC = 0, glowR = 4;

        // ===== Box effects ==================================================
        /** Animated particle overlay drawn over a box: "" = none, else an effect id. */
        public String fx = "";
        public int fxColor = 0;          // 0 = default colour
        public float fxSpeed = 1f;
        public int fxCount = 0;          // 0 = default count
        public int fxPad = 0;            // grow/shrink the effect edges vs the box
        public boolean fxBack = false;   // draw effect behind the element

        // ===== Per-element animation ===========================================
        public float animAmp = 1f;       // spin/bob amplitude
        public float animSpeed = 1f;     // spin/bob speed

        // ===== Box foil/metal material (shiny metallic overlay) =============
        public String mat = "none";      // none|shine|shimmer|flash|rainbow|gradient|wave|glitch|holo|fire
        public int matColor = 0;         // 0 = default colour
        public int matPower = 70;        // coverage 5..100
        public float matSpeed = 1f;      // animation speed

        // 3D box upgrades
        public int shadowBlur = 3;       // soft outer shadow radius
        public int outlineW = 1;         // extra contour-line weight

        // 3D preview: what to render the item as — flat "icon", a real 3D "model",
        // or a cube "block".
        public String view = "icon";
        // 3D "View as": draw a mob (registry id) instead of the item.
        public String mob = "";
        // 3D framing: how the model is posed.
        public String look = "mouse";    // mouse|front|side|spin
        public float yaw = 0f, pitch = 0f; // rotation overrides
        public float spin = 0f;            // -180..180 horizontal spin
        public int outlineC = 0;         // rim light / band colour

        // live colour-grade (image / box)
        public float sat = 1f;           // 0=grey, 1=normal, 3=vivid
        public float bright = 1f;        // 0=dark, 1=normal, 3=bright
        public float contrast = 1f;      // 0=flat, 1=normal, 3=punchy
        public float hue = 0f;           // -180..180 degrees
        public float tintA = 0f;         // 0..1 colour tint mix
        public int tintC = 0xFFFFD27F;   // tint colour

        /** True when this image/box has a live colour-grade applied. */
        public boolean filtered() {
            // These are the same conditions under which save() writes the grade keys.
            return sat != 1f || bright != 1f || contrast != 1f || hue != 0f || tintA > 0f;
        }

        /**
         * Most keys are written only when they differ from the field default, and load() puts back
         * the same default when a key is absent. Changing a default here means changing the
         * matching fallback in load(), or older saves will read differently.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("K", kind);
            t.putInt("X", x); t.putInt("Y", y); t.putInt("W", w); t.putInt("H", h);
            if (index >= 0) t.putInt("I", index);
            if (!id.isEmpty()) t.putString("Id", id);
            if (!text.isEmpty()) t.putString("T", text);
            t.putInt("C", color); t.putFloat("S", scale); t.putString("St", style);
            t.putBoolean("Sh", shadow);
            if (rot != 0f) t.putFloat("R", rot);
            // Fit is always written, so an absent key only occurs in tags that save() did not
            // produce, and load() treats it as true.
            t.putBoolean("Fit", fit);
            if (!btnText.isEmpty()) t.putString("Btn", btnText);
            if (btnColor != 0) t.putInt("BtnC", btnColor);
            if (cardColor != 0) t.putInt("CardC", cardColor);
            if (nameColor != 0) t.putInt("NameC", nameColor);
            // PART_ALL is every bit set (1 + 2 + 4 + 8 + 16 = 31). Any other mask is stored as is.
            if (parts != PART_ALL) t.putInt("Parts", parts);
            if (tip) t.putBoolean("Tip", true);
            if (!hint.isEmpty()) t.putString("Hint", hint);
            if (!anim.equals("none")) t.putString("Anim", anim);
            if (!hover.equals("none")) t.putString("Hover", hover);
            if (radius > 0) t.putInt("Rad", radius);
            if (color2 != 0) t.putInt("C2", color2);
            if (gradH) t.putBoolean("GradH", true);
            if (borderC != 0) t.putInt("BorC", borderC);
            if (borderW > 0) t.putInt("BorW", borderW);
            if (!align.equals("left")) t.putString("Align", align);
            if (!badge.isEmpty()) t.putString("Badge", badge);
            if (badgeColor != 0) t.putInt("BadgeC", badgeColor);
            if (count > 0) t.putInt("Count", count);
            if (lock) t.putBoolean("Lock", true);
            if (hidden) t.putBoolean("Hidden", true);
            if (page > 0) t.putInt("Pg", page);
            if (opacity < 255) t.putInt("Op", opacity);
            // The depth is stored only with a shadow colour. The glow radius below works the same
            // way.
            if (shadowC != 0) { t.putInt("ShC", shadowC); t.putInt("ShD", shadowD); }
            if (glowC != 0) { t.putInt("GlC", glowC); t.putInt("GlR", glowR); }
            // box effects — only persist when actually enabled
            if (!fx.isEmpty()) {
                t.putString("Fx", fx);
                if (fxColor != 0) t.putInt("FxC", fxColor);
                if (fxSpeed != 1f) t.putFloat("FxS", fxSpeed);
                if (fxCount > 0) t.putInt("FxN", fxCount);
                if (fxPad != 0) t.putInt("FxP", fxPad);
                if (fxBack) t.putBoolean("FxB", true);
            }
            if (ratio) t.putBoolean("Ratio", true);
            // Likewise, the material settings are lost while mat is "none".
            if (!mat.equals("none")) {
                t.putString("Mat", mat);
                if (matColor != 0) t.putInt("MatC", matColor);
                if (matPower != 70) t.putInt("MatP", matPower);
                if (matSpeed != 1f) t.putFloat("MatS", matSpeed);
            }
            if (outlineC != 0) t.putInt("OutC", outlineC);
            // per-element animation tuning
            if (animAmp != 1f) t.putFloat("AnA", animAmp);
            if (animSpeed != 1f) t.putFloat("AnS", animSpeed);
            // colour-grade — only persist when an element was actually graded
            if (sat != 1f) t.putFloat("FSat", sat);
            if (bright != 1f) t.putFloat("FBri", bright);
            if (contrast != 1f) t.putFloat("FCon", contrast);
            if (hue != 0f) t.putFloat("FHue", hue);
            if (tintA > 0f) { t.putFloat("FTintA", tintA); t.putInt("FTint", tintC); }
            // 3D box tuning — only when set
            if (shadowBlur != 3) t.putInt("ShB", shadowBlur);
            if (outlineW != 1) t.putInt("OutW", outlineW);
            if (!"icon".equals(view)) t.putString("View", view);
            if (!mob.isEmpty()) t.putString("Mob", mob);
            if (!"mouse".equals(look)) t.putString("Look", look);
            if (yaw != 0f) t.putFloat("Yaw", yaw);
            if (pitch != 0f) t.putFloat("Pitch", pitch);
            if (spin != 0f) t.putFloat("Spin", spin);
            return t;
        }

        /**
         * copy() goes through here too, so a copy also gets every clamp. A width of 0 becomes 1, a
         * scale of 8 becomes 4, and an opacity of 5 becomes 10.
         */
        public static El load(CompoundTag t) {
            El e = new El();
            e.kind = t.getString("K");
            e.x = t.getInt("X"); e.y = t.getInt("Y");
            // An absent W or H reads as 0 and becomes 1, not the 40x20 field default. save()
            // always writes both.
            e.w = Math.max(1, t.getInt("W")); e.h = Math.max(1, t.getInt("H"));
            e.index = t.contains("I") ? t.getInt("I") : -1;
            e.id = t.getString("Id"); e.text = t.getString("T");
            e.color = t.contains("C") ? t.getInt("C") : 0xFFFFFFFF;
            e.scale = t.contains("S") ? Math.max(0.5f, Math.min(4f, t.getFloat("S"))) : 1f;
            e.style = t.contains("St") ? t.getString("St") : "card";
            e.shadow = !t.contains("Sh") || t.getBoolean("Sh");
            e.rot = t.getFloat("R");
            e.fit = !t.contains("Fit") || t.getBoolean("Fit");
            e.btnText = t.getString("Btn");
            e.btnColor = t.getInt("BtnC");
            e.cardColor = t.getInt("CardC");
            e.nameColor = t.getInt("NameC");
            e.parts = t.contains("Parts") ? t.getInt("Parts") : PART_ALL;
            e.tip = t.getBoolean("Tip"); e.hint = t.getString("Hint");
            e.anim = t.contains("Anim") ? t.getString("Anim") : "none";
            e.hover = t.contains("Hover") ? t.getString("Hover") : "none";
            e.radius = Math.max(0, Math.min(32, t.getInt("Rad")));
            e.color2 = t.getInt("C2"); e.gradH = t.getBoolean("GradH");
            e.borderC = t.getInt("BorC"); e.borderW = Math.max(0, Math.min(8, t.getInt("BorW")));
            e.align = t.contains("Align") ? t.getString("Align") : "left";
            e.badge = t.getString("Badge"); e.badgeColor = t.getInt("BadgeC");
            e.count = Math.max(0, Math.min(999, t.getInt("Count")));
            e.lock = t.getBoolean("Lock"); e.hidden = t.getBoolean("Hidden");
            e.page = Math.max(0, Math.min(9, t.getInt("Pg")));
            // The floor is 10, not 0, so a saved opacity of 0..9 comes back as 10. save() writes
            // Op only below 255.
            e.opacity = t.contains("Op") ? Math.max(10, Math.min(255, t.getInt("Op"))) : 255;
            // ShD is written only together with ShC. When it is absent, or no shadow colour is
            // set, the depth falls back to 2.
            e.shadowC = t.getInt("ShC"); e.shadowD = t.contains("ShD") ? Math.max(1, Math.min(12, t.getInt("ShD"))) : 2;
            e.glowC = t.getInt("GlC"); e.glowR = t.contains("GlR") ? Math.max(1, Math.min(16, t.getInt("GlR"))) : 4;
            // box effects
            e.fx = t.getString("Fx");
            e.fxColor = t.getInt("FxC");
            e.fxSpeed = t.contains("FxS") ? Math.max(0.1f, Math.min(4f, t.getFloat("FxS"))) : 1f;
            e.fxCount = Math.max(0, Math.min(60, t.getInt("FxN")));
            e.fxPad = Math.max(-20, Math.min(60, t.getInt("FxP")));
            e.fxBack = t.getBoolean("FxB");
            e.ratio = t.getBoolean("Ratio");
            e.mat = t.contains("Mat") ? t.getString("Mat") : "none";
            e.matColor = t.getInt("MatC");
            e.matPower = t.contains("MatP") ? Math.max(5, Math.min(100, t.getInt("MatP"))) : 70;
            e.matSpeed = t.contains("MatS") ? Math.max(0.1f, Math.min(4f, t.getFloat("MatS"))) : 1f;
            // rim/band colour
            e.outlineC = t.getInt("OutC");
            // per-element animation
            e.animAmp = t.contains("AnA") ? Math.max(0f, Math.min(5f, t.getFloat("AnA"))) : 1f;
            e.animSpeed = t.contains("AnS") ? Math.max(0.1f, Math.min(5f, t.getFloat("AnS"))) : 1f;
            // colour-grade — defaults to identity
            e.sat = t.contains("FSat") ? Math.max(0f, Math.min(3f, t.getFloat("FSat"))) : 1f;
            e.bright = t.contains("FBri") ? Math.max(0f, Math.min(3f, t.getFloat("FBri"))) : 1f;
            e.contrast = t.contains("FCon") ? Math.max(0f, Math.min(3f, t.getFloat("FCon"))) : 1f;
            e.hue = Math.max(-180f, Math.min(180f, t.getFloat("FHue")));
            e.tintA = Math.max(0f, Math.min(1f, t.getFloat("FTintA")));
            // FTint is saved only while tintA > 0, so an unsaved tint colour keeps the field
            // default.
            if (t.contains("FTint")) e.tintC = t.getInt("FTint");
            // 3D box tuning
            e.shadowBlur = t.contains("ShB") ? Math.max(0, Math.min(10, t.getInt("ShB"))) : 3;
            e.outlineW = t.contains("OutW") ? Math.max(1, Math.min(4, t.getInt("OutW"))) : 1;
            // Only view and look are checked against their option lists. Values outside VIEWS or
            // LOOKS fall back to "icon" and "mouse". anim, hover, align, mat and style are taken
            // as stored.
            e.view = pick(t.getString("View"), VIEWS, "icon");
            e.mob = t.getString("Mob");
            e.look = pick(t.getString("Look"), LOOKS, "mouse");
            e.yaw = t.getFloat("Yaw");
            e.pitch = t.getFloat("Pitch");
            e.spin = Math.max(-180f, Math.min(180f, t.getFloat("Spin")));
            return e;
        }

        /** Clamp a saved string to one of a fixed option set (else fallback). */
        private static String pick(String v, String[] set, String fallback) {
            for (String s : set) if (s.equals(v)) return v;
            return fallback;
        }

        /** Deep copy via save/load. */
        public El copy() { return load(save()); }

        /** Is this image/box ratio-locked to its aspect? */
        public boolean ratio;
    }

    // ===== serialize ========================================================
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("W", w); t.putInt("H", h);
        t.putInt("Bg", bg); t.putInt("Card", card); t.putInt("Accent", accent);
        t.putInt("Text", text); t.putInt("Muted", muted); t.putInt("Border", border);
        t.putBoolean("ThemeFrame", themeFrame);
        if (pack) t.putBoolean("Pack", true);
        t.putInt("Grid", grid);
        if (!bgImage.isEmpty()) t.putString("BgImg", bgImage);
        t.putInt("BgA", bgAlpha);
        if (noBg) t.putBoolean("NoBg", true);
        if (noShadow) t.putBoolean("NoShadow", true);
        if (bgOpacity != 255) t.putInt("BgOp", bgOpacity);
        if (dim >= 0) t.putInt("Dim", dim);
        if (radius > 0) t.putInt("Rad", radius);
        if (bg2 != 0) t.putInt("Bg2", bg2);
        if (gradH) t.putBoolean("GradH", true);
        if (borderW != 1) t.putInt("BorW", borderW);
        if (header != 0) t.putInt("Header", header);
        if (headerH != 22) t.putInt("HeaderH", headerH);
        if (closeBtn) t.putBoolean("CloseBtn", true);
        if (!openAnim.equals("pop")) t.putString("OpenAnim", openAnim);
        if (!anchor.isEmpty()) t.putString("Anchor", anchor);
        if (ax != 0) t.putInt("AX", ax);
        if (ay != 0) t.putInt("AY", ay);
        ListTag arr = new ListTag();
        for (El e : els) arr.add(e.save());
        t.put("Elements", arr);
        return t;
    }

    public static ShopDesign load(CompoundTag t) {
        ShopDesign d = new ShopDesign();
        // W and H are clamped only when present; otherwise the 380x230 defaults stay.
        if (t.contains("W")) d.w = Math.max(24, Math.min(800, t.getInt("W")));
        if (t.contains("H")) d.h = Math.max(12, Math.min(480, t.getInt("H")));
        if (t.contains("Bg")) d.bg = t.getInt("Bg");
        if (t.contains("Card")) d.card = t.getInt("Card");
        if (t.contains("Accent")) d.accent = t.getInt("Accent");
        if (t.contains("Text")) d.text = t.getInt("Text");
        if (t.contains("Muted")) d.muted = t.getInt("Muted");
        if (t.contains("Border")) d.border = t.getInt("Border");
        d.themeFrame = t.getBoolean("ThemeFrame");
        d.pack = t.getBoolean("Pack");
        if (t.contains("Grid")) d.grid = Math.max(1, Math.min(32, t.getInt("Grid")));
        d.bgImage = t.getString("BgImg");
        d.bgAlpha = t.contains("BgA") ? Math.max(0, Math.min(255, t.getInt("BgA"))) : 255;
        d.noBg = t.getBoolean("NoBg");
        d.noShadow = t.getBoolean("NoShadow");
        d.bgOpacity = t.contains("BgOp") ? Math.max(0, Math.min(255, t.getInt("BgOp"))) : 255;
        // -1 means no dim value was saved; any saved value is clamped to 0..255.
        d.dim = t.contains("Dim") ? Math.max(0, Math.min(255, t.getInt("Dim"))) : -1;
        d.radius = Math.max(0, Math.min(32, t.getInt("Rad")));
        d.bg2 = t.getInt("Bg2");
        d.gradH = t.getBoolean("GradH");
        // A missing key means 1, the value that save() leaves out.
        d.borderW = t.contains("BorW") ? Math.max(0, Math.min(8, t.getInt("BorW"))) : 1;
        d.header = t.getInt("Header");
        d.headerH = t.contains("HeaderH") ? Math.max(8, Math.min(80, t.getInt("HeaderH"))) : 22;
        d.closeBtn = t.getBoolean("CloseBtn");
        // Open animation and anchor are taken as stored, without checking them against OPEN_ANIMS
        // or ANCHORS.
        d.openAnim = t.contains("OpenAnim") ? t.getString("OpenAnim") : "pop";
        d.anchor = t.getString("Anchor");
        // The anchor offset is kept within ±600 horizontally and ±400 vertically.
        d.ax = Math.max(-600, Math.min(600, t.getInt("AX")));
        d.ay = Math.max(-400, Math.min(400, t.getInt("AY")));
        // Only compound entries are read, so the cast below holds. An Elements list of another tag
        // type reads as empty.
        ListTag arr = t.getList("Elements", Tag.TAG_COMPOUND);
        // Elements load in saved order, so list order survives a round trip.
        for (Tag tag : arr) d.els.add(El.load((CompoundTag) tag));
        return d;
    }

    // ===== editor helpers ===================================================
    /** Shop-grid layouts the editor can apply. */
    public static final String[] SHOP_LAYOUTS = {"cards", "list", "icons", "showcase", "tiles", "banners"};

    /** Arrange the shop in one of several styles, with the NPC/portrait per
     *  layout. Replaces only the trade cards + the NPC panel; everything else
     *  is kept.
     *  0 cards(grid) · 1 list · 2 icons · 3 showcase · 4 tiles · 5 banners */
    public void shopLayout(int layout, java.util.List<Integer> indices) {
        // Only trade cards and portraits are replaced. Titles, text, boxes and other parts stay
        // where they are.
        els.removeIf(e -> TRADE.equals(e.kind) || NPC.equals(e.kind));
        switch (layout) {
            case 1 -> { // LIST — one trade per row, full width
                w = Math.max(w, 300);
                int y = 30;
                for (int idx : indices) {
                    El t = new El(); t.kind = TRADE; t.index = idx; t.style = "row";
                    t.x = 10; t.y = y; t.w = w - 20; t.h = 44;
                    els.add(t); y += 48;
                }
                // Rows are 44 high on a 48 step. With 5 trades: y ends at 270, so h = 276, kept
                // within 120..480.
                h = Math.max(120, Math.min(480, y + 6));
            }
            case 2 -> { // ICONS — compact cards, small portrait
                El np = new El(); np.kind = NPC; np.x = 8; np.y = 28; np.w = 60; np.h = 100; els.add(np);
                // Same grid rule as arrange(), with 40-wide cards on a 44 step. With w = 380: (380
                // - 84 + 4) / 44 = 6 columns. Unlike the list and showcase layouts, w is left
                // unchanged.
                int x0 = 76, cols = Math.max(1, (w - x0 - 8 + 4) / 44), i = 0;
                for (int idx : indices) {
                    El t = new El(); t.kind = TRADE; t.index = idx; t.style = "icon";
                    t.x = x0 + (i % cols) * 44; t.y = 30 + (i / cols) * 62;
                    t.w = 40; t.h = 58; els.add(t); i++;
                }
                // With 10 trades in 6 columns there are 2 rows, so 30 + 2 * 62 + 6 = 160.
                h = Math.max(140, Math.min(480, 30 + ((indices.size() + cols - 1) / cols) * 62 + 6));
            }
            case 3 -> { // SHOWCASE — big left portrait, 2-column offer list
                w = Math.max(w, 420);
                // This height is provisional. It is reset from the final h once the rows have set
                // it.
                El np = new El(); np.kind = NPC; np.x = 10; np.y = 26; np.w = 130; np.h = Math.max(160, h - 36); els.add(np);
                // Two columns share what is right of the portrait, less a 14 px margin. With w =
                // 420: (420 - 150 - 14) / 2 = 128, with a 4 px gap between columns.
                int x0 = 150, colW = (w - x0 - 14) / 2, i = 0;
                for (int idx : indices) {
                    El t = new El(); t.kind = TRADE; t.index = idx; t.style = "row";
                    t.x = x0 + (i % 2) * (colW + 4); t.y = 30 + (i / 2) * 48;
                    t.w = colW; t.h = 44; els.add(t); i++;
                }
                // Here h never shrinks, unlike the other layouts, which recompute it from the
                // rows.
                h = Math.max(h, Math.min(480, 30 + ((indices.size() + 1) / 2) * 48 + 8));
                np.h = h - 36;
            }
            case 4 -> { // TILES — square tiles with a hover lift
                // 48-wide tiles on a 54 step. With w = 380: (380 - 20 + 6) / 54 = 6 columns.
                int x0 = 10, cols = Math.max(1, (w - 20 + 6) / 54), i = 0;
                for (int idx : indices) {
                    El t = new El(); t.kind = TRADE; t.index = idx; t.style = "tile";
                    t.radius = 4; t.hover = "lift";
                    t.x = x0 + (i % cols) * 54; t.y = 30 + (i / cols) * 66;
                    t.w = 48; t.h = 60; els.add(t); i++;
                }
                h = Math.max(120, Math.min(480, 30 + ((indices.size() + cols - 1) / cols) * 66 + 6));
            }
            case 5 -> { // BANNERS — wide offer strips
                w = Math.max(w, 300);
                int y = 30;
                for (int idx : indices) {
                    El t = new El(); t.kind = TRADE; t.index = idx; t.style = "banner";
                    t.radius = 5; t.hover = "bright";
                    t.x = 10; t.y = y; t.w = w - 20; t.h = 56;
                    els.add(t); y += 62;
                }
                h = Math.max(120, Math.min(480, y + 6));
            }
            default -> { // CARDS — add a portrait + the classic grid
                // The portrait height comes from h before arrange() runs, and arrange() may then
                // enlarge h.
                El np = new El(); np.kind = NPC; np.x = 10; np.y = 30; np.w = 80; np.h = h - 40; els.add(np);
                arrange(indices);
            }
        }
    }

    /** Mission-grid layouts. 0 list (autoMissions) · 1 two-column board. */
    public static final String[] MISSION_LAYOUTS = {"list", "board"};

    public void missionLayout(int layout, java.util.List<Integer> indices) {
        els.removeIf(e -> MISSION.equals(e.kind));
        if (layout == 1) {
            w = Math.max(w, 460);
            // Two columns with a 10 px margin each side and a 6 px gap. With w = 460: (460 - 26) /
            // 2 = 217, and 10 + 217 + 6 + 217 leaves 10 px on the right.
            int colW = (w - 26) / 2, i = 0;
            for (int mi : indices) {
                El m = new El(); m.kind = MISSION; m.index = mi; m.style = "mission";
                m.x = 10 + (i % 2) * (colW + 6); m.y = 30 + (i / 2) * 58;
                m.w = colW; m.h = 52; els.add(m); i++;
            }
            h = Math.max(120, Math.min(480, 30 + ((indices.size() + 1) / 2) * 58 + 6));
        } else {
            // Only the mission cards are taken from the generated design; its title is dropped.
            // Their widths are refitted to this design's w, and h only grows.
            ShopDesign layed = autoMissions(indices); // fills w; drop its cards into us
            for (El e : layed.els) if (MISSION.equals(e.kind)) { e.w = w - 20; els.add(e); }
            h = Math.max(h, layed.h);
        }
    }

    /** Dialog-screen layouts. 0 window · 1 wide strip · 2 portrait. */
    public static final String[] DIALOG_LAYOUTS = {"window", "wide", "portrait"};

    public void dialogLayout(int layout) {
        els.removeIf(e -> NPC.equals(e.kind) || TITLE.equals(e.kind)
                || DTEXT.equals(e.kind) || DANSWERS.equals(e.kind));
        El np = new El(); El ti = new El(); El dt = new El(); El da = new El();
        np.kind = NPC; ti.kind = TITLE; dt.kind = DTEXT; da.kind = DANSWERS;
        // Text and answers take this design's theme colours, not the fixed colours that
        // autoDialog() uses.
        dt.color = text; da.color = accent;
        switch (layout) {
            case 1 -> { // WIDE — portrait left, answers stacked right
                // Each of these layouts replaces w and h outright rather than growing them.
                w = 460; h = 110;
                np.x = 6; np.y = 6; np.w = 56; np.h = 98;
                ti.x = 70; ti.y = 8; ti.w = 200; ti.h = 12; ti.scale = 1.1f;
                dt.x = 70; dt.y = 24; dt.w = 230; dt.h = 80;
                da.x = 308; da.y = 10; da.w = 146; da.h = 94;
            }
            case 2 -> { // PORTRAIT — big portrait top-left, answers below
                w = 320; h = 220;
                np.x = 8; np.y = 8; np.w = 90; np.h = 120;
                ti.x = 106; ti.y = 12; ti.w = 200; ti.h = 14; ti.scale = 1.3f;
                dt.x = 106; dt.y = 32; dt.w = 206; dt.h = 96;
                da.x = 8; da.y = 136; da.w = 304; da.h = 78;
            }
            // Early return so the four elements created above are not added alongside the ones
            // from autoDialog().
            default -> { // WINDOW — the classic 360x150 dialog window
                ShopDesign lay = autoDialog();
                w = lay.w; h = lay.h;
                for (El e : lay.els) {
                    if (DTEXT.equals(e.kind)) e.color = text;
                    if (DANSWERS.equals(e.kind)) e.color = accent;
                    els.add(e);
                }
                return;
            }
        }
        els.add(np); els.add(ti); els.add(dt); els.add(da);
    }

    /** Re-flow the trade cards into a grid inside the background (after add/remove). */
    public void arrange(java.util.List<Integer> indices) {
        els.removeIf(e -> TRADE.equals(e.kind));
        // x0 = 100 leaves room for the 80-wide portrait placed at x = 10 by auto() and the cards
        // layout.
        int x0 = 100, y0 = 30, cw = 86, ch = 96, gap = 6;
        // The divisor is a card plus one gap, and the extra gap added to the free width allows for
        // the last card having none after it. With w = 380: (272 + 6) / 92 = 3 columns. Math.max
        // keeps at least one column, so the row count below never divides by zero.
        int cols = Math.max(1, ((w - x0 - 8) + gap) / (cw + gap));
        int i = 0;
        for (int idx : indices) {
            El t = new El(); t.kind = TRADE; t.index = idx;
            t.x = x0 + (i % cols) * (cw + gap);
            t.y = y0 + (i / cols) * (ch + gap);
            t.w = cw; t.h = ch; els.add(t); i++;
        }
        // Rows are rounded up. With 7 trades in 3 columns: 30 + 3 * 102 + 4 = 340. h only grows
        // here and is capped at 480, so cards past that height fall outside the panel.
        int need = y0 + ((indices.size() + cols - 1) / cols) * (ch + gap) + 4;
        if (need > h) h = Math.min(480, need);
    }

    /** Add a part element without text shadow and colour 0, and return it for tweaks. */
    private El part(String kind, int x, int y, int w, int h) {
        El e = new El(); e.kind = kind; e.x = x; e.y = y; e.w = w; e.h = h;
        // Unlike a plain new El(), which defaults to opaque white, parts start with colour 0 and
        // no text shadow.
        e.shadow = false; e.color = 0;
        els.add(e);
        return e;
    }

    /** Stall and cart layouts the editor can apply. */
    public static final String[] STALL_LAYOUTS = {"bar", "card", "slim", "trade"};
    public static final String[] CART_LAYOUTS = {"list", "wide"};

    /** Default stall: a bar anchored to the bottom of the screen. */
    public static ShopDesign autoStall() {
        ShopDesign d = new ShopDesign();
        // The bar sits 22 px up from its bottom anchor slot.
        d.anchor = "bottom"; d.ay = -22;
        d.stallLayout(0);
        return d;
    }

    /** Default cart: a list anchored to the top-left of the screen. */
    public static ShopDesign autoCart() {
        ShopDesign d = new ShopDesign();
        d.anchor = "top_left"; d.ax = 8; d.ay = 30;
        d.cartLayout(0);
        return d;
    }

    /** Replace the stall parts (and any trade card) with one of the STALL_LAYOUTS. */
    public void stallLayout(int layout) {
        // Trade cards are removed as well, because the TRADE layout adds one. Cart parts are left
        // alone.
        els.removeIf(e -> STALL_KINDS.contains(e.kind) || TRADE.equals(e.kind));
        switch (layout) {
            case 1 -> { // CARD — vertical card, centred text
                w = 150; h = 196; radius = 6;
                part(SDOTS, 10, 6, 130, 4);
                part(SICON, 51, 14, 48, 48);
                part(SNAME, 8, 68, 134, 10).align = "center";
                part(SPRICE, 8, 82, 134, 18).align = "center";
                part(SINFO, 8, 104, 134, 10).align = "center";
                part(SQTY, 37, 120, 76, 18);
                part(SBUY, 10, 144, 130, 24);
                part(SPREV, 10, 172, 18, 18);
                part(SNEXT, 122, 172, 18, 18);
                part(SACTS, 32, 173, 86, 16).align = "center";
            }
            case 2 -> { // SLIM — single thin strip
                w = 300; h = 34; radius = 4;
                part(SPREV, 4, 8, 16, 18);
                part(SICON, 24, 5, 24, 24);
                part(SNAME, 52, 6, 120, 10);
                part(SPRICE, 52, 16, 120, 16).scale = 0.8f;
                part(SBUY, 214, 5, 62, 24);
                part(SNEXT, 280, 8, 16, 18);
            }
            case 3 -> { // TRADE — a trade card with quantity + paging beside it
                w = 220; h = 120; radius = 6;
                // This trade card also goes through part(), so it gets colour 0 and no text
                // shadow.
                El t = part(TRADE, 8, 8, 160, 104);
                t.index = 0; t.style = "card";
                part(SQTY, 172, 30, 40, 18);
                part(SPREV, 172, 60, 18, 18);
                part(SNEXT, 194, 60, 18, 18);
            }
            default -> { // BAR — wide strip; dots + actions sit above it
                w = 420; h = 58; radius = 2;
                part(SPREV, 4, 20, 16, 18);
                part(SICON, 24, 11, 36, 36);
                part(SNAME, 66, 9, 180, 10);
                part(SPRICE, 66, 20, 180, 18);
                part(SINFO, 66, 41, 200, 10);
                part(SQTY, 252, 20, 58, 18);
                part(SBUY, 314, 16, 82, 26);
                part(SNEXT, 400, 20, 16, 18);
                // Negative y places the dots and the actions row above the 58-high bar, at -8 and
                // -30 from its top edge.
                part(SDOTS, 150, -8, 120, 4);
                part(SACTS, 60, -30, 300, 16).align = "center";
            }
        }
    }

    /** Replace the cart parts with one of the CART_LAYOUTS. */
    public void cartLayout(int layout) {
        // Only cart parts are replaced. w, h and radius are overwritten by either layout.
        els.removeIf(e -> CART_KINDS.contains(e.kind));
        if (layout == 1) { // WIDE — list left, total + buttons right
            w = 330; h = 96; radius = 6;
            part(CTITLE, 8, 7, 150, 10);
            part(CLIST, 6, 20, 200, 70);
            part(CTOTAL, 214, 20, 108, 34);
            part(CPAY, 214, 56, 108, 16);
            part(CCLEAR, 214, 74, 108, 16);
            return;
        }
        // LIST — stacked, buttons side by side at the bottom
        w = 170; h = 150; radius = 4;
        part(CTITLE, 6, 6, 158, 10);
        part(CLIST, 4, 18, 162, 92);
        part(CTOTAL, 6, 112, 158, 16);
        part(CPAY, 6, 130, 76, 16);
        part(CCLEAR, 88, 130, 76, 16);
    }

    // ===== element helpers ==================================================
    /** Does the design already cover shop item {@code index}? */
    public boolean placed(int index) {
        // Only trade elements count. A mission or other element with the same index does not.
        for (El e : els) if (TRADE.equals(e.kind) && e.index == index) return true;
        return false;
    }

    /** A full auto-layout: title, an NPC portrait, and a grid of trades. */
    public static ShopDesign auto(java.util.List<Integer> indices) {
        ShopDesign d = new ShopDesign();
        // title top-left
        El title = new El(); title.kind = TITLE; title.x = 12; title.y = 9; title.w = 200; title.h = 14; title.scale = 1.25f;
        d.els.add(title);
        // NPC portrait panel on the left
        El npc = new El(); npc.kind = NPC; npc.x = 10; npc.y = 30; npc.w = 80; npc.h = d.h - 40;
        d.els.add(npc);
        d.arrange(indices);
        return d;
    }

    /** A full auto-layout for the mission screen: title + a column of mission cards. */
    public static ShopDesign autoMissions(java.util.List<Integer> missionIndices) {
        ShopDesign d = new ShopDesign();
        // Cards are 52 high on a 56 step. With 3 missions y reaches 198, so h = 204, within
        // 120..480.
        d.w = 340;
        El title = new El(); title.kind = TITLE; title.x = 12; title.y = 9; title.w = 200; title.h = 14; title.scale = 1.25f;
        d.els.add(title);
        int y = 30;
        for (int idx : missionIndices) {
            El m = new El(); m.kind = MISSION; m.index = idx; m.style = "mission";
            m.x = 10; m.y = y; m.w = d.w - 20; m.h = 52;
            d.els.add(m); y += 56;
        }
        d.h = Math.max(120, Math.min(480, y + 6));
        return d;
    }

    /** A default dialog-screen layout: portrait, title, dialog text and answers. */
    public static ShopDesign autoDialog() {
        ShopDesign d = new ShopDesign();
        d.w = 360; d.h = 150;
        El npc = new El(); npc.kind = NPC; npc.x = 8; npc.y = 8; npc.w = 70; npc.h = 134;
        d.els.add(npc);
        El title = new El(); title.kind = TITLE; title.x = 86; title.y = 10; title.w = 160; title.h = 12; title.scale = 1.1f;
        d.els.add(title);
        // These are the same values as the class defaults for text and accent. dialogLayout()
        // repaints them with the current theme.
        El text = new El(); text.kind = DTEXT; text.x = 86; text.y = 26; text.w = 266; text.h = 56; text.color = 0xFFE8ECF4;
        d.els.add(text);
        El ans = new El(); ans.kind = DANSWERS; ans.x = 86; ans.y = 86; ans.w = 266; ans.h = 58; ans.color = 0xFF4C8DFF;
        d.els.add(ans);
        return d;
    }

    /** Named background themes. applyTheme() keeps the layout & placed
     *  elements; only the colours flip. */
    public static final String[] THEMES = {"dark", "parchment", "steampunk", "forest",
            "ice", "crimson", "royal", "neon", "candy", "gold", "ocean", "nether", "end", "light"};
    // bg, card, accent, text, muted, border  (per THEMES index)
    private static final int[][] THEME_COLORS = {
        {-266855646, -14275787, -11760129, -1512204, -6642763, -12959408}, // dark
        {-219554630, -2570598, -7644629, -12899814, -9545152, -7640251}, // parchment
        {-232120553, -12899296, -3633106, -793661, -5203336, -9811158}, // steampunk
        {-233430503, -14601432, -10502294, -1772830, -7098730, -13283268}, // forest
        {-266853328, -14535610, -8399873, -1378561, -6572340, -12954000}, // ice
        {-232648942, -13297635, -1748149, -597021, -4680297, -10606032}, // crimson
        {-233171664, -14015928, -1522070, -922369, -5792568, -11911304}, // royal
        {-234157292, -15395542, -16715521, -1639425, -4952833, -49704}, // neon
        {-218109710, -11290, -41054, -10869696, -6529924, -744504}, // candy
        {-232777204, -13424369, -14275, -2862, -3558790, -7706081}, // gold
        {-234217938, -15650743, -13712170, -1902593, -7554612, -14722952}, // ocean
        {-232125944, -12578290, -34278, -7216, -3897222, -8772584}, // nether
        {-233697764, -14739408, -2695030, -987649, -5661500, -10862720}, // end
        {-218827014, -1, -12747802, -14933456, -9735031, -3288098}, // light
    };

    /** Paint the background with a named theme (layout + elements untouched). */
    public void applyTheme(int theme) {
        // floorMod wraps any index into range: -1 selects the last theme and 14 selects the first.
        // Rows of THEME_COLORS must stay in the same order as THEMES.
        int[] c = THEME_COLORS[Math.floorMod(theme, THEME_COLORS.length)];
        bg = c[0]; card = c[1]; accent = c[2];
        text = c[3]; muted = c[4]; border = c[5];
    }

    /** Natural base size of a preset. */
    public static int baseW(String preset) {
        // Unknown presets, including the default "card", get 86x96, the card size arrange() uses.
        // The other pairs match the sizes the layouts give: icon 40x58, tile 48x60, banner 56 high
        // and mission 52 high.
        return switch (preset) {
            case "row" -> 200;
            case "icon" -> 40;
            case "tile" -> 48;
            case "banner" -> 260;
            case "mission" -> 220;
            default -> 86;   // card
        };
    }

    public static int baseH(String preset) {
        return switch (preset) {
            case "row" -> 44;
            case "icon" -> 58;
            case "tile" -> 60;
            case "banner" -> 56;
            case "mission" -> 52;
            default -> 96;   // card
        };
    }

    // ---- tab pages (per-element page gating) ------------------------------
    public int pages() {
        int n = 0;
        for (El e : els) if (TAB.equals(e.kind)) n = Math.max(n, e.index);
        // Returns the highest tab index, not the number of tabs. Tabs numbered 1 and 3 give 3, so
        // elements on page 2 still show only when page 2 is selected.
        return n; // 0 = no tab bar -> single page, all show
    }

    /** Does this element show on the given page? (0 = every page.) When a screen
     *  has no tab bar everything shows; pages only matter once tabs exist. */
    public boolean onPage(El e, int page) {
        // Page 0 shows on every page, and with no tab bar every element shows whatever its page
        // is. Each call rescans all elements through pages().
        return e.page == 0 || pages() == 0 || e.page == page;
    }

    /** Native template styles you can apply to a new (or existing) design. */
    public static final String[] TEMPLATES = {"rpg", "market", "neon", "scroll", "minimal", "tabs", "royal"};

    /** Build a fresh design for a named template: a matching theme, window
     *  style and trade layout for the given trade indices, a title, a close
     *  button and, when a currency id is given, a wallet badge. "tabs" splits
     *  the offers across pages with a tab bar. */
    public static ShopDesign template(String id, java.util.List<Integer> trades, String currency, String tabLabel) {
        // The trade layout called below keeps any title or portrait already present, so the list
        // starts empty.
        ShopDesign d = new ShopDesign(); d.els.clear();
        String theme = switch (id) {
            case "rpg" -> "steampunk"; case "market" -> "light"; case "neon" -> "neon";
            case "scroll" -> "parchment"; case "royal" -> "royal"; default -> "dark";
        };
        java.util.List<String> ts = java.util.Arrays.asList(THEMES);
        // indexOf gives -1 for a name not in THEMES, and Math.max turns that into theme 0.
        d.applyTheme(Math.max(0, ts.indexOf(theme)));
        switch (id) {
            // w is set before the layout runs because the banner and list layouts only raise w to
            // at least 300.
            case "market" -> { d.w = 360; d.shopLayout(5, trades);   // banners
                d.header = 0xFF3D7BE6; d.headerH = 24; d.radius = 8;  /* corner radius */ }
            // Tiles do not change w. At 340 this gives (340 - 14) / 54 = 6 columns.
            case "neon" -> { d.w = 340; d.shopLayout(4, trades);     // tiles
                d.bg2 = 0xF22A0B3A; d.radius = 6; d.borderW = 2;
                d.openAnim = "slide";
                for (El e : d.els) if (TRADE.equals(e.kind)) { e.hover = "glow"; e.borderC = 0xFF00F0FF; e.borderW = 1; } }
            case "scroll" -> { d.w = 320; d.shopLayout(1, trades);   // list
                d.borderW = 3; d.radius = 3; d.openAnim = "drop";
                for (El e : d.els) if (TRADE.equals(e.kind)) { e.radius = 3; e.hover = "bright"; } }
            case "minimal" -> { d.w = 300; d.shopLayout(4, trades);  // square tiles
                d.radius = 10; d.borderW = 0; d.openAnim = "fade"; }
            case "tabs" -> { // category TABS — an NPC portrait plus a per-page tab bar
                d.w = 400; d.h = 250;
                El npc = new El(); npc.kind = NPC; npc.x = 10; npc.y = 30; npc.w = 80; npc.h = 210; npc.radius = 6;
                d.els.add(npc);
                // This must equal the 3 x 2 grid used for positions below.
                final int per = 6;   // offers per page (3 cols × 2 rows of cards)
                // Pages are rounded up and kept to 1..9. 13 trades give 3 pages, and no trades
                // still give one tab.
                int pages = Math.max(1, Math.min(9, (trades.size() + per - 1) / per));
                for (int p = 1; p <= pages; p++) {
                    El tab = new El(); tab.kind = TAB; tab.index = p;
                    tab.text = tabLabel + " " + p;
                    tab.x = 100 + (p - 1) * 62; tab.y = 28; tab.w = 58; tab.h = 16;
                    tab.radius = 4; tab.hover = "bright"; d.els.add(tab);
                }
                for (int i = 0; i < trades.size(); i++) {
                    int pos = i % per;   // position within its page (page = i/per + 1)
                    El t = new El(); t.kind = TRADE; t.index = trades.get(i);
                    // Capped at 9 to match the page range that load() accepts.
                    t.page = Math.min(9, i / per + 1);
                    // Three columns on a 96 step and two rows on a 98 step. The last card ends at
                    // x 382 and y 242, inside the 400x250 window.
                    t.x = 100 + (pos % 3) * 96; t.y = 50 + (pos / 3) * 98;
                    t.w = 90; t.h = 94; t.radius = 5; t.hover = "lift";
                    d.els.add(t);
                } }
            case "royal" -> { d.w = 420; d.shopLayout(3, trades);    // showcase
                d.bg2 = 0xF2100C20; d.radius = 8; d.borderW = 2; d.header = 0xFF2A2248;
                for (El e : d.els) if (TRADE.equals(e.kind)) { e.radius = 6; e.borderC = 0xFFE8C66A; e.borderW = 1; e.hover = "grow"; } }
            default -> { d.w = 400; d.shopLayout(0, trades);        // cards
                d.header = 0xFF4A3420; d.headerH = 24; d.radius = 6; d.borderW = 2;
                for (El e : d.els) if (TRADE.equals(e.kind)) { e.radius = 5; e.hover = "lift"; }
                for (El e : d.els) if (NPC.equals(e.kind)) e.radius = 6; }
        }
        // shared dressing: a live title, the close button, and a wallet badge if a
        // currency is given
        El title = new El(); title.kind = TITLE; title.x = 12; title.y = 8; title.w = 200; title.h = 14; title.scale = 1.25f;
        // The title is added after the layout so that it is not removed by shopLayout().
        d.els.add(title);
        d.closeBtn = true;
        if (!currency.isEmpty()) {
            // The window grows 24 px to fit the wallet at its bottom edge. If h is already 480,
            // the wallet overlaps the lowest content.
            d.h = Math.min(480, d.h + 24);
            El w = new El(); w.kind = WALLET; w.id = currency; w.color = d.text;
            w.color2 = 0x40000000; w.radius = 4; w.tip = true;
            w.w = 70; w.h = 18; w.x = 8; w.y = d.h - 22; d.els.add(w);
        }
        return d;
    }

}
