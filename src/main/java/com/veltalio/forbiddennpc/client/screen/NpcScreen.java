package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.UiPrefs;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Editor screen for the NPC held in ClientNpcState.data. It runs standalone or drawn inside a host
 * screen's rect, and embed being non-null marks the embedded mode.
 */
public class NpcScreen extends Screen {

    public static final int TAB_GENERAL = 0;
    public static final int TAB_LOOK = 1;
    public static final int TAB_MODEL = 2;
    public static final int TAB_EQUIP = 3;
    public static final int TAB_POSE = 4;
    public static final int TAB_PATH = 5;
    public static final int TAB_BEHAVIOR = 6;
    public static final int TAB_LIFE = 7;
    public static final int TAB_DIALOG = 8;
    public static final int TAB_TRADE = 9;
    public static final int TAB_MISSIONS = 10;
    public static final int TAB_TOOLS = 11;
    public static final int TAB_CODE = 12;
    public static final int TAB_HELP = 13;
    public static final int TAB_SCRIPTS = 14;
    public static final int TAB_STUDIO = 15;
    public static final int TAB_ANIMS = 16;
    public static final int TAB_STALL = 17;
    /** Start value that opens the home menu instead of a tab. */
    public static final int HOME = -1;

    /**
     * Order must match the TAB_* values: subName builds keys from TABS[s.tab], and tabY and
     * SCROLLS are sized from this length.
     */
    private static final String[] TABS = {
            "general", "look", "model", "equipment", "pose", "path",
            "behavior", "life", "dialog", "trade", "missions", "tools", "code",
            "help", "scripts", "studio", "anims", "stall"};

    /** Icon per tab. */
    private static final String[] ICONS = {"\u270e", "\u263a", "\u2618", "\u26e8", "\u270b", "\u279c", "\u2699",
            "\u2600", "\u2709", "\u2696", "\u2691", "\u2692", "\u2328", "?", "\u26a1", "\u2726", "\u25b6"};

    /** Concepto del menú: tab destino, sub-apartado de Aspecto (-1 = ninguno) y si es avanzado. */
    private record Sub(String id, int tab, int look, boolean adv) {}
    /**
     * Colors here are ARGB with a full 0xFF alpha. embedParts passes them to the host as they are.
     */
    private record Cat(String id, String icon, int color, Sub... subs) {}

    /**
     * The array index is what catOf returns and what catY holds. The first entry doubles as the
     * fallback category.
     */
    private static final Cat[] CATS = {
            new Cat("general", "\u270e", 0xFFDDE3EE, new Sub("general", TAB_GENERAL, -1, false)),
            new Cat("look", "\u263a", 0xFFFFD27F, new Sub("skin", TAB_LOOK, 0, false),
                    new Sub("wear", TAB_LOOK, 1, false), new Sub("face", TAB_LOOK, 2, false),
                    new Sub("bubble", TAB_LOOK, 5, false),
                    new Sub("equipment", TAB_EQUIP, -1, false),
                    new Sub("fx", TAB_LOOK, 3, true), new Sub("sound", TAB_LOOK, 4, true),
                    new Sub("model", TAB_MODEL, -1, true), new Sub("pose", TAB_POSE, -1, true),
                    new Sub("anims", TAB_ANIMS, -1, false)),
            new Cat("behavior", "\u2699", 0xFF7FB2FF, new Sub("behavior", TAB_BEHAVIOR, -1, false),
                    new Sub("path", TAB_PATH, -1, false), new Sub("life", TAB_LIFE, -1, false)),
            new Cat("talk", "\u2709", 0xFF55D27F, new Sub("dialog", TAB_DIALOG, -1, false),
                    new Sub("trade", TAB_TRADE, -1, false), new Sub("stall", TAB_STALL, -1, false),
                    new Sub("missions", TAB_MISSIONS, -1, false)),
            new Cat("logic", "\u26A1", 0xFFF0A040, new Sub("scripts", TAB_SCRIPTS, -1, false),
                    new Sub("code", TAB_CODE, -1, true)),
            new Cat("studio", "\u2726", 0xFFC07FFF, new Sub("studio", TAB_STUDIO, -1, false)),
            new Cat("tools", "\u2692", 0xFFAAB2C0, new Sub("tools", TAB_TOOLS, -1, false),
                    new Sub("help", TAB_HELP, -1, false))};

    private static final int PILLS = 24;

    private boolean home;
    /** Modo guiado vs avanzado: persistido en las preferencias de la UI. */
    private static boolean advanced = UiPrefs.advanced();

    private static final String[] GROUPS = {"char", "life", "talk", "tools"};
    private static final int[][] GROUP_TABS = {
            {TAB_GENERAL, TAB_LOOK, TAB_MODEL, TAB_EQUIP, TAB_POSE, TAB_ANIMS},
            {TAB_BEHAVIOR, TAB_PATH, TAB_LIFE},
            {TAB_DIALOG, TAB_TRADE, TAB_STALL, TAB_MISSIONS, TAB_SCRIPTS},
            {TAB_CODE, TAB_TOOLS, TAB_HELP}};

    /**
     * Plain 0xRRGGBB values with no alpha byte, unlike the ARGB category colors above.
     */
    private static final int[] COLORS = {
            0xFFFFFF, 0xFFD27F, 0xF0A040, 0xFF5555, 0x55FF55,
            0x55FFFF, 0x7FB2FF, 0xD27FFF, 0xAAAAAA};

    private static final int HEADER = 24;
    private static final int SIDE = 104;
    private static final int PREVIEW = 112;
    private static final int GAP = 6;

    private int tab;

    private final List<int[]> groupLabels = new ArrayList<>(); // {tabIndex, rowY} → draw subgroup header
    private final int[] tabY = new int[TABS.length];

    private double scrollGoal;

    private boolean scrollAnim;

    private int W;
    private int H;
    private int left;
    private int top;
    /** Content rect in absolute coordinates. */
    private int cx;
    private int cy;
    private int cw;
    private int viewH;

    private boolean showPreview;
    /** Widgets of the current tab with their relative y at scroll 0 (for scrolling). */
    private final List<AbstractWidget> content = new ArrayList<>();
    private final Map<AbstractWidget, Integer> baseY = new HashMap<>();

    private record Label(Supplier<Component> text, int x, int rel, int color, int wrap, boolean section) {}
    private final List<Label> labels = new ArrayList<>();

    private int contentH;
    private double scroll;
    /** Walk indicator (Path tab). */
    private Button walking;

    /** Live text fields drafts. */
    private String nameValue;
    private String greetingValue;
    private String busyValue;
    private String titleValue;
    private String presetName = "";
    private int presetPage;
    private int skinPage;

    /** Quick confirmation when removing / clearing to avoid losing work by mistake. */
    private boolean confirmRemove;
    private boolean confirmClear;
    private PoseEditor poseEditor;
    /** Character preview orientation (drag). Persists between opens on the same client. */
    private static float previewYaw = -25F;
    private static float previewPitch = 8F;
    private static float previewZoom = 1F;
    private boolean dragging;
    /** Selected trade line. */
    private static int selectedTrade = -1;

    private enum CallMode { OFF, SPEAK, WALK }
    private static final CallMode[] CALL_MODES = CallMode.values();
    /**
     * Seeded once from the saved preference when the class loads. After that only setAdvanced
     * keeps these in step with it.
     */
    private static boolean moreDialog = advanced;
    private static boolean moreTrade = advanced;
    /** Selected quest line. */
    private static int selectedQuest = -1;
    /** Scroll memory per tab (returning doesn't lose the position). */
    private static final int[] SCROLLS = new int[TABS.length];

    private int tabH = 20;
    /** Card backgrounds drawn behind the content. */
    private record Card(int from, int to, boolean hot) {}
    private final List<Card> cards = new ArrayList<>();
    /** Search result: tab, relative y and matched text. */
    private record Hit(int tab, int rel, String text) {}
    /** Quest clipboard (NBT) to copy quests between NPCs; persists on the client. */
    private static CompoundTag clipQuest;
    /** Schedule clipboard (NBT) to copy schedules between NPCs. */
    private static CompoundTag clipSched;
    private NpcDialog dialogDraft;
    private boolean dialogDirty;
    /** Text of the model search box. */
    private String modelSearch = "";
    /** Copied config part (for Paste). */
    private static String copyPart = "dialog";
    /** Inline confirmation: id of the button pending the second click. */
    private String confirmReady = "";
    private final Map<Integer, String> tradeCondDraft = new HashMap<>();
    /** Rect {x, y, w, h} when the screen is drawn inside a host screen; null when standalone. */
    @Nullable
    private int[] embed;
    @Nullable
    private Screen host;
    private final int[] catY = new int[CATS.length];
    private float selGlow = -1.0F;
    /** Last opened sub-concept per category id. */
    private static final Map<String, Sub> LAST_SUB = new HashMap<>();
    private static String search = "";
    private boolean searchFocused;
    private FlatEdit searchBox;
    private boolean dry;
    private final List<Hit> hits = new ArrayList<>();
    private int flashRel = -1;
    private long flashUntil;
    private final Map<Integer, List<Component>> issueCache = new HashMap<>();
    private long issueTime;
    private final List<AbstractWidget> tipButtons = new ArrayList<>();
    private boolean barDrag;
    private double barGrab;
    private static final String[] GRADIENTS = {"<#ff5a1f:#ffd23f>", "<#4fc3ff:#e8fbff>", "<#a855f7:#3b82f6>",
            "<#22c55e:#d9f99d>", "<#f97316:#ec4899>", "<#b8860b:#fff1a8:#b8860b>", "<#ff4d4d:#7a0000>", "<rainbow>"};
    private static int gradientPick = 0;
    private static List<String> models;
    private int modelPage;
    private static final int CARD_W = 50;
    private static final int CARD_H = 56;
    private static int lookSub;
    /**
     * The index is the look value used by Sub in CATS (skin 0, wear 1, face 2, fx 3, sound 4,
     * bubble 5), so both lists must change together.
     */
    private static final String[] LOOK_SUBS = {"skin", "wear", "face", "fx", "sound", "bubble"};
    private static final String[] ICONS_PICK = {"auto", "none", "!", "?", "$", "\u2605", "\u2665", "\u2694",
            "\u2692", "Zz"};
    private static final String[] PARTICLES = {"", "minecraft:end_rod", "minecraft:happy_villager",
            "minecraft:flame", "minecraft:soul_fire_flame", "minecraft:enchant", "minecraft:heart", "minecraft:note",
            "minecraft:glow", "minecraft:cherry_leaves", "minecraft:snowflake", "minecraft:portal",
            "minecraft:electric_spark", "minecraft:smoke", "minecraft:white_ash"};
    /** Bubble presets: {name, background, border, text, shape, extra}. */
    private static final Object[][] BUBBLE_STYLES = {{"classic", -937815026, 0, -1, "box", ""},
            {"paper", -252450350, -7705013, -12965350, "round", ""},
            {"night", -535816668, -10773505, -2234113, "round", ""},
            {"glass", 1627389951, -1593835521, -1, "round", "shadow"},
            {"comic", -1, -16777216, -16777216, "box", ""},
            {"royal", -533721024, -1522070, -5984, "round", "name"},
            {"thought", -789647627, -6643536, -12566448, "thought", ""},
            {"whisper", 0, 0, -855638017, "none", "shadow"}};
    private NpcSchedule scheduleDraft;
    private String chatterDraft;
    private static int planSel = -1;
    private boolean planDirty;
    private static final String COND_HINT = "gui.forbiddennpc.cond.hint";
    private List<NpcQuest> questDraft;
    private static final String[] KILL_TARGETS = {"monster", "minecraft:zombie", "minecraft:skeleton",
            "minecraft:spider", "minecraft:creeper", "minecraft:husk", "minecraft:drowned", "minecraft:pillager",
            "minecraft:slime", "minecraft:enderman", "minecraft:witch", "minecraft:pig", "minecraft:cow",
            "minecraft:sheep", "minecraft:chicken"};
    private static boolean bookAsked;
    private String errandTarget = "path";
    private static int dragTrade = -1;
    private static int dragX;
    private static int dragY;
    private static final Set<Integer> groupSel = new LinkedHashSet<>();
    private static final Set<String> groupParts = new LinkedHashSet<>(List.of("look"));
    private static final String[] GROUP_PARTS = {"look", "bubble", "scripts", "behavior", "dialog", "trades",
            "equipment", "group"};
    private Component codeNote = Component.empty();

    private static final Set<Integer> NO_WIZARD = new HashSet<>();
    /** Guides: {id, number of steps}. */
    private static final String[][] GUIDES = {{"first", "5"}, {"smith", "7"}, {"guard", "5"}, {"inn", "6"}};
    /** Numbered line ("1. text"). */
    private static final Pattern NUM = Pattern.compile("^(\\d+)\\.\\s+(.*)$");
    /** "key: value" line. */
    private static final Pattern KEY = Pattern.compile("^(.{1,34}?):\\s+(.+)$");
    private boolean rebuildOnData;
    @Nullable
    private String buyTextValue;
    private final Map<String, String> stallTexts = new HashMap<>();
    private boolean bigPreview;
    private AbstractWidget bigBtn;

    /** Index of the category that contains the given tab (0 if none). */
    private static int catOf(int tab) {
        // The first category with a matching sub wins. A tab listed in no category falls back to
        // 0, the general category.
        for (int c = 0; c < CATS.length; c++) {
            for (Sub s : CATS[c].subs) {
                if (s.tab == tab) return c;
            }
        }
        return 0;
    }

    private static Component subName(Sub s) {
        // Look subs are keyed by their own id, for example "gui.forbiddennpc.look.skin". Every
        // other sub uses its tab name, so model gives "gui.forbiddennpc.tab.model".
        return Component.translatable(s.look >= 0 ? "gui.forbiddennpc.look." + s.id
                : "gui.forbiddennpc.tab." + TABS[s.tab]);
    }

    private boolean subOn(Sub s) {
        // Several subs share TAB_LOOK, so these subs also need their look index to match lookSub.
        // Otherwise they would all highlight together.
        return s.tab == tab && (s.look < 0 || s.look == lookSub);
    }

    private void openSub(Sub s) {
        // The current tab's text drafts are written before tab and lookSub change underneath them.
        saveText();
        if (s.look >= 0) lookSub = s.look;
        // Opening an advanced concept turns advanced mode on, and that choice is persisted.
        if (s.adv && !advanced) setAdvanced(true);
        home = false;
        tab = s.tab;
        ClientNpcState.lastTab = s.tab;
        // Keyed by category id, so each category remembers only its most recent sub.
        LAST_SUB.put(CATS[catOf(s.tab)].id, s);
        // Look subs share one scroll slot but show different content, so they start at the top.
        // Other tabs keep their remembered offset.
        SCROLLS[tab] = s.look >= 0 ? 0 : SCROLLS[tab];
        rebuildWidgets();
    }

    private static void setAdvanced(boolean advanced) {
        // The parameter shadows the static field, hence the qualified name. The dialog and trade
        // expanders follow the mode.
        NpcScreen.advanced = advanced;
        moreDialog = advanced;
        moreTrade = advanced;
        UiPrefs.setAdvanced(advanced);
    }

    /** Tabs in group order. */
    private static int[] order() {
        // Tabs are taken in GROUP_TABS order, and out is sized to TABS.length. Ctrl+digit
        // shortcuts use this order.
        int[] out = new int[TABS.length];
        int n = 0;
        for (int[] group : GROUP_TABS) {
            for (int t : group) out[n++] = t;
        }
        return out;
    }

    /** Ctrl+digit tooltip for the first ten tabs in group order; null for the rest. */
    private static Tooltip shortcut(int tab) {
        int[] ord = order();
        // Positions 0-8 map to Ctrl+1 to Ctrl+9, and the tenth maps to Ctrl+0.
        for (int k = 0; k < 10; k++) {
            if (ord[k] == tab) return Tooltip.create(Component.literal("Ctrl+" + (k == 9 ? 0 : k + 1)));
        }
        return null;
    }

    public NpcScreen(int startTab) {
        super(Component.translatable("gui.forbiddennpc.npc.title"));
        // Any negative start, including HOME, opens the home menu.
        home = startTab < 0;
        // The tab is still kept valid: -1 becomes 0 and anything past the end becomes the last
        // tab.
        tab = Mth.clamp(startTab, 0, TABS.length - 1);
        // Drafts are copied from the client data once, here. Missing keys read as "".
        nameValue = ClientNpcState.data.getString("Name");
        greetingValue = ClientNpcState.data.getString("Greeting");
        busyValue = behavior().getString("BusyText");
        titleValue = ClientNpcState.data.getString("Title");
    }

    public void reopen() {
        rebuildWidgets();
    }

    /**
     * Modo embebido: dibuja el tab activo dentro de un rect fijo de otra pantalla.
     */
    public static NpcScreen embedded(Screen host, int startTab, int x, int y, int w, int h) {
        // Nothing is laid out yet. Position and size come only from the embed rect when init runs.
        NpcScreen s = new NpcScreen(startTab);
        s.host = host;
        s.embed = new int[]{x, y, w, h};
        return s;
    }

    /**
     * Conceptos como {nombre, tab, look, avanzado, color} para exponerlos en la barra de la pantalla anfitriona.
     */
    public static List<Object[]> embedParts() {
        // Each entry is {Component name, Integer tab, Integer look, Boolean adv, Integer color}.
        // Hosts read it by position.
        List<Object[]> out = new ArrayList<>();
        for (Cat cat : CATS) {
            for (Sub s : cat.subs) {
                if (s.tab == TAB_SCRIPTS || s.tab == TAB_HELP || s.tab == TAB_CODE) continue; // scripts/ayuda/código no se embeben
                out.add(new Object[]{subName(s), s.tab, s.look, s.adv, cat.color});
            }
        }
        return out;
    }

    /**
     * Salta a un concepto directo. Activa el modo avanzado si no lo está.
     */
    public void openPart(int tab, int look) {
        // This always enters advanced mode, even for basic concepts.
        if (look >= 0) lookSub = look;
        if (!advanced) setAdvanced(true);
        // Only state changes here. Drafts are not saved and no widgets are rebuilt, so the caller
        // triggers the rebuild.
        this.tab = tab;
    }

    public boolean isEmbedded() {
        return embed != null;
    }

    public int tabNow() {
        return tab;
    }

    /** Recoloca el rect embebido sin reconstruir. */
    public void place(int x, int y, int w, int h) {
        // Only the rect is replaced. The layout fields keep their old values until the next init.
        embed = new int[]{x, y, w, h};
    }

    public void saveNow() {
        saveText();
    }

    public boolean inEmbed(double mx, double my) {
        // Half-open test: the right and bottom edges, x + w and y + h, fall outside.
        return embed != null && mx >= embed[0] && mx < embed[0] + embed[2]
                && my >= embed[1] && my < embed[1] + embed[3];
    }

    private void initEmbedded() {
        // If this screen itself has become the active one, control goes back to the host instead
        // of building inside it.
        if (host != null && minecraft.screen == this) {
            minecraft.setScreen(host); // NO reconstruir
            return;
        }
        bigBtn = null;
        searchBox = null;
        home = false;
        showPreview = false;
        left = embed[0];
        top = embed[1];
        W = embed[2];
        H = embed[3];
        // This leaves a 6 px margin on the left and 12 px on the right. For example, W = 300 gives
        // cw = 282.
        cx = left + 6;
        cw = W - 18; // hueco para la scrollbar
        // 2 px margins top and bottom, so H = 200 leaves viewH = 196.
        cy = top + 2;
        viewH = H - 4;
        walking = null;
        // Everything is cleared before buildTab, so repeated inits don't stack duplicate widgets,
        // labels or cards.
        content.clear();
        baseY.clear();
        labels.clear();
        cards.clear();
        tipButtons.clear();
        contentH = 0;
        buildTab(tab);
        // The remembered offset is restored only after buildTab, so the freshly registered widgets
        // are placed at it.
        scroll = SCROLLS[tab];
        applyScroll();
    }

    private void renderEmbedded(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        if (scrollAnim) { // easing del scroll hacia el objetivo
            // Each frame closes 38% of the remaining gap and snaps once it is under 0.6 px. A 100
            // px jump settles in about 11 frames.
            double gap = scrollGoal - scroll;
            if (Math.abs(gap) < 0.6) {
                scroll = scrollGoal;
                scrollAnim = false;
            } else scroll += gap * 0.38;
            applyScroll();
        }
        // Drawing uses whole pixels, so fractional scroll from the easing is dropped here.
        int so = (int) scroll;
        graphics.enableScissor(left, top, left + W, top + H);
        for (Card card : cards) {
            int y1 = cy + card.from - so, y2 = cy + card.to - so;
            // Cards fully outside the visible band are skipped.
            if (y2 < cy || y1 > cy + viewH) continue;
            Panel.round(graphics, cx - 4, y1, cw + 8, y2 - y1,
                    card.hot() ? 0xFF252C3A : 0xFF222630, card.hot() ? Panel.ACCENT_DIM : 0xFF2E3440);
            if (card.hot()) graphics.fill(cx - 4, y1 + 2, cx - 2, y2 - 2, Panel.ACCENT);
        }
        for (Label lab : labels) {
            int y = cy + lab.rel - so;
            // The 200 px allowance above the view lets wrapped labels that start above the top
            // still draw their lower lines.
            if (y > cy + viewH || y < cy - 200) continue;
            Component txt = lab.text.get();
            if (lab.section) Panel.section(graphics, font, txt, lab.x, y, lab.wrap);
            else if (lab.wrap > 0) graphics.drawWordWrap(font, txt, lab.x, y, lab.wrap, lab.color);
            else graphics.drawString(font, txt, lab.x, y, lab.color, false);
        }
        graphics.disableScissor();

        // Los widgets del borde se ocultan aquí y se dibujan aparte.
        List<AbstractWidget> edge = edgeWidgets();
        // Edge widgets are hidden for the normal pass so they are not drawn twice. renderEdges
        // then draws them separately.
        for (AbstractWidget e : edge) e.visible = false;
        for (Renderable r : renderables) r.render(graphics, mouseX, mouseY, partial);
        renderEdges(graphics, edge, mouseX, mouseY, partial);
        renderFades(graphics);
        renderBar(graphics, mouseX, mouseY);
    }

    private static CompoundTag behavior() {
        // A missing Behavior tag yields an empty compound, so string reads from it return "".
        return ClientNpcState.data.getCompound("Behavior");
    }

    public static NpcDialog dialogNow() {
        return dialog();
    }

    private static NpcDialog dialog() {
        // A new NpcDialog is built from the data on every call. Changing the result does not write
        // back to ClientNpcState.data.
        NpcDialog d = new NpcDialog();
        d.load(ClientNpcState.data.getCompound("Dialog"));
        return d;
    }

}
