package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ActorMode;
import com.veltalio.forbiddennpc.client.AnimCompat;
import com.veltalio.forbiddennpc.client.BbModel;
import com.veltalio.forbiddennpc.client.ClientModels;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.ClientQuests;
import com.veltalio.forbiddennpc.client.ErrandEdit;
import com.veltalio.forbiddennpc.client.FileSyncClient;
import com.veltalio.forbiddennpc.client.NpcPresets;
import com.veltalio.forbiddennpc.client.NpcProp;
import com.veltalio.forbiddennpc.client.NpcRenderer;
import com.veltalio.forbiddennpc.client.NpcSkins;
import com.veltalio.forbiddennpc.client.PathRecorder;
import com.veltalio.forbiddennpc.client.QuestHud;
import com.veltalio.forbiddennpc.client.ReadyNpcs;
import com.veltalio.forbiddennpc.client.StallRec;
import com.veltalio.forbiddennpc.client.TestMode;
import com.veltalio.forbiddennpc.client.TextFx;
import com.veltalio.forbiddennpc.client.UiPrefs;
import com.veltalio.forbiddennpc.client.Voice;
import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;
import com.veltalio.forbiddennpc.client.shop.StallRender;
import com.veltalio.forbiddennpc.client.theme.Themes;
import com.veltalio.forbiddennpc.compat.CuriosBridge;
import com.veltalio.forbiddennpc.compat.NpcCondition;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcBehavior;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcErrand;
import com.veltalio.forbiddennpc.entity.NpcLook;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import com.veltalio.forbiddennpc.menu.NpcEquipMenu;
import com.veltalio.forbiddennpc.network.ToolPayload;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import com.veltalio.forbiddennpc.registry.ModEntities;
import com.mojang.blaze3d.systems.RenderSystem;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaternionf;
import org.joml.Vector3f;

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
            "\u2600", "\u2709", "\u2696", "\u2691", "\u2692", "\u2328", "?", "\u26a1", "\u2726", "\u25b6", "\u26fa"};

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

    /** Working copy of the dialog's requires, locked text and rules; saveDialogDraft sends it. */
    private NpcDialog draft() {
        if (dialogDraft == null) dialogDraft = dialog();
        return dialogDraft;
    }

  @Override
  protected void init() {
    // An embedded screen uses its own layout, and nothing of the normal window is built.
    if (embed != null) {
      initEmbedded();
      return;
    }
    // Reset because the enlarge button is recreated only when the preview column fits.
    bigBtn = null;
    // The window is at most 720x440 and keeps a 4 px margin on each side on smaller screens. For
    // example, a 600 px wide screen gives W = 592 and left = 4.
    W = Math.min(this.width - 8, 720);
    H = Math.min(this.height - 8, 440);
    left = (this.width - W) / 2;
    top = (this.height - H) / 2;
    // The 120 px preview column is laid out only when the window is at least 470 wide, and cw
    // shrinks by the same 120.
    showPreview = W >= 470;
    this.cx = left + SIDE + 10;
    // Content width is the window minus the 104 px nav, 20 px padding and a 6 px gap. For example,
    // W = 720 with the preview column gives 720 - 104 - 20 - 6 - 120 = 470.
    cw = W - SIDE - 20 - 6 - (showPreview ? 120 : 0);
    // Room taken by the rows of sub-tab pills above the content.
    int pillH = home ? 0 : pillRows() * 20 + 4;
    cy = top + HEADER + 8 + pillH;
    viewH = H - HEADER - 14 - pillH;

    // State from the previous init is dropped, so add(), label() and section() grow contentH from
    // zero again.
    walking = null;
    content.clear();
    baseY.clear();
    labels.clear();
    cards.clear();
    contentH = 0;
    groupLabels.clear();

    // ── Left nav ──
    int tabH = Math.max(16, Math.min(26, (H - HEADER - 40) / (CATS.length + 1)));
    int ty = top + HEADER + 6;
    FlatButton homeBtn = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cat.home"),
            btn -> { saveText(); this.home = true; ClientNpcState.lastTab = -1; this.rebuildWidgets(); })
        .bounds(left + 4, ty, 96, tabH - 2).style(FlatButton.Style.TAB)
        .tooltip(Tooltip.create(Component.literal("Ctrl+H"))).build());
    homeBtn.icon("\u2302");
    homeBtn.setSelected(this.home);
    ty += tabH + 6;
    int activeCat = catOf(tab);
    for (int ci = 0; ci < CATS.length; ci++) {
      Cat c = CATS[ci];
      FlatButton catBtn = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cat." + c.id),
              btn -> openSub(lastSub(c))).bounds(left + 4, ty, 96, tabH - 2).style(FlatButton.Style.TAB)
          .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cat." + c.id + "_hint")
              .append("\n").append(Component.literal("Ctrl+" + (ci + 1)).withStyle(ChatFormatting.DARK_GRAY)))).build());
      catBtn.icon(c.icon);
      catBtn.setSelected(!this.home && ci == activeCat);
      catY[ci] = ty;
      ty += tabH;
    }
    // The clamped height is kept in the field for use outside init.
    this.tabH = tabH;

    // Sub-tab pills of the active category, wrapping into rows.
    if (!this.home) {
      int px = cx, py = top + HEADER + 6;
      int maxR = cx + cw + 6;
      for (Sub s : CATS[catOf(tab)].subs) {
        // In simple mode advanced sub-tabs are hidden, unless subOn holds for that sub-tab.
        if (s.adv && !advanced && !subOn(s)) continue;
        Component label = subName(s);
        int pw = this.font.width(label) + 14; // comfortable padding
        // A pill that would overflow starts a new row, but never as the first pill of a row. So
        // one over-wide pill is still placed rather than looping onto empty rows.
        if (px + pw > maxR && px > cx) { px = cx; py += 20; }
        FlatButton sub = addRenderableWidget(FlatButton.of(s.adv ? label.copy().withStyle(ChatFormatting.GOLD) : label,
            btn -> openSub(s)).bounds(px, py, pw, 18).style(FlatButton.Style.TAB)
            .tooltip(s.adv ? Tooltip.create(Component.translatable("gui.forbiddennpc.adv_part")) : null).build());
        sub.setSelected(subOn(s));
        px += pw + 2;
      }
    }

    // ── header right ──
    int sw = Math.min(130, W / 4);
    addRenderableWidget(
        FlatButton.of(Component.literal("\u25d0"), btn -> {
          // Each click moves on to the next theme.
          Panel.apply(Panel.theme + 1);
          // The new theme is stored in UiPrefs, then the widgets are rebuilt so they pick up its
          // colours.
          UiPrefs.put("ui.theme2", Panel.theme);
          rebuildWidgets();
        }).bounds(left + W - 48 - sw - 146, top + 4, 18, 16)
            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.theme_btn",
                Component.translatable("gui.forbiddennpc.ui_theme." + Panel.THEMES[Panel.theme])))).build());
    // Clicking opens the colour picker, while the reset action sets the accent to 0, stores it and
    // rebuilds.
    ColorRow accentRow = addRenderableWidget(new ColorRow(left + W - 48 - sw - 168, top + 4, 20, 16,
        Component.empty(), Panel.ACCENT, false, () -> {
      // Pending text input is stored before another screen replaces this one.
      saveText();
      this.minecraft.setScreen(new ColorPickerScreen(this, Panel.ACCENT, false, c -> {
        Panel.setAccent(c);
        UiPrefs.put("ui.accent", Panel.custom);
      }).theme(-1003488, -10773505, -12600961, -1748149, -4883457,
          -11544874, -24765, -36939, -2434342));
    }, () -> { Panel.setAccent(0); UiPrefs.put("ui.accent", 0); rebuildWidgets(); }).compact());
    accentRow.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.accent_btn")));
    searchBox = addRenderableWidget(new FlatEdit(this.font, left + W - 48 - sw, top + 4, sw, 16, Component.translatable("gui.forbiddennpc.search")));
    searchBox.setMaxLength(40);
    searchBox.setValue(search);
    searchBox.setHint(Component.translatable("gui.forbiddennpc.search").withStyle(ChatFormatting.DARK_GRAY));
    // Every change to the query reruns the dry build of all tabs.
    searchBox.setResponder(q -> { search = q; findResults(); });
    // searchFocused carries the search box focus across rebuildWidgets.
    if (searchFocused) { setFocused(searchBox); searchBox.setFocused(true); }
    FlatButton advBtn = addRenderableWidget(FlatButton.of(
        Component.literal(advanced ? "\u2611 " : "\u2610 ").append(Component.translatable("gui.forbiddennpc.advanced")),
        btn -> { setAdvanced(!advanced); rebuildWidgets(); }).bounds(searchBox.getX() - 124, top + 4, 100, 16)
        .style(FlatButton.Style.GHOST).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.advanced_hint"))).build());
    advBtn.setSelected(advanced);
    addRenderableWidget(FlatButton.of(Component.literal("\u231a"),
            b -> { saveText(); edit("History", true); }).bounds(searchBox.getX() - 20, top + 5, 16, 15)
        .style(FlatButton.Style.GHOST).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.history.open"))).build());
    addRenderableWidget(FlatButton.of(Component.literal("\u21b6"),
            b -> undo()).bounds(left + W - 42, top + 5, 16, 15)
        .style(FlatButton.Style.GHOST).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.undo_hint"))).build());
    addRenderableWidget(FlatButton.of(Component.literal("\u2715"), b -> onClose())
        .bounds(left + W - 22, top + 5, 16, 15).style(FlatButton.Style.GHOST)
        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.close"))).build());

    // ── preview column + quick buttons ──
    if (showPreview) {
      int px = left + W - PREVIEW - 8, py = cy + viewH - 62;
      bigBtn = addRenderableWidget(FlatButton.of(Component.literal("\u26f6"), b -> this.bigPreview = true)
          .bounds(px + PREVIEW - 17, cy + 2, 15, 15).style(FlatButton.Style.GHOST)
          .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.preview_big"))).build());
      addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.quick.bring"), b -> bringHere())
          .bounds(px, py, PREVIEW, 18).build());
      addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.quick.tp"), b -> edit("TeleportTo", true))
          .bounds(px, py + 21, PREVIEW, 18).build());
      addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.edit_path"),
          b -> { saveText(); ClientNpcState.setMode(ClientNpcState.Mode.PATH); this.minecraft.setScreen(null); })
          .bounds(px, py + 42, PREVIEW, 18).style(FlatButton.Style.PRIMARY).build());
    }

    addTipButtons();

    // Build the content and restore the remembered scroll.
    if (home) {
      initHome();
      scroll = 0;
    } else {
      buildTab(tab);
      // SCROLLS is static, so a tab's scroll offset lasts across screen instances. The home page
      // always opens at the top.
      scroll = SCROLLS[tab];
    }
    applyScroll();
  }

  /** Number of rows the sub-tab pills of the current category wrap into. */
  private int pillRows() {
    int px = cx;
    int rows = 1;
    int maxR = cx + cw + 6;
    for (Sub s : CATS[catOf(tab)].subs) {
      if (s.adv && !advanced && !subOn(s)) continue;
      int pw = this.font.width(subName(s)) + 14;
      if (px + pw > maxR && px > cx) { px = cx; rows++; }
      px += pw + 2;
    }
    return rows;
  }

  /** A category opens its last used sub-tab, or its first one. */
  private Sub lastSub(Cat c) {
    // LAST_SUB is static, so the last sub-tab of each category is remembered across screen
    // instances.
    Sub s = LAST_SUB.get(c.id);
    return s != null ? s : c.subs[0];
  }

  private void buildTab(int t) {
    switch (t) {
      case 0: initGeneral(); break;
      case 1: initLook(); break;
      case 2: initModel(); break;
      case 3: initEquip(); break;
      case 4: initPose(); break;
      case 5: initPath(); break;
      case 6: initBehavior(); break;
      case 7: initLife(); break;
      case 8: initDialog(); break;
      case 9: initTrade(); break;
      case 10: initMissions(); break;
      case 11: initTools(); break;
      case 12: initCode(); break;
      case 14: initScripts(); break;
      case 15: initStudio(); break;
      case 16: initAnims(); break;
      case 17: initStall(); break;
      // Index 13 and any index without its own case build the help page.
      default: initHelp(); break;
    }
  }

  /** Builds every tab in dry mode and collects widgets and labels whose text matches the query. */
  private void findResults() {
    hits.clear();
    String q = search.trim().toLowerCase(Locale.ROOT);
    // Queries shorter than two characters give no hits. renderHits uses the same two-character
    // threshold before showing the empty-result box.
    if (q.length() < 2) {
      return;
    }
    // Building a tab in dry mode overwrites the live content, baseY, labels, cards, contentH, tab
    // and walking. They are copied here and restored in the finally block, so the visible tab is
    // left as it was even if a builder throws.
    int savedTab = this.tab;
    List<AbstractWidget> savedContent = new ArrayList<>(content);
    Map<AbstractWidget, Integer> savedBaseY = new HashMap<>(baseY);
    List<Label> savedLabels = new ArrayList<>(labels);
    List<Card> savedCards = new ArrayList<>(cards);
    int savedContentH = this.contentH;
    Button savedWalking = this.walking;
    dry = true;
    try {
      // Scanning stops once 40 hits are collected, while the popup shows at most 10.
      for (int t = 0; t < TABS.length && hits.size() < 40; t++) {
        content.clear();
        baseY.clear();
        labels.clear();
        this.tab = t;
        // With dry set, a builder only records widgets in content and baseY and never adds them to
        // the screen.
        try {
          buildTab(t);
        } catch (RuntimeException e) {
          // a tab that cannot be built simply yields no hits
        }
        String tabName = Component.translatable("gui.forbiddennpc.tab." + TABS[t]).getString();
        // A tab gives one hit per content row: a widget and a label at the same rel offset count
        // only once.
        Set<Integer> seen = new HashSet<>();
        for (AbstractWidget w : content) {
          String msg = w.getMessage().getString();
          String tip = w.getTooltip() != null ? "" : "";
          if (!msg.isBlank() && (msg + tip).toLowerCase(Locale.ROOT).contains(q) && seen.add(baseY.get(w))) {
            hits.add(new Hit(t, baseY.get(w), msg));
          }
        }
        for (Label l : labels) {
          String text;
          try {
            // Label text is resolved lazily, and a label whose supplier throws is skipped.
            text = l.text().get().getString();
          } catch (RuntimeException e) {
            continue;
          }
          if (text.toLowerCase(Locale.ROOT).contains(q) && seen.add(l.rel())) {
            hits.add(new Hit(t, l.rel(), text));
          }
        }
        if (tabName.toLowerCase(Locale.ROOT).contains(q)) {
          // A tab whose name matches goes to the front of the list and points at row 0.
          hits.add(0, new Hit(t, 0, tabName));
        }
      }
    } finally {
      // Cleared before the lists are restored, so later builds add widgets to the screen again.
      dry = false;
      this.tab = savedTab;
      content.clear();
      content.addAll(savedContent);
      baseY.clear();
      baseY.putAll(savedBaseY);
      labels.clear();
      labels.addAll(savedLabels);
      cards.clear();
      cards.addAll(savedCards);
      this.contentH = savedContentH;
      this.walking = savedWalking;
      // Focus is put back on the search box so typing can go on after the scan.
      if (searchBox != null) {
        setFocused(searchBox);
        searchBox.setFocused(true);
      }
    }
  }

  /** Popup anchor: right under the search box. */
  private int hitsX() {
    return searchBox.getX() - 90;
  }

  private void renderHits(GuiGraphics g, int mouseX, int mouseY) {
    if (!hits.isEmpty() && searchBox.isFocused()) {
      int hx = hitsX();
      int hy = searchBox.getY() + 18;
      int hw = searchBox.getWidth() + 90;
      int rows = Math.min(hits.size(), 10);
      g.pose().pushPose();
      // Raises the popup to z 400 so it draws over the widgets rendered before it.
      g.pose().translate(0.0F, 0.0F, 400.0F);
      Panel.round(g, hx, hy, hw, rows * 14 + 4, -266987232, Panel.ACCENT);
      for (int r = 0; r < rows; r++) {
        Hit hit = hits.get(r);
        int ry = hy + 2 + r * 14;
        boolean hover = mouseX >= hx && mouseX < hx + hw && mouseY >= ry && mouseY < ry + 14;
        if (hover) {
          g.fill(hx + 1, ry, hx + hw - 1, ry + 14, 822083583);
        }
        String tabName = Component.translatable("gui.forbiddennpc.tab." + TABS[hit.tab]).getString();
        g.drawString(font, ICONS[hit.tab] + " " + tabName, hx + 5, ry + 3, Panel.TITLE, false);
        int textX = hx + 8 + font.width(ICONS[hit.tab] + " " + tabName) + 4;
        g.drawString(font, font.plainSubstrByWidth("\u203a " + hit.text, hx + hw - textX - 4), textX,
            ry + 3, hover ? -1 : Panel.TEXT, false);
      }
      g.pose().popPose();
      return;
    }
    if (searchBox.isFocused() && search.trim().length() >= 2) {
      int hx = hitsX();
      int hy = searchBox.getY() + 18;
      int hw = searchBox.getWidth() + 90;
      g.pose().pushPose();
      g.pose().translate(0.0F, 0.0F, 400.0F);
      Panel.round(g, hx, hy, hw, 16, -266987232, Panel.LINE);
      g.drawString(font, Component.translatable("gui.forbiddennpc.search.none"), hx + 6, hy + 4,
          Panel.MUTED, false);
      g.pose().popPose();
    }
  }

  /** Handles a click on the search popup; jumps to the clicked hit. */
  private boolean clickHits(double mouseX, double mouseY) {
    if (!hits.isEmpty() && searchBox != null && searchBox.isFocused()) {
      int hx = hitsX();
      int hy = searchBox.getY() + 18;
      int hw = searchBox.getWidth() + 90;
      int rows = Math.min(hits.size(), 10);
      if (!(mouseX < hx) && !(mouseX >= hx + hw) && !(mouseY < hy) && !(mouseY >= hy + rows * 14 + 4)) {
        // Rows start 2 px below hy and are 14 px tall, so a click at hy + 30 gives row 2.
        int row = (int) ((mouseY - hy - 2.0) / 14.0);
        if (row >= 0 && row < rows) {
          Hit hit = hits.get(row);
          searchFocused = false;
          switchTab(hit.tab);
          // The hit is scrolled to 30 px below the top of the view, with the scroll never going
          // below 0. For example, rel 200 gives scroll 170 and rel 10 gives scroll 0.
          scroll = Math.max(0, hit.rel - 30);
          applyScroll();
          flashRel = hit.rel;
          // The jumped-to row stays highlighted for 1.8 seconds.
          flashUntil = System.currentTimeMillis() + 1800L;
          return true;
        }
        // A click on the popup's padding is still consumed, so it never reaches the widgets
        // underneath.
        return true;
      }
      return false;
    }
    return false;
  }

  /** Width of one column in a two-column layout. */
  private int half() {
    // For example, cw = 470 gives two 232 px columns with a 6 px gap, and x2() is where the right
    // column starts.
    return (cw - 6) / 2;
  }

  private int x2() {
    return cx + half() + 6;
  }

  private int y(int rel) {
    return cy + rel;
  }

  /** Registers a content widget (added to the screen unless in dry mode) and grows the content height. */
  private <T extends AbstractWidget> T add(T w) {
    if (!dry) {
      addRenderableWidget(w);
    }
    // Positions are stored relative to cy, so scrolling can place each widget from its base
    // offset.
    int rel = w.getY() - cy;
    content.add(w);
    baseY.put(w, rel);
    // contentH is the lowest bottom edge seen so far among widgets and labels.
    contentH = Math.max(contentH, rel + w.getHeight());
    return w;
  }

  private void section(String key, int rel) {
    labels.add(new Label(() -> Component.translatable(key), cx, rel, Panel.TITLE, cw, true));
    // A section title counts as 10 px tall.
    contentH = Math.max(contentH, rel + 10);
  }

  private void card(int from, int to, boolean hot) {
    cards.add(new Card(from, to, hot));
  }

  /** Copy / paste buttons for one part of the NPC in the tab's top right corner. */
  private void tabClipboard(String part) {
    // Two 46 px buttons sit flush with the content's right edge, 2 px apart and 2 px above row 0.
    int w = 46;
    add(FlatButton.of(Component.translatable("gui.forbiddennpc.copy.copy_short"), b -> {
      saveText();
      // Pending text is saved first so the copied part reflects the current edits.
      CompoundTag tag = new CompoundTag();
      tag.putString("CopyPart", part);
      ClientNpcState.send(tag);
    }).bounds(cx + cw - w * 2 - 2, y(-2), w, 12).style(FlatButton.Style.GHOST)
        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.copy.tab_hint",
            Component.translatable("gui.forbiddennpc.part_kind." + part)))).build());
    add(FlatButton.of(Component.translatable("gui.forbiddennpc.copy.paste_short"), b -> {
      CompoundTag tag = new CompoundTag();
      tag.putString("PastePart", part);
      tag.putInt("Open", 1);
      ClientNpcState.send(tag);
      // Paste drops the local schedule draft, and the screen is rebuilt when the next NPC data
      // arrives.
      scheduleDraft = null;
      rebuildOnData = true;
    }).bounds(cx + cw - w, y(-2), w, 12).style(FlatButton.Style.GHOST)
        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.copy.paste_hint"))).build());
  }

  private void label(Supplier<Component> text, int x, int rel, int color, int wrap) {
    labels.add(new Label(text, x, rel, color, wrap, false));
    // An unwrapped label counts as one 9 px line, while a wrapped one uses the font's wrapped
    // height for that width.
    int h = wrap > 0 ? font.wordWrapHeight(text.get(), wrap) : 9;
    contentH = Math.max(contentH, rel + h);
  }

  private void label(String key, int rel) {
    label(() -> Component.translatable(key), cx, rel, Panel.MUTED, 0);
  }

  /** Issues for a tab, cached for a short time. */
  private List<Component> issues(int t) {
    long now = System.currentTimeMillis();
    // Issues are recomputed at most every 600 ms. When that time has passed the whole cache is
    // dropped, not just the requested tab.
    if (now - issueTime > 600L) {
      issueCache.clear();
      issueTime = now;
    }
    return issueCache.computeIfAbsent(t, this::findIssues);
  }

    private void switchTab(int next) {
        // Text boxes only write back on saveText, so it runs before the tab changes or typed
        // values would be lost.
        saveText();
        home = false;
        // opening an advanced sub-tab turns the advanced mode on
        for (Sub s : CATS[catOf(next)].subs)
            if (s.tab == next && s.adv && !advanced) setAdvanced(true);
        tab = next;
        ClientNpcState.lastTab = next;
        // Both confirmations are reset so a half-confirmed removal or clear does not carry over to
        // another tab.
        confirmRemove = false; confirmClear = false; rebuildWidgets();
    }

    private void addTipButtons() {
        tipButtons.clear();
        if (!tipShown()) return;
        int bw = 90, y = cy + viewH - 24;
        tipButtons.add(addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tip.ok"),
                b -> { UiPrefs.markSeen(TABS[tab]); rebuildWidgets(); }).bounds(cx + 8, y, bw, 16).style(FlatButton.Style.PRIMARY).build()));
        tipButtons.add(addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.tip.off"),
                b -> { UiPrefs.tipsOff(); rebuildWidgets(); }).bounds(cx + 102, y, 130, 16).style(FlatButton.Style.GHOST).build()));
    }

    // A tall tab scrolls; a short one does not move. The tip and the issue line take room above the content.
    private int maxScroll() {
        int tipExtra = tipShown() ? tipH() + 4 : 0;
        int issues = issues(tab).isEmpty() ? 0 : 18;
        // The 4 px pad matches barH. Example: contentH 300, viewH 200, no tip, one issue line: 300
        // + 4 + 18 - 200 = 122 px of scroll.
        return Math.max(0, contentH + 4 + (tipExtra + issues) - viewH);
    }

    private void applyScroll() {
        scroll = Mth.clamp(scroll, 0, maxScroll());
        // The position is remembered per tab, but not during a dry pass or on the home view.
        if (!dry && !home) SCROLLS[tab] = (int) scroll;
        int off = (int) scroll;
        for (AbstractWidget w : content) {
            int y = cy + baseY.get(w) - off;
            w.setY(y);
            // A widget stays visible while any part of it overlaps the zone, so partly cut ones
            // are still drawn.
            w.visible = y + w.getHeight() > cy && y < cy + viewH;
        }
    }

    // Visible content widgets that stick out of the content zone.
    private List<AbstractWidget> edgeWidgets() {
        List<AbstractWidget> out = new ArrayList<>();
        for (AbstractWidget w : content)
            if (w.visible && baseY.containsKey(w) && (w.getY() < cy || w.getY() + w.getHeight() > cy + viewH)) out.add(w);
        return out;
    }

    private void renderEdges(GuiGraphics g, List<AbstractWidget> edges, int mx, int my, float pt) {
        // The visibility flag may have been cleared meanwhile, so these widgets are shown again
        // before drawing.
        for (AbstractWidget w : edges) w.visible = true;
        if (!edges.isEmpty()) {
            g.enableScissor(cx - 6, cy, cx + cw + 6, cy + viewH);
            boolean inside = my >= cy && my < cy + viewH;
            // Outside the zone the mouse is moved far away so cut-off widgets show no hover
            // through the surrounding UI.
            for (AbstractWidget w : edges) w.render(g, inside ? mx : -1000, inside ? my : -1000, pt);
            g.disableScissor();
        }
    }

    private void renderFades(GuiGraphics g) {
        int max = maxScroll();
        if (max <= 0) return;
        // The transparent colour is the panel background with its alpha stripped, so the gradient
        // fades into the same hue.
        int fade = 14, band = 10, transparent = Panel.BG & 0xFFFFFF;
        // Each fade reaches full strength over the first 14 px of scroll from its edge. Example:
        // scroll 7 gives topA 0.5.
        float topA = (float) Mth.clamp(scroll / fade, 0, 1);
        float bottomA = (float) Mth.clamp((max - scroll) / fade, 0, 1);
        g.pose().pushPose();
        // Raised in z so the bands cover the content widgets.
        g.pose().translate(0, 0, 150);
        if (topA > 0) g.fillGradient(cx - 6, cy, cx + cw + 2, cy + band, Smooth.mix(transparent, Panel.BG, topA), transparent);
        if (bottomA > 0) g.fillGradient(cx - 6, cy + viewH - band, cx + cw + 2, cy + viewH, transparent, Smooth.mix(transparent, Panel.BG, bottomA));
        g.pose().popPose();
    }

    /**
     * The thumb is proportional to the visible share, at least 20 px. Example: viewH 200, contentH
     * 396 gives 200 * 200 / 400 = 100.
     */
    private int barH() { return Math.max(20, viewH * viewH / (contentH + 4)); }

    private int barY() {
        int max = maxScroll();
        // Maps scroll 0..max onto the free track 0..viewH - barH.
        return cy + (max <= 0 ? 0 : (int) ((viewH - barH()) * (scroll / max)));
    }

    private boolean onBar(double mx, double my) {
        int x = cx + cw + 3;
        // The hit zone runs from 3 px left to 6 px right of the 3 px bar, so it is easier to grab.
        return maxScroll() > 0 && mx >= x - 3 && mx <= x + 6 && my >= cy && my <= cy + viewH;
    }

    private boolean barClick(double mx, double my, int button) {
        if (button != 0 || !onBar(mx, my)) return false;
        int by = barY(), bh = barH();
        // Grabbing the thumb keeps the cursor's offset in it; a click on the track centres the
        // thumb under the cursor and jumps there.
        barGrab = (my >= by && my <= by + bh) ? my - by : bh / 2.0;
        barDrag = true; barMove(my);
        return true;
    }

    private void barMove(double my) {
        int max = maxScroll(), track = viewH - barH();
        // With no free track the division below would fail, so dragging does nothing.
        if (track <= 0) return;
        scroll = Mth.clamp((my - barGrab - cy) / track * max, 0, max);
        // The goal is set too and the animation stopped, or a running animation would pull the
        // view back.
        scrollGoal = scroll; scrollAnim = false;
        applyScroll();
    }

    private void renderBar(GuiGraphics g, int mx, int my) {
        if (maxScroll() <= 0) return;
        int x = cx + cw + 3;
        boolean hot = barDrag || onBar(mx, my);
        // an opaque track
        g.fill(x, cy, x + 3, cy + viewH, 0xFF1A1D24);
        int by = barY(), bh = barH();
        int lx0 = hot ? x - 1 : x, lx1 = x + (hot ? 4 : 3);
        // a flat body + a top highlight
        g.fill(lx0, by + 1, lx1, by + bh - 1, hot ? Panel.ACCENT : Panel.ACCENT_DIM);
        g.fill(lx0 + 1, by, lx1 - 1, by + bh, hot ? Panel.ACCENT : Panel.ACCENT_DIM);
        g.fill(lx0 + 1, by + 1, lx1 - 1, by + 3, 0x40FFFFFF);
    }

    // Outside the content zone the widgets that stuck out of it are hidden while the click
    // is handled, so they cannot be clicked through the surrounding UI.
    private boolean clickContent(double mx, double my, int button) {
        if (my >= cy && my < cy + viewH) return super.mouseClicked(mx, my, button);
        List<AbstractWidget> edges = edgeWidgets();
        for (AbstractWidget w : edges) w.visible = false;
        try { return super.mouseClicked(mx, my, button); }
        finally { for (AbstractWidget w : edges) w.visible = true; }
    }

    private boolean inContent(double mx, double my) {
        // The width includes the scroll bar column.
        return mx >= cx && mx <= cx + cw + 6 && my >= cy && my <= cy + viewH;
    }

    private boolean tipShown() {
        // Tips show only on a real, non-embedded tab view whose tip has not been marked seen.
        return embed == null && !dry && !home && UiPrefs.tipsOn() && !UiPrefs.seen(TABS[tab]);
    }

    private int tipH() {
        // Wraps at the same width the tip text uses.
        return font.wordWrapHeight(Component.translatable("gui.forbiddennpc.tip." + TABS[tab]), cw - 16) + 46;
    }

    /** Findings for a tab — not blockers, just setups that look wrong. */
    private List<Component> findIssues(int tab) {
        List<Component> out = new ArrayList<>();
        var d = ClientNpcState.data;
        // Any failure while reading partial data ends the check, keeping the findings gathered so
        // far.
        try {
            switch (tab) {
                case 5: { // walk mode but only one point recorded
                    // A missing Walking key counts as walking.
                    if (d.contains("Walking") && !d.getBoolean("Walking")) break;
                    if (ClientNpcState.path().size() == 1)
                        out.add(Component.translatable("gui.forbiddennpc.issue.one_point"));
                    break;
                }
                case 7: { // work/sitting/sleeping without a place and without a route
                    for (var e : schedule().entries) {
                        boolean anchored = e.kind == NpcSchedule.Kind.WORK || e.kind == NpcSchedule.Kind.SIT || e.kind == NpcSchedule.Kind.SLEEP;
                        // Anchored kinds need a place or a route of at least two points.
                        if (!anchored || e.place != null || e.way.size() >= 2) continue;
                        out.add(Component.translatable("gui.forbiddennpc.issue.no_place", timeText(e.time()),
                                Component.translatable("gui.forbiddennpc.life.kind." + e.kind.name().toLowerCase(Locale.ROOT))));
                    }
                    break;
                }
                case 8: { // empty texts and answers that lead nowhere
                    NpcDialog dlg = dialog();
                    if (!dlg.enabled || dlg.nodes.isEmpty()) break;
                    boolean anySale = false;
                    for (int i = 0; i < tradeRows().size(); i++)
                        anySale |= tradeRows().getCompound(i).getBoolean("Valid");
                    // Type 10 is the NBT compound tag type.
                    boolean anyQuest = !d.getList("Quests", 10).isEmpty();
                    // The first node is the start of the dialog.
                    if (dlg.nodes.get(0).text.isBlank())
                        out.add(Component.translatable("gui.forbiddennpc.issue.empty_start"));
                    for (int n = 0; n < dlg.nodes.size(); n++) for (var a : dlg.nodes.get(n).answers) {
                        String t = a.target;
                        if (a.text.isBlank())
                            out.add(Component.translatable("gui.forbiddennpc.issue.empty_answer", n + 1));
                        else if ("trade".equals(t) && !anySale)
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_goods", a.text));
                        else if ("missions".equals(t) && !anyQuest)
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_missions", a.text));
                        else if (!"end".equals(t) && !"trade".equals(t) && !"missions".equals(t) && dlg.indexOf(t) < 0)
                            out.add(Component.translatable("gui.forbiddennpc.issue.dead_answer", a.text));
                    }
                    break;
                }
                case 9: { // one side of a trade row is empty
                    ListTag trades = tradeRows();
                    for (int i = 0; i < trades.size(); i++) {
                        CompoundTag tr = trades.getCompound(i);
                        ItemStack resource = rowItem(tr, "R");
                        ItemStack result = rowItem(tr, "A");
                        if (!resource.isEmpty() && result.isEmpty())
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_price", resource.getHoverName()));
                        else if (resource.isEmpty() && !result.isEmpty())
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_result", result.getHoverName()));
                    }
                    break;
                }
                case 10: // a mission with nothing to give, or without a title
                    for (NpcQuest q : quests()) {
                        // Flagged only when item reward, xp and command are all empty.
                        if (q.reward.isEmpty() && q.xp <= 0 && q.command.isEmpty())
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_reward", q.title));
                        if (q.title.isBlank())
                            out.add(Component.translatable("gui.forbiddennpc.issue.no_title", q.id));
                    }
                    break;
            }
        } catch (RuntimeException ignored) { }
        return out;
    }

    private void initGeneral() {
        int w = cw;
        section("gui.forbiddennpc.sec.identity", 0);
        label("gui.forbiddennpc.name", 14);
        EditBox name = add(new FlatEdit(font, cx, y(24), w, 18, Component.translatable("gui.forbiddennpc.name")));
        name.setMaxLength(64);
        name.setValue(nameValue);
        name.setResponder(v -> nameValue = v);
        label("gui.forbiddennpc.title", 48);
        EditBox title = add(new FlatEdit(font, cx, y(58), w, 18, Component.translatable("gui.forbiddennpc.title")));
        title.setMaxLength(64);
        title.setValue(titleValue);
        title.setHint(Component.translatable("gui.forbiddennpc.title_hint").withStyle(ChatFormatting.DARK_GRAY));
        title.setResponder(v -> titleValue = v);
        label("gui.forbiddennpc.greeting", 82);
        EditBox greeting = add(new FlatEdit(font, cx, y(92), w, 18, Component.translatable("gui.forbiddennpc.greeting")));
        greeting.setMaxLength(256);
        greeting.setValue(greetingValue);
        greeting.setResponder(v -> greetingValue = v);
        // ShowName is on when the key is missing.
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("ShowName") || ClientNpcState.data.getBoolean("ShowName"))
                .create(cx, y(116), half(), 20, Component.translatable("gui.forbiddennpc.show_name"),
                        (c, on) -> edit("ShowName", on)));
        // NameScale and TitleScale default to 1.0 when absent; NameY falls back to getFloat's 0.
        add(new ValueSlider(x2(), y(116), half(), 0.5, 4.0, 0.1,
                behavior().contains("NameScale") ? behavior().getFloat("NameScale") : 1.0,
                v -> Component.translatable("gui.forbiddennpc.name_scale", String.format(Locale.ROOT, "%.1f", v)),
                v -> behaviorEdit(t -> t.putFloat("NameScale", (float) v))));
        add(new ValueSlider(cx, y(140), half(), -1.0, 2.0, 0.05, behavior().getFloat("NameY"),
                v -> Component.translatable("gui.forbiddennpc.name_y", String.format(Locale.ROOT, "%+.2f", v)),
                v -> behaviorEdit(t -> t.putFloat("NameY", (float) v))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.name_y_hint")));
        add(new ValueSlider(x2(), y(140), half(), 0.5, 3.0, 0.1,
                behavior().contains("TitleScale") ? behavior().getFloat("TitleScale") : 1.0,
                v -> Component.translatable("gui.forbiddennpc.title_scale", String.format(Locale.ROOT, "%.1f", v)),
                v -> behaviorEdit(t -> t.putFloat("TitleScale", (float) v))));
        // -1 means "no gradient"; the buttons next to it apply the picked one to the name or the title
        add(FlatCycle.builder((Integer g) -> g < 0
                        ? Component.translatable("gui.forbiddennpc.gradient.pick")
                        : TextFx.parse(GRADIENTS[g] + Component.translatable("gui.forbiddennpc.gradient." + g).getString() + "</>"))
                .withValues(IntStream.range(-1, GRADIENTS.length).boxed().toList()).withInitialValue(gradientPick)
                .create(cx, y(164), half(), 20, Component.translatable("gui.forbiddennpc.gradient"),
                        (c, g) -> gradientPick = g))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.gradient_hint")));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.gradient.name"), b -> {
            // With -1 only the plain text is kept; otherwise it is wrapped in the picked gradient
            // tag and "</>". saveText stores it before the rebuild reads it back.
            nameValue = gradientPick < 0 ? TextFx.plain(nameValue) : GRADIENTS[gradientPick] + TextFx.plain(nameValue) + "</>";
            saveText();
            rebuildWidgets();
        }).bounds(x2(), y(164), half() / 2 - 2, 20).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.gradient.title"), b -> {
            titleValue = gradientPick < 0 ? TextFx.plain(titleValue) : GRADIENTS[gradientPick] + TextFx.plain(titleValue) + "</>";
            saveText();
            rebuildWidgets();
        }).bounds(x2() + half() / 2 + 2, y(164), half() - half() / 2 - 2, 20).build());
        label(() -> Component.translatable("gui.forbiddennpc.color_hint"), cx, 188, Panel.MUTED, cw);
        // The wrapped hint's height shifts every row below it, so those rows use this offset.
        int extra = 34 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.color_hint"), cw);
        // The admin-only toggle exists only for users allowed to administer the NPC.
        if (ClientNpcState.data.getBoolean("CanAdmin"))
            add(FlatCycle.onOffBuilder(ClientNpcState.data.getBoolean("AdminOnly"))
                    .create(x2(), y(212 + extra), half(), 20, Component.translatable("gui.forbiddennpc.admin_only"),
                            (c, on) -> edit("AdminOnly", on)))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.admin_only_hint")));
        label(() -> {
            String owner = ClientNpcState.data.getString("Owner");
            return Component.translatable("gui.forbiddennpc.info.owner", owner.isEmpty() ? "-" : owner);
        }, cx, 194 + extra, Panel.TEXT, 0);
        section("gui.forbiddennpc.sec.info", 156 + extra);
        label(() -> {
            NpcEntity npc = ClientNpcState.selected();
            return npc == null ? Component.literal("-")
                    : Component.translatable("gui.forbiddennpc.info.pos",
                            String.format(Locale.ROOT, "%.1f", npc.getX()),
                            String.format(Locale.ROOT, "%.1f", npc.getY()),
                            String.format(Locale.ROOT, "%.1f", npc.getZ()));
        }, cx, 170 + extra, Panel.TEXT, 0);
        label(() -> Component.translatable("gui.forbiddennpc.info.stats", ClientNpcState.path().size(), dialog().nodes.size()),
                cx, 182 + extra, Panel.TEXT, 0);
        // the first click only asks for confirmation
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.remove"), b -> {
            if (!confirmRemove) {
                confirmRemove = true;
                b.setMessage(Component.translatable("gui.forbiddennpc.remove_confirm"));
                return;
            }
            // After the remove request the client state is cleared and the screen closed, since
            // the NPC is gone.
            edit("Remove", true);
            ClientNpcState.clear();
            minecraft.setScreen(null);
        }).bounds(cx, y(212 + extra), half(), 20).style(FlatButton.Style.DANGER).build());
        // No focus is taken during a dry pass.
        if (!dry) setInitialFocus(name);
    }

    /**
     * Built once per session from the entity registry and shared by all screens.
     */
    private static List<String> modelIds() {
        if (models == null) {
            List<String> all = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                // The player and this mod's own NPC are left out as selectable models.
                if (type == EntityType.PLAYER || type == ModEntities.NPC.get()) continue;
                // Keeps living types (with default attributes) and anything outside MISC.
                if (DefaultAttributes.hasSupplier(type) || type.getCategory() != MobCategory.MISC)
                    all.add(EntityType.getKey(type).toString());
            }
            all.sort((a, b) -> {
                // Vanilla ids come first, each group sorted by id.
                boolean va = a.startsWith("minecraft:"), vb = b.startsWith("minecraft:");
                return va == vb ? a.compareTo(b) : (va ? -1 : 1);
            });
            all.add(0, "minecraft:player");
            // Inserted after "minecraft:player" so the default ends up at index 0 and the player
            // at index 1.
            all.add(0, ""); // the default model (the player)
            models = all;
        }
        return models;
    }

    private List<String> filteredModels() {
        String q = modelSearch.trim().toLowerCase(Locale.ROOT);
        List<String> all = modelIds();
        // An empty query returns the cached list itself, so callers must not change it.
        if (q.isEmpty()) return all;
        List<String> out = new ArrayList<>();
        for (String id : all)
            if (id.contains(q) || modelName(id).getString().toLowerCase(Locale.ROOT).contains(q)) out.add(id);
        return out;
    }

    private static Component modelName(String id) {
        if (id.startsWith("bb:"))
            return Component.literal(id.substring(3).replace(".bbmodel", ""));
        if (id.isEmpty()) return Component.translatable("gui.forbiddennpc.model.player");
        if ("minecraft:player".equals(id)) return Component.translatable("gui.forbiddennpc.model.compat");
        // Unknown ids show the raw id.
        return EntityType.byString(id).map(EntityType::getDescription).orElse(Component.literal(id));
    }

    private void sendModel(String id) {
        var tag = new CompoundTag();
        tag.putString("Model", id);
        // The local copy is updated at once so the screen shows the new model before any reply.
        ClientNpcState.data.putString("Model", id);
        ClientNpcState.send(tag);
    }

    /**
     * Cells are 44 px plus a 10 px gap, at least one column. Example: cw 260 gives 264 / 54 = 4.
     */
    private int modelCols() { return Math.max(1, (cw + 4) / (44 + 10)); }

	/** Multi-column browser over the filtered catalog, with pager. */
	private void initModel() {
		section("gui.forbiddennpc.sec.model", 0);
		EditBox search = add(new FlatEdit(font, cx, y(14), cw - 70, 20,
				Component.translatable("gui.forbiddennpc.model.search")));
		search.setMaxLength(64);
		search.setValue(modelSearch);
		search.setHint(Component.translatable("gui.forbiddennpc.model.search").withStyle(ChatFormatting.DARK_GRAY));
		// A new search term always restarts at the first page.
		search.setResponder(v -> { modelSearch = v; modelPage = 0; });
		// Clears the search as well and rebuilds, so the edit box is recreated empty.
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.model.reset"), b -> { sendModel(""); modelSearch = ""; rebuildWidgets(); })
				.bounds(cx + cw - 66, y(14), 66, 20).build());
		int rows = 3;
		// Three rows of 60 px each, minus the 4 px trailing gap: 176 px.
		add(new ModelGrid(cx, y(40), cw, rows * 60 - 4));
		// The pager row sits under the grid: 40 + 3 * 60 + 2 = 222.
		int pr = 40 + rows * 60 + 2;
		add(FlatButton.of(Component.literal("◀"), b -> { modelPage = Math.max(0, modelPage - 1); })
				.bounds(cx, y(pr), 24, 18).build());
		add(FlatButton.of(Component.literal("▶"), b -> { modelPage++; })
				.bounds(cx + 26, y(pr), 24, 18).build());
		label(() -> {
			// The ▶ button increments modelPage without an upper bound, so the page is clamped
			// here on every label refresh. With 25 matches and 4 columns, per = 12 and pages = (25
			// + 11) / 12 = 3, so modelPage stays in 0..2. An empty catalog still counts as one
			// page.
			int per = NpcScreen.this.modelCols() * 3, pages = Math.max(1, (filteredModels().size() + per - 1) / per);
			modelPage = Mth.clamp(modelPage, 0, pages - 1);
			return Component.translatable("gui.forbiddennpc.model.page", modelPage + 1, pages,
					filteredModels().size());
		}, cx + 58, pr + 5, Panel.MUTED, 0);
		label(() -> Component.translatable("gui.forbiddennpc.model.current",
				modelName(ClientNpcState.data.getString("Model"))), cx, pr + 26, Panel.TEXT, 0);
		label(() -> Component.translatable("gui.forbiddennpc.model.hint"), cx, pr + 40, Panel.MUTED, cw);

		// own .bbmodel files, at most 24 in two columns
		int by = pr + 40 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.model.hint"), cw) + 8;
		section("gui.forbiddennpc.sec.own_models", by);
		int yy = by + 14;
		String cur = ClientNpcState.data.getString("Model");
		java.util.List<String> files = BbModel.list();
		// Even indices go in the left column and odd ones in the right; row i / 2 is 22 px per
		// step.
		for (int i = 0; i < files.size() && i < 24; i++) {
			String f = files.get(i);
			add(FlatButton.of(Component.literal("▣ " + f.replace(".bbmodel", "")), b -> {
				// The highlight below is computed from ClientNpcState.data at build time, so no
				// rebuild happens here; rebuildOnData is set instead.
				sendModel("bb:" + f); rebuildOnData = true;
			}).bounds(i % 2 == 0 ? cx : x2(), y(yy + (i / 2) * 22), half(), 20).build())
					.setSelected(cur.equals("bb:" + f));
		}
		// Rows are rounded up, so 5 files take 3 rows, or 66 px.
		yy += ((Math.min(files.size(), 24) + 1) / 2) * 22;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"),
				b -> Util.getPlatform().openPath(BbModel.folder())).bounds(cx, y(yy), half(), 20).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.refresh"), b -> { BbModel.reload(); rebuildWidgets(); })
				.bounds(x2(), y(yy), half(), 20).build());
		yy += 24;
		label(() -> Component.translatable("gui.forbiddennpc.own_models.hint"), cx, yy, Panel.MUTED, cw);
	}

	private void initLook() {
		NpcEntity npc = ClientNpcState.selected();
		boolean slim = npc != null && npc.isSlim();
		int half = half(), x1 = x2();
		int r = lookTabs();
		// every sub-tab but the skin page is built by initLookExtra
		if (lookSub != 0) {
			initLookExtra(r);
			return;
		}
		section("gui.forbiddennpc.sec.skin", r);
		// skin preview card
		add(new SkinCard(cx, y(r + 14), cw, 44));
		add(FlatCycle.builder((Boolean s) -> Component.literal(s ? "Alex" : "Steve"))
				.withValues(new Boolean[]{false, true}).withInitialValue(slim).create(cx, y(r + 64),
						half, 20, Component.translatable("gui.forbiddennpc.model"),
						(c, s) -> edit("Slim", s)));
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"), b -> {
			NpcSkins.ensureFolder();
			Util.getPlatform().openPath(NpcSkins.folder());
		}).bounds(x1, y(r + 64), half, 20)
				.tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.skins_hint"))).build());
		NpcLook look = lookNow();
		int row = r + 88;
		section("gui.forbiddennpc.sec.player_skin", row);
		row += 14;
		EditBox nick = add(new FlatEdit(font, cx, y(row), cw - 70, 20,
				Component.translatable("gui.forbiddennpc.nick")));
		nick.setMaxLength(256);
		nick.setHint(Component.translatable("gui.forbiddennpc.nick").withStyle(ChatFormatting.DARK_GRAY));
		nick.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.nick_hint")));
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.set"), b -> {
			String v = nick.getValue().trim();
			// A blank or whitespace-only field sends nothing.
			if (v.isEmpty())
				return;
			CompoundTag o = new CompoundTag();
			o.putString("Skin", (v.startsWith("http://") || v.startsWith("https://")) ? v : "player:" + v);
			ClientNpcState.send(o);
		}).bounds(cx + cw - 66, y(row), 66, 20).style(FlatButton.Style.PRIMARY).build());
		row += 28;
		section("gui.forbiddennpc.sec.skin_pool", row);
		row += 14;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.skin_pool", look.skinPool.size())
						.append(" ▾"), b -> pickSkinPool()).bounds(cx, y(row), half, 20)
				.style(FlatButton.Style.PRIMARY).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.skin_pool_hint"))).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.skin_roll"), b -> {
			CompoundTag o = new CompoundTag();
			o.putBoolean("RandomSkin", true);
			ClientNpcState.send(o);
		}).bounds(x1, y(row), half, 20).build()).active = !look.skinPool.isEmpty();
		row += 28;
		// behavior::Scale, separate from Look::Height/Width
		section("gui.forbiddennpc.sec.size", row);
		row += 14;
		// An NPC without a Scale key is treated as scale 1.
		float scale = behavior().contains("Scale") ? behavior().getFloat("Scale") : 1f;
		add(new ValueSlider(cx, y(row), cw, 0.25, 3.0, 0.05, scale,
				v -> Component.translatable("gui.forbiddennpc.scale", String.format(Locale.ROOT, "%.2f", v)),
				v -> behaviorEdit(b -> b.putFloat("Scale", (float) v))));
		row += 24;
		add(new ValueSlider(cx, y(row), half, 0.4, 2.5, 0.05, look.height,
				v -> Component.translatable("gui.forbiddennpc.shape.height", pct(v)),
				v -> lookEdit(l -> l.height = (float) v))
				.live(v -> lookLive(l -> l.height = (float) v)));
		add(new ValueSlider(x1, y(row), half, 0.4, 2.5, 0.05, look.width,
				v -> Component.translatable("gui.forbiddennpc.shape.width", pct(v)),
				v -> lookEdit(l -> l.width = (float) v))
				.live(v -> lookLive(l -> l.width = (float) v)));
		row += 24;
		add(new ValueSlider(cx, y(row), half, 0.4, 3.0, 0.05, look.head,
				v -> Component.translatable("gui.forbiddennpc.shape.head", pct(v)),
				v -> lookEdit(l -> l.head = (float) v))
				.live(v -> lookLive(l -> l.head = (float) v)));
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.reset"), b -> {
			lookEdit(l -> { l.height = 1f; l.width = 1f; l.head = 1f; });
			rebuildWidgets();
		}).bounds(x1, y(row), half, 20).build()).active = look.shaped();
		row += 28;
		section("gui.forbiddennpc.sec.tint", row);
		row += 14;
		add(new ValueSlider(cx, y(row), cw, 0, 359, 1, look.hue,
				v -> Component.translatable("gui.forbiddennpc.tint.hue", (int) v),
				v -> lookEdit(l -> l.hue = (int) v)).live(v -> lookLive(l -> l.hue = (int) v / 5 * 5)));
		row += 24;
		add(new ValueSlider(cx, y(row), half, 0, 2.0, 0.05, look.saturation,
				v -> Component.translatable("gui.forbiddennpc.tint.sat", pct(v)),
				v -> lookEdit(l -> l.saturation = (float) v))
				.live(v -> lookLive(l -> l.saturation = (float) v)));
		add(new ValueSlider(x1, y(row), half, 0.2, 2.0, 0.05, look.brightness,
				v -> Component.translatable("gui.forbiddennpc.tint.bright", pct(v)),
				v -> lookEdit(l -> l.brightness = (float) v))
				.live(v -> lookLive(l -> l.brightness = (float) v)));
		row += 24;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.reset"), b -> {
			lookEdit(l -> { l.hue = 0; l.saturation = 1f; l.brightness = 1f; });
			rebuildWidgets();
		}).bounds(cx, y(row), half, 20).build()).active = look.tinted();
		row += 28;
		// wardrobe: save the look as a named preset
		section("gui.forbiddennpc.sec.wardrobe", row);
		row += 14;
		EditBox name = add(new FlatEdit(font, cx, y(row), cw - 70, 20,
				Component.translatable("gui.forbiddennpc.wardrobe.name")));
		name.setMaxLength(40);
		name.setHint(Component.translatable("gui.forbiddennpc.wardrobe.name").withStyle(ChatFormatting.DARK_GRAY));
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.wardrobe.save"), b -> {
			// Rebuilds only when the save reports success, so the new outfit appears in the list.
			if (Wardrobe.save(name.getValue(), npc))
				rebuildWidgets();
		}).bounds(cx + cw - 66, y(row), 66, 20).style(FlatButton.Style.PRIMARY)
				.tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.wardrobe.hint"))).build());
		row += 24;
		List<String> outfits = Wardrobe.list();
		for (String oName : outfits) {
			add(FlatButton.of(Component.literal("⮞ " + oName), b -> {
				CompoundTag o = new CompoundTag();
				CompoundTag w = Wardrobe.load(oName);
				if (w == null)
					return;
				o.put("Wear", w);
				// Writes the worn look into the local data before sending, so the rebuild below
				// already shows it without waiting for a sync.
				ClientNpcState.data.put("Look", w.getCompound("Look")); // instant preview
				ClientNpcState.send(o);
				rebuildWidgets();
			}).bounds(cx, y(row), cw - 26, 20)
					.tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.wardrobe.apply"))).build());
			add(FlatButton.of(Component.literal("✖"), b -> { Wardrobe.delete(oName); rebuildWidgets(); })
					.bounds(cx + cw - 24, y(row), 24, 20).style(FlatButton.Style.DANGER).build());
			row += 22;
		}
		if (outfits.isEmpty()) {
			label(() -> Component.translatable("gui.forbiddennpc.wardrobe.empty"), cx, row, Panel.MUTED, cw);
			row += 12;
		}
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"), b -> {
			Wardrobe.folder();
			Util.getPlatform().openPath(Wardrobe.folder());
		}).bounds(cx, y(row + 2), half, 20).build());
	}

	private static String pct(double v) {
		// For example, 1.25 becomes "125%".
		return Math.round(v * 100) + "%";
	}

	/** Open the shared {@link TexturePickerScreen} in multi-select mode over the default skins
	 *  and the folder files, to fill the per-NPC skin pool. */
	private void pickSkinPool() {
		minecraft.setScreen(TexturePickerScreen.multi(this, Component.translatable("gui.forbiddennpc.sec.skin_pool"),
				TexturePickerScreen.Kind.SKIN,
				() -> {
					List<TexturePickerScreen.Option> all = new ArrayList<>();
					// The third argument is empty for the built-in skins and "files" for folder
					// files.
					all.add(new TexturePickerScreen.Option("steve", Component.literal("Steve"), ""));
					all.add(new TexturePickerScreen.Option("alex", Component.literal("Alex"), ""));
					for (String f : NpcSkins.list())
						all.add(new TexturePickerScreen.Option("file:" + f, Component.literal(f), "files"));
					return all;
				},
				local -> NpcSkins.texture(local, local.equals("alex")),
				lookNow().skinPool, NpcSkins.folder(), NpcSkins::reload,
				picked -> {
					lookEdit(l -> {
						// The picked set replaces the pool wholesale; picking nothing empties it.
						l.skinPool.clear();
						l.skinPool.addAll(picked);
					});
					rebuildWidgets();
				}));
	}

	/** Adds the look tab's clipboard buttons; returns the row the content starts at. */
	private int lookTabs() {
		tabClipboard("look");
		// Content starts 4 px below the top, under the clipboard buttons.
		return 4;
	}

	private void pickCape() {
		String cur = lookNow().cape;
		minecraft.setScreen(new TexturePickerScreen(this, Component.translatable("gui.forbiddennpc.cape"),
				TexturePickerScreen.Kind.CAPE,
				() -> {
					List<TexturePickerScreen.Option> all = new ArrayList<>();
					all.add(new TexturePickerScreen.Option("", Component.translatable("gui.forbiddennpc.none"), ""));
					for (String n : NpcSkins.MOJANG_CAPES.keySet())
						all.add(new TexturePickerScreen.Option("mojang:" + n,
								Component.translatable("gui.forbiddennpc.cape." + n), "mojang"));
					for (String f : NpcSkins.listIn(NpcSkins.capeFolder()))
						all.add(new TexturePickerScreen.Option("file:" + f, Component.literal(f), "files"));
					return all;
				},
				NpcSkins::cape, cur, NpcSkins.capeFolder(), NpcSkins::reload,
				v -> lookEdit(l -> l.cape = v)));
	}

	private void pickOutfit(int slot) {
		NpcLook cur = lookNow();
		// A slot past the last layer has no texture yet, so the picker starts with "".
		String curTex = slot < cur.layers.size() ? cur.layers.get(slot).tex : "";
		minecraft.setScreen(new TexturePickerScreen(this, Component.translatable("gui.forbiddennpc.outfit"),
				TexturePickerScreen.Kind.OUTFIT,
				() -> {
					List<TexturePickerScreen.Option> all = new ArrayList<>();
					for (String f : NpcSkins.listIn(NpcSkins.outfitFolder()))
						all.add(new TexturePickerScreen.Option("file:" + f, Component.literal(f), "files"));
					return all;
				},
				NpcSkins::outfit, curTex, NpcSkins.outfitFolder(), NpcSkins::reload,
				v -> lookEdit(l -> {
					// A pick for an existing slot replaces its texture. Any other slot appends a
					// new layer, but only while there are fewer than 4 layers; a fifth pick is
					// dropped. The append goes to the end of the list, not to index slot.
					if (slot < l.layers.size())
						l.layers.get(slot).tex = v;
					else if (l.layers.size() < NpcLook.MAX_LAYERS) {
						NpcLook.Layer nl = new NpcLook.Layer();
						nl.tex = v;
						l.layers.add(nl);
					}
				})));
	}

	private void pickIcon() {
		String cur = lookNow().icon;
		minecraft.setScreen(new TexturePickerScreen(this, Component.translatable("gui.forbiddennpc.icon"),
				TexturePickerScreen.Kind.ICON,
				() -> {
					List<TexturePickerScreen.Option> all = new ArrayList<>();
					for (String id : ICONS_PICK)
						all.add(new TexturePickerScreen.Option(id,
								(id.equals("auto") || id.equals("none"))
										? Component.translatable("gui.forbiddennpc.icon." + id)
										: Component.literal(id), "signs"));
					for (String f : NpcSkins.listIn(NpcSkins.iconFolder()))
						all.add(new TexturePickerScreen.Option("img:" + f, Component.literal(f), "files"));
					return all;
				},
				id -> id.startsWith("img:") ? NpcSkins.icon(id.substring(4)) : null,
				cur, NpcSkins.iconFolder(), NpcSkins::reload,
				v -> lookEdit(l -> l.icon = v)));
	}

	private static Component capeName(String id) {
		if (id.isEmpty())
			return Component.translatable("gui.forbiddennpc.none");
		// Strips the 7-char "mojang:" prefix to form the translation key.
		if (id.startsWith("mojang:"))
			return Component.translatable("gui.forbiddennpc.cape." + id.substring(7));
		return Component.literal(NpcSkins.label(id));
	}

	/** Fresh copy of the look from the synced data. */
	private NpcLook lookNow() {
		// Loads a new instance every call, so callers can mutate it without touching the synced
		// tag.
		NpcLook look = new NpcLook();
		look.load(ClientNpcState.data.getCompound("Look"));
		return look;
	}

	/**
	 *  Applies a change to the selected entity's look locally for a live preview, without
	 *  sending it; does nothing in {@link #dry} mode. On look sub-tab 5 it also shows a
	 *  sample bubble when none is up.
	 */
	private void lookLive(Consumer<NpcLook> modify) {
		// Mutates the entity's own look object for preview only. Nothing is sent, and lookEdit
		// later overwrites the data from the synced tag.
		if (ClientNpcState.selected() instanceof NpcEntity e && !dry) {
			modify.accept(e.getLook());
			// Height and width sliders change the entity's size, so its dimensions are recomputed
			// after each live change.
			e.refreshDimensions();

			// The sample bubble appears only on look sub-tab 5 of tab 1, and only when no bubble
			// is already showing.
			if (e.getBubble() == null && tab == 1 && lookSub == 5)
				e.showBubble(Component.translatable("gui.forbiddennpc.bubble.sample").getString(),
						140);
		}
	}

	private void lookEdit(Consumer<NpcLook> modify) {
		// Edits a fresh copy, then stores it in ClientNpcState.data before sending. lookNow() and
		// rebuilt widgets therefore see the change at once. Only the Look tag is sent.
		NpcLook look = lookNow();
		modify.accept(look);
		CompoundTag tag = look.save();
		ClientNpcState.data.put("Look", tag);
		CompoundTag out = new CompoundTag();
		out.put("Look", tag);
		ClientNpcState.send(out);
	}

	/** Text field row with a ✔ button that passes the trimmed value to apply; returns the next row offset */
	private int textRow(int row, String key, String value, int max, Consumer<String> apply) {
		EditBox box = add(new FlatEdit(font, cx, y(row), cw - 26, 20, Component.translatable(key)));
		box.setMaxLength(max);
		box.setValue(value);
		box.setHint(Component.translatable(key).withStyle(ChatFormatting.DARK_GRAY));
		box.setTooltip(Tooltip.create(Component.translatable(key + "_hint")));
		// The value is trimmed before it is applied.
		add(FlatButton.of(Component.literal("✔"), b -> apply.accept(box.getValue().trim()))
				.bounds(cx + cw - 22, y(row), 22, 20).style(FlatButton.Style.PRIMARY).build());
		return row + 24;
	}

    /** Renk karosu — tıklanınca verilen eylemi çalıştırır (renk seçiciyi açar). */
    private class ColorChip extends AbstractButton {
        private final int color;
        private final Runnable next;

        ColorChip(int x, int y, int w, int h, int color, Runnable next) {
            super(x, y, w, h, Component.translatable("gui.forbiddennpc.color"));
            this.color = color;
            this.next = next;
            this.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.color_hint")));
        }

        @Override
        public void onPress() {
            this.next.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            Panel.card(g, this.getX(), this.getY(), this.width, this.height, this.isHoveredOrFocused());
            g.fill(this.getX() + 4, this.getY() + 4, this.getX() + this.width - 4, this.getY() + this.height - 4,
                    this.color);
            Panel.outline(g, this.getX() + 4, this.getY() + 4, this.width - 8, this.height - 8, 0x80000000);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }

    /** GÖRÜNÜM sekmesinin alt pencereleri: pelerin/kıyafet, yüz, ikon/efekt, ses, baloncuk. */
    private void initLookExtra(int y) {
        NpcLook look = this.lookNow();
        int half = this.half();
        int x2 = this.x2();
        if (lookSub == 1) {
            // === GÖRÜNÜM ===
            this.section("gui.forbiddennpc.sec.cape", y);
            y += 14;
            // Pelerin: açılır seçici + klasörü aç
            this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.cape").append(": ")
                            .append(capeName(look.cape)).append(" ▾"),
                            b -> this.pickCape())
                    .bounds(this.cx, this.y(y), half, 20)
                    .style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.picker.cape_hint")))
                    .build());
            this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"),
                            b -> {
                                NpcSkins.ensureExtraFolders();
                                Util.getPlatform().openPath(NpcSkins.capeFolder());
                            })
                    .bounds(x2, this.y(y), half, 20)
                    .build());
            y += 24;
            // Elle girilen pelerin id'si — file:/mojang: değerleri alanda gösterilmez
            String idVal = look.cape.startsWith("file:") || look.cape.startsWith("mojang:")
                    ? "" : look.cape;
            y = this.textRow(y, "gui.forbiddennpc.cape_id", idVal, 200, s -> {
                this.lookEdit(l -> l.cape = s);
                this.rebuildWidgets();
            });
            if (!look.cape.isEmpty()) {
                // pelerin durumu canlı gösterilir
                String cid = look.cape;
                NpcSkins.cape(cid);
                // The text is built by a supplier, so capeState is read again on each draw rather
                // than fixed when the widget is built. State 2 is red, 1 is gray and any other
                // value is green.
                this.label(() -> {
                    int st = NpcSkins.capeState(cid);
                    return Component.translatable("gui.forbiddennpc.cape_state." + st)
                            .withStyle(st == 2 ? ChatFormatting.RED
                                    : st == 1 ? ChatFormatting.GRAY
                                            : ChatFormatting.GREEN);
                }, this.cx, y, Panel.MUTED, this.cw);
                y += 12;
            }
            // === OUTFIT KATMANLARI ===
            this.section("gui.forbiddennpc.sec.outfit", y);
            y += 14;
            List<String> outfits = new ArrayList<>();
            for (String id : NpcSkins.listIn(NpcSkins.outfitFolder()))
                outfits.add("file:" + id);
            for (int i = 0; i < look.layers.size(); i++) {
                // Every lambda in this row addresses the layer by position in the edited look, not
                // by the object built here.
                final int idx = i;
                NpcLook.Layer lay = look.layers.get(i);
                // mevcut doku listede yoksa başa eklenir
                List<String> opt = new ArrayList<>(outfits);
                if (!opt.contains(lay.tex))
                    opt.add(0, lay.tex);
                // This keeps room for three 24-pixel buttons and their gaps. With cw=200, ow=116:
                // the chip spans 118–142, the glow toggle 144–168 and the delete button 176–200.
                int ow = this.cw - 26 - 26 - 26 - 6;
                this.add(FlatButton.of(
                                Component.literal((idx + 1) + ". ")
                                        .append(lay.tex.isEmpty() ? Component.literal("-")
                                                : Component.literal(NpcSkins.label(lay.tex)))
                                        .append(" ▾"),
                                b -> this.pickOutfit(idx))
                        .bounds(this.cx, this.y(y), ow, 20)
                        .build());
                this.add(new ColorChip(this.cx + ow + 2, this.y(y), 24, 20, lay.color,
                        () -> this.minecraft.setScreen(new ColorPickerScreen(this, lay.color, true,
                                c -> this.lookEdit(l -> l.layers.get(idx).color = c)))));
                this.add(FlatButton.of(Component.literal("☀"), b -> {
                            this.lookEdit(l -> {
                                l.layers.get(idx).glow = !l.layers.get(idx).glow;
                            });
                            this.rebuildWidgets();
                        })
                        .bounds(this.cx + ow + 28, this.y(y), 24, 20)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.outfit_glow")))
                        .build()).setSelected(lay.glow);
                this.add(FlatButton.of(Component.literal("✖"), b -> {
                            // idx is an int, so List.remove(int) drops the layer at that position.
                            // Later layers shift down one place. The rebuild then gives every row
                            // its new index.
                            this.lookEdit(l -> l.layers.remove(idx));
                            this.rebuildWidgets();
                        })
                        .bounds(this.cx + this.cw - 24, this.y(y), 24, 20)
                        .style(FlatButton.Style.DANGER)
                        .build());
                y += 24;
            }
            // A look holds at most 4 outfit layers. The add button is hidden at the limit, and the
            // typed-id path below checks the same limit inside the edit.
            if (look.layers.size() < NpcLook.MAX_LAYERS) {
                // This passes the index one past the last existing layer.
                final int idx = look.layers.size();
                this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.outfit_add"),
                                b -> this.pickOutfit(idx))
                        .bounds(this.cx, this.y(y), half, 20).style(FlatButton.Style.PRIMARY)
                        .tooltip(Tooltip
                                .create(Component.translatable("gui.forbiddennpc.outfit_hint")))
                        .build());
            }
            this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"),
                            b -> {
                                NpcSkins.ensureExtraFolders();
                                Util.getPlatform().openPath(NpcSkins.outfitFolder());
                            })
                    .bounds(x2, this.y(y), half, 20)
                    .build());
            y += 24;
            y = this.textRow(y, "gui.forbiddennpc.outfit_id", "", 128, s -> {
                // Empty input adds nothing.
                if (s.isEmpty())
                    return;
                this.lookEdit(l -> {
                    if (l.layers.size() >= NpcLook.MAX_LAYERS)
                        return;
                    NpcLook.Layer nl = new NpcLook.Layer();
                    nl.tex = s;
                    l.layers.add(nl);
                });
                this.rebuildWidgets();
            });
        }
        if (lookSub == 2) {
            // === YÜZ ===
            this.section("gui.forbiddennpc.sec.face", y);
            y += 14;
            this.add(FlatCycle.onOffBuilder(look.blink)
                    .create(this.cx, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.face.blink"),
                            (b, v) -> this.lookEdit(l -> l.blink = v)));
            this.add(FlatCycle.onOffBuilder(look.talk)
                    .create(x2, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.face.talk"),
                            (b, v) -> this.lookEdit(l -> l.talk = v)));
            y += 24;
            this.add(FlatCycle.builder(
                            (String m) -> Component
                                    .translatable("gui.forbiddennpc.mood." + (m.isEmpty() ? "none" : m)))
                    .withValues(List.of(NpcLook.MOODS)).withInitialValue(look.mood)
                    .create(this.cx, this.y(y), this.cw, 20,
                            Component.translatable("gui.forbiddennpc.mood"),
                            (b, v) -> this.lookEdit(l -> l.mood = v)))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.mood_hint")));
            y += 24;
            // Eye and mouth positions step by 1 from 0 to 7, eyeX from 0 to 3 and eye width from 1
            // to 3.
            this.add(new ValueSlider(this.cx, this.y(y), half, 0, 7, 1, look.eyeY,
                    v -> Component.translatable("gui.forbiddennpc.face.eye_y", (int) v),
                    v -> this.lookEdit(l -> l.eyeY = (int) v)));
            this.add(new ValueSlider(x2, this.y(y), half, 0, 7, 1, look.mouthY,
                    v -> Component.translatable("gui.forbiddennpc.face.mouth_y",
                            (int) v),
                    v -> this.lookEdit(l -> l.mouthY = (int) v)));
            y += 24;
            this.add(new ValueSlider(this.cx, this.y(y), half, 0, 3, 1, look.eyeX,
                    v -> Component.translatable("gui.forbiddennpc.face.eye_x", (int) v),
                    v -> this.lookEdit(l -> l.eyeX = (int) v)));
            this.add(new ValueSlider(x2, this.y(y), half, 1, 3, 1, look.eyeW,
                    v -> Component.translatable("gui.forbiddennpc.face.eye_w", (int) v),
                    v -> this.lookEdit(l -> l.eyeW = (int) v)));
            y += 24;
            this.label(() -> Component.translatable("gui.forbiddennpc.face.hint"), this.cx, y, Panel.MUTED, this.cw);
            // y moves by the wrapped height of the hint plus 6, so the layout follows however many
            // lines the translation needs.
            y += this.font.wordWrapHeight(Component.translatable("gui.forbiddennpc.face.hint"), this.cw) + 6;
        }
        if (lookSub == 3) {
            // === İKON ===
            this.section("gui.forbiddennpc.sec.icon", y);
            y += 14;
            String icCur = look.icon;
            // "auto" and "none" get translated labels. An "img:" value shows a square mark
            // followed by the text after the prefix. Anything else is shown as typed.
            MutableComponent icLabel = icCur.equals("auto") || icCur.equals("none")
                    ? Component.translatable("gui.forbiddennpc.icon." + icCur)
                    : Component.literal(icCur.startsWith("img:")
                            ? "▣ " + icCur.substring(4)
                            : icCur);
            this.add(FlatButton.of(
                            Component.translatable("gui.forbiddennpc.icon").append(": ").append(icLabel).append(" ▾"),
                            b -> this.pickIcon())
                    .bounds(this.cx, this.y(y), half, 20)
                    .style(FlatButton.Style.PRIMARY)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.icon_hint")))
                    .build());
            this.add(new ColorChip(x2, this.y(y), half, 20, look.iconColor,
                    () -> this.minecraft.setScreen(new ColorPickerScreen(this, look.iconColor, false,
                            c -> this.lookEdit(l -> l.iconColor = c == -1 ? 0xFFE8C66A : c)))));
            y += 24;
            y = this.textRow(y, "gui.forbiddennpc.icon_text", "", 16, s -> {
                // Empty input leaves the current icon unchanged.
                if (!s.isEmpty()) {
                    this.lookEdit(l -> l.icon = s);
                    this.rebuildWidgets();
                }
            });
            // === EFEKTLER ===
            this.section("gui.forbiddennpc.sec.effects", y);
            y += 14;
            this.add(FlatCycle.builder((Integer g) -> Component.translatable("gui.forbiddennpc.glow." + g))
                    .withValues(new Integer[]{0, 1, 2, 3}).withInitialValue(look.glow)
                    .create(this.cx, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.glow"),
                            (c, v) -> this.lookEdit(l -> l.glow = v)));
            this.add(FlatCycle.onOffBuilder(look.fade)
                    .create(x2, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.fade"),
                            (c, v) -> this.lookEdit(l -> l.fade = v)));
            y += 24;
            // opaklık
            this.add(new ValueSlider(this.cx, this.y(y), this.cw, 0.1, 1.0, 0.05, look.alpha,
                    v -> Component.translatable("gui.forbiddennpc.alpha",
                            Math.round(v * 100)),
                    v -> this.lookEdit(l -> l.alpha = (float) v)));
            y += 24;
            // If the current particle is not a preset, it is appended so the cycle can start on
            // it. This covers ids typed in the field below.
            List<String> vals = new ArrayList<>(List.of(PARTICLES));
            if (!vals.contains(look.particle))
                vals.add(look.particle);
            this.add(FlatCycle.builder((String s) -> s.isEmpty() ? Component.translatable("gui.forbiddennpc.none")
                            : Component.literal(s.replace("minecraft:", "")))
                    .withValues(vals).withInitialValue(look.particle)
                    .create(this.cx, this.y(y), half, 20,
                            Component.translatable("gui.forbiddennpc.particle"),
                            (c, v) -> this.lookEdit(l -> l.particle = v)));
            this.add(new ValueSlider(x2, this.y(y), half, 1, 20, 1, look.particleRate,
                    v -> Component.translatable("gui.forbiddennpc.particle_rate",
                            (int) v),
                    v -> this.lookEdit(l -> l.particleRate = (int) v)));
            y += 24;
            // Empty input is stored as is and shown by the cycle as "none".
            y = this.textRow(y, "gui.forbiddennpc.particle_id", "", 64, s -> {
                this.lookEdit(l -> l.particle = s);
                this.rebuildWidgets();
            });
        }
        if (lookSub == 4) {
            // === SESLER ===
            this.section("gui.forbiddennpc.sec.sounds", y);
            y += 14;
            y = this.textRow(y, "gui.forbiddennpc.sound.step", look.stepSound, 128,
                    v -> this.lookEdit(l -> l.stepSound = v));
            y = this.textRow(y, "gui.forbiddennpc.sound.talk", look.talkSound, 128,
                    v -> this.lookEdit(l -> l.talkSound = v));
            y = this.textRow(y, "gui.forbiddennpc.sound.hurt", look.hurtSound, 128,
                    v -> this.lookEdit(l -> l.hurtSound = v));
            y = this.textRow(y, "gui.forbiddennpc.sound.death", look.deathSound, 128,
                    v -> this.lookEdit(l -> l.deathSound = v));
            this.label(() -> Component.translatable("gui.forbiddennpc.sound.hint"), this.cx, y, Panel.MUTED, this.cw);
        }
        if (lookSub == 5)
            this.initBubble(y, look);
    }

    private void initBubble(int y, NpcLook look) {
        NpcLook.Bubble b = look.bubble;
        int rx = this.cx, rw = this.cw, half = this.half(), x2 = this.x2();
        this.section("gui.forbiddennpc.sec.bubble_style", y);
        y += 14;
        // şık ön ayar şeridi — tek tıkla baloncuk tarzı
        int sw = (rw - 8) / 4;
        for (int i = 0; i < BUBBLE_STYLES.length; i++) {
            Object[] s = BUBBLE_STYLES[i];
            this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.bubble.style." + s[0]), ib -> {
                        this.lookEdit(l -> {
                            // Slots 1–3 must hold Integer colours and slot 4 a shape String, or
                            // these casts fail.
                            l.bubble.bg = (int) s[1];
                            l.bubble.border = (int) s[2];
                            l.bubble.text = (int) s[3];
                            l.bubble.shape = (String) s[4];
                            // One flag string sets shadow or name, never both. Any other flag
                            // clears both.
                            l.bubble.shadow = s[5].equals("shadow");
                            l.bubble.name = s[5].equals("name");
                        });
                        this.testBubble();
                        this.rebuildWidgets();
                    })
                    .bounds(rx + (i % 4) * (sw + 2), this.y(y), sw, 18)
                    .build());
            // y moves down only after a full row of four presets.
            if (i % 4 == 3)
                y += 20;
        }
        y += 4;
        // test düğmesi — baloncuğu hemen gösterir
        this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.bubble.test"), ib -> this.testBubble())
                .bounds(rx, this.y(y), rw, 20)
                .style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.bubble.test_hint")))
                .build());
        y += 28;
        // === RENKLER ===
        this.section("gui.forbiddennpc.sec.bubble_colors", y);
        y += 14;
        // Three colour columns with 4-pixel gaps. With rw=200, cwd=64 and the columns start at 0,
        // 68 and 136.
        int cwd = (rw - 8) / 3;
        String[] clbl = {"bg", "border", "text"};
        int[] cval = {b.bg, b.border, b.text};
        for (int i = 0; i < 3; i++) {
            int idx = i;
            int lx = rx + i * (cwd + 4);
            this.label(() -> Component.translatable("gui.forbiddennpc.bubble." + clbl[idx]), lx, y + 6,
                    Panel.MUTED, 0);
            int lw = this.font.width(Component.translatable("gui.forbiddennpc.bubble." + clbl[idx])) + 4;
            // The chip takes the column width left after its label, but never less than 18 pixels
            // even when the translated label is long.
            this.add(new ColorChip(lx + lw, this.y(y), Math.max(18, cwd - lw), 20, cval[idx],
                    () -> this.minecraft.setScreen(new ColorPickerScreen(this, cval[idx], true,
                            c -> this.lookEdit(l -> {
                                // idx follows the order of clbl: 0 is the background, 1 the
                                // border, 2 the text colour.
                                if (idx == 0)
                                    l.bubble.bg = c;
                                else if (idx == 1)
                                    l.bubble.border = c;
                                else
                                    l.bubble.text = c;
                            })))));
        }
        y += 28;
        // === ŞEKİL & HAREKET ===
        this.section("gui.forbiddennpc.sec.bubble_shape", y);
        y += 14;
        this.add(this.bubbleCycle(rx, y, half, "shape", NpcLook.Bubble.SHAPES, b.shape,
                (l, v) -> l.bubble.shape = v));
        this.add(this.bubbleCycle(x2, y, half, "tail", NpcLook.Bubble.TAILS, b.tail,
                (l, v) -> l.bubble.tail = v));
        y += 24;
        this.add(this.bubbleCycle(rx, y, half, "anim", NpcLook.Bubble.ANIMS, b.anim,
                (l, v) -> l.bubble.anim = v));
        this.add(new ValueSlider(x2, this.y(y), half, 0.3, 5.0, 0.1, b.time,
                v -> Component.translatable("gui.forbiddennpc.bubble.time",
                        String.format(Locale.ROOT, "%.1f", v)),
                v -> this.lookEdit(l -> l.bubble.time = (float) v)));
        y += 28;
        // === BOYUT & KONUM — sürüklerken canlı güncellenen slider'lar ===
        this.section("gui.forbiddennpc.sec.bubble_size", y);
        y += 14;
        this.add(new ValueSlider(rx, this.y(y), half, 0.4, 3.0, 0.05, b.scale,
                v -> Component.translatable("gui.forbiddennpc.bubble.scale",
                        (Math.round(v * 100) + "%")),
                v -> {
                    this.lookEdit(l -> l.bubble.scale = (float) v);
                    this.testBubble();
                })
                .live(v -> this.lookLive(l -> l.bubble.scale = (float) v)));
        this.add(new ValueSlider(x2, this.y(y), half, 40, 400, 10, b.width,
                v -> Component.translatable("gui.forbiddennpc.bubble.width", (int) v),
                v -> {
                    this.lookEdit(l -> l.bubble.width = (int) v);
                    this.testBubble();
                })
                .live(v -> this.lookLive(l -> l.bubble.width = (int) v)));
        y += 24;
        this.add(new ValueSlider(rx, this.y(y), half, -2, 4, 0.05, b.y,
                v -> Component.translatable("gui.forbiddennpc.bubble.y",
                        String.format(Locale.ROOT, "%+.2f", v)),
                v -> {
                    this.lookEdit(l -> l.bubble.y = (float) v);
                    this.testBubble();
                })
                .live(v -> this.lookLive(l -> l.bubble.y = (float) v)));
        // menzil — 1'in altında her mesafe
        this.add(new ValueSlider(x2, this.y(y), half, 0, 64, 1, b.range,
                v -> v < 1
                        ? Component.translatable("gui.forbiddennpc.bubble.range_any")
                        : Component.translatable("gui.forbiddennpc.bubble.range", (int) v),
                v -> this.lookEdit(l -> l.bubble.range = (int) v)));
        y += 28;
        // === DİĞER ===
        this.section("gui.forbiddennpc.sec.bubble_more", y);
        y += 14;
        // Each toggle flips the value in the edited look rather than setting it from b, which may
        // be stale.
        this.bubbleToggle(rx, y, half, "shadow", b.shadow, l -> l.bubble.shadow = !l.bubble.shadow);
        this.bubbleToggle(x2, y, half, "far", b.far, l -> l.bubble.far = !l.bubble.far);
        y += 24;
        this.bubbleToggle(rx, y, half, "name", b.name, l -> l.bubble.name = !l.bubble.name);
        this.bubbleToggle(x2, y, half, "through", b.through, l -> l.bubble.through = !l.bubble.through);
        y += 24;
        // === SES ===
        this.section("gui.forbiddennpc.sec.bubble_voice", y);
        y += 14;
        // ses seçici — tıkla ileri, shift+tıkla geri
        this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.bubble.voice").append(": ")
                        .append(Component.translatable(
                                "gui.forbiddennpc.voice." + b.voice.toLowerCase(Locale.ROOT)))
                        .append(" ▾"),
                        vb -> {
                            String[] seq = NpcLook.Bubble.VOICES;
                            // indexOf gives -1 when the stored voice is not in VOICES. Going
                            // forward then lands on entry 0, and going back with shift lands on
                            // entry length-2.
                            int nv = Arrays.asList(seq).indexOf(b.voice)
                                    + (hasShiftDown() ? seq.length - 1 : 1);
                            String next = seq[nv % seq.length];
                            this.lookEdit(l -> l.bubble.voice = next);
                            if (!next.equals("NONE"))
                                Voice.play(NpcDialog.Voice.valueOf(next), b.pitch);
                            this.testBubble();
                            // Rebuilding refreshes the captured bubble b, so the label and the
                            // pitch slider's preview see the new voice.
                            this.rebuildWidgets();
                        })
                .bounds(rx, this.y(y), half, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.bubble.voice_hint")))
                .build());
        // ton — dokunurken sesi duy
        this.add(new ValueSlider(x2, this.y(y), half, 0.5, 2.0, 0.05, b.pitch,
                v -> Component.translatable("gui.forbiddennpc.bubble.pitch",
                        String.format(Locale.ROOT, "%.2f", v)),
                v -> {
                    this.lookEdit(l -> l.bubble.pitch = (float) v);
                    // This reads b.voice as captured at build time. The voice button rebuilds
                    // widgets after each change, so it stays current.
                    if (!b.voice.equals("NONE"))
                        Voice.play(NpcDialog.Voice.valueOf(b.voice), (float) v);
                }));
        y += 28;
        // === İKONLAR ===
        this.section("gui.forbiddennpc.sec.bubble_icons", y);
        y += 14;
        this.label(() -> Component.translatable("gui.forbiddennpc.bubble.icons_hint"), this.cx, y, Panel.MUTED, this.cw);
        y = y + this.font.wordWrapHeight(Component.translatable("gui.forbiddennpc.bubble.icons_hint"), this.cw) + 4;
        String[] emo = NpcRenderer.EMOTES;
        // per is at least 1 so a narrow content width never divides by zero. With cw=200 there are
        // 10 emotes per row.
        int size = 18, per = Math.max(1, this.cw / (size + 2));
        for (int i = 0; i < emo.length; i++) {
            String tag = "[:" + emo[i] + ":]";
            this.add(new EmoteChip(this.cx + (i % per) * (size + 2),
                    this.y(y + (i / per) * 20), size, 18, i, tag));
        }
        // Ceiling division gives the number of rows. 23 emotes at 10 per row take 3 rows, so y
        // moves by 64.
        y += ((emo.length + per - 1) / per) * 20 + 4;
        // === SIFIRLA ===
        this.add(FlatButton.of(Component.translatable("gui.forbiddennpc.reset"), ib -> {
                    // Only the bubble settings are reset; the rest of the look is left as it is.
                    this.lookEdit(l -> l.bubble.load(new CompoundTag()));
                    this.rebuildWidgets();
                })
                .bounds(rx, this.y(y), half, 20)
                .build());
    }

    // Cycles one speech bubble option; shift steps backwards.
    private AbstractWidget bubbleCycle(int x, int row, int w, String key, String[] opts, String cur,
                                        java.util.function.BiConsumer<NpcLook, String> set) {
        return FlatButton.of(Component.translatable("gui.forbiddennpc.bubble." + key).append(": ")
                .append(Component.translatable("gui.forbiddennpc.bubble." + key + "." + cur))
                .append(" ▾"), b -> {
            // Adding opts.length - 1 steps back one place without a negative index: with three
            // options and cur at index 0, shift gives (0 + 2) % 3 = 2, the last option, and a
            // plain click gives 1. If cur is not among opts, indexOf is -1, so a plain click lands
            // on the first option.
            String next = opts[(java.util.Arrays.asList(opts).indexOf(cur) + (hasShiftDown() ? opts.length - 1 : 1)) % opts.length];
            lookEdit(l -> set.accept(l, next));
            testBubble();
            rebuildWidgets();
        }).bounds(x, y(row), w, 20).build();
    }

    /** Toggle for one speech bubble option; shows its state with a check mark or a cross. */
    private void bubbleToggle(int x, int row, int w, String key, boolean on, java.util.function.Consumer<NpcLook> set) {
        add(FlatButton.of(Component.literal(on ? "✔ " : "✖ ")
                .append(Component.translatable("gui.forbiddennpc.bubble." + key)), b -> {
            lookEdit(set);
            testBubble();
            rebuildWidgets();
        }).bounds(x, y(row), w, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.bubble." + key + "_hint")))
                .build()).setSelected(on);
    }

    // Test the style live on the selected NPC
    private void testBubble() {
        NpcEntity bnpc = ClientNpcState.selected();
        if (bnpc == null || dry) return;
        // The edited look is loaded from ClientNpcState.data into the entity before the sample
        // bubble, so the sample uses the new style. Nothing happens without a selected NPC or
        // while dry is set.
        bnpc.getLook().load(ClientNpcState.data.getCompound("Look"));
        bnpc.showBubble(Component.translatable("gui.forbiddennpc.bubble.sample").getString(), 140);
    }

    // Skin gallery: built-in skins, the current skin and the files in the skins folder
    private void openSkinGallery() {
        minecraft.setScreen(new TexturePickerScreen(this,
                Component.translatable("gui.forbiddennpc.sec.skin"),
                TexturePickerScreen.Kind.SKIN,
                () -> {
                    java.util.List<TexturePickerScreen.Option> out = new java.util.ArrayList<>();
                    out.add(new TexturePickerScreen.Option("", Component.literal("Steve"), ""));
                    out.add(new TexturePickerScreen.Option("alex", Component.literal("Alex"), ""));
                    String cur = ClientNpcState.selected() != null ? ClientNpcState.selected().getSkin() : "";
                    // The current skin gets its own entry only when no fixed entry covers it: not
                    // Steve (empty id), not Alex and not a "file:" entry, which the folder loop
                    // lists. This keeps the list free of duplicates.
                    if (!cur.isEmpty() && !cur.equals("alex") && !cur.startsWith("file:"))
                        out.add(new TexturePickerScreen.Option(cur, Component.literal(NpcSkins.label(cur)), ""));
                    for (String f : NpcSkins.list())
                        out.add(new TexturePickerScreen.Option("file:" + f, Component.literal(f), "files"));
                    return out;
                },
                id -> NpcSkins.texture(id, id.equals("alex")),
                ClientNpcState.selected() != null ? ClientNpcState.selected().getSkin() : "",
                NpcSkins.folder(), NpcSkins::reload,
                id -> {
                    CompoundTag p = new CompoundTag();
                    p.putString("Skin", id);
                    // Alex forces Slim on and the empty Steve id forces it off. Any other id sends
                    // no Slim key.
                    if (id.equals("alex")) p.putBoolean("Slim", true);
                    if (id.isEmpty()) p.putBoolean("Slim", false);
                    ClientNpcState.send(p);
                }));
    }

    // ── EQUIPMENT TAB ─────────────────────────────────────────
    // Overview only; the items themselves are moved in the NPC's equipment screen.
    private void initEquip() {
        section("gui.forbiddennpc.sec.equipment", 0);

        add(FlatButton.of(Component.translatable("gui.forbiddennpc.equip.open"),
                b -> openEquip()).bounds(cx, y(14), cw, 22).style(FlatButton.Style.PRIMARY).build());

        // one row per equipment slot
        for (int i = 0; i < NpcEquipMenu.SLOTS.length; i++)
            add(new SlotRow(cx, y(42 + i * 24), cw, NpcEquipMenu.SLOTS[i]));
        // Clear sits at a fixed 190 while slot rows start at 42 + i * 24. With six slots the last
        // row starts at 162; a seventh would start at 186.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.equip.clear"), b -> {
            CompoundTag p = new CompoundTag();
            p.putBoolean("ClearEquip", true);
            ClientNpcState.send(p);
        }).bounds(cx, y(190), half(), 20).style(FlatButton.Style.DANGER).build());
        label(() -> Component.translatable("gui.forbiddennpc.equip.hint"), cx, 218, Panel.MUTED, cw);

        // The Curios section starts below the wrapped hint with a 10 px gap. At Minecraft's 9 px
        // line height, a two-line hint gives 218 + 18 + 10 = 246.
        initCurios(218 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.equip.hint"), cw) + 10);
    }

    // Curios slots of the selected NPC, two per row; only when the Curios mod is loaded.
    private void initCurios(int top) {
        section("gui.forbiddennpc.sec.curios", top);
        top += 14;
        // Without Curios loaded, only the missing label is added and no slot rows are built.
        if (!CuriosBridge.LOADED) {
            label(() -> Component.translatable("gui.forbiddennpc.curios.missing"), cx, top, Panel.MUTED, cw);
            return;
        }
        NpcEntity bnpc = ClientNpcState.selected();
        // With no NPC selected the list is empty, so the "none" label shows.
        java.util.List<String> slots = bnpc != null ? CuriosBridge.slots(bnpc) : java.util.List.of();
        if (slots.isEmpty()) {
            label(() -> Component.translatable("gui.forbiddennpc.curios.none"), cx, top, Panel.MUTED, cw);
            return;
        }
        label(() -> Component.translatable("gui.forbiddennpc.curios.hint"), cx, top, Panel.MUTED, cw);
        top += font.wordWrapHeight(Component.translatable("gui.forbiddennpc.curios.hint"), cw) + 4;
        int w = half();
        // Slots alternate columns and every pair shares a row. Slot 3 goes in the right column at
        // top + 24.
        for (int i = 0; i < slots.size(); i++)
            add(new CurioRow(i % 2 == 0 ? cx : x2(), y(top + (i / 2) * 24), w, slots.get(i)));
    }

    public static void openAt(int lastTab, int lookSub) {
        ClientNpcState.lastTab = lastTab;
        // A negative lookSub keeps the sub-tab already stored. Both values are static, so they
        // carry over to the next screen instance.
        if (lookSub >= 0) NpcScreen.lookSub = lookSub;
    }

    public static void preselect(java.util.Collection<Integer> npcIds) {
        // The new ids replace the previous group selection entirely.
        groupSel.clear();
        groupSel.addAll(npcIds);
    }

    // ── ACTIONS ───────────────────────────────────────────────

    private void undo() {
        // Text is saved before the undo request, in that order.
        saveText();
        edit("Undo", true);
    }

    /** Move the NPC to the player's position. */
    private void bringHere() {
        CompoundTag p = new CompoundTag();
        CompoundTag m = new CompoundTag();
        m.putDouble("X", minecraft.player.getX());
        m.putDouble("Y", minecraft.player.getY());
        m.putDouble("Z", minecraft.player.getZ());
        p.put("MoveTo", m);
        ClientNpcState.send(p);
    }

    private void openEquip() {
        // Text is saved before the equipment request is sent.
        saveText();
        edit("OpenEquip", true);
    }

    private void initPose() {
        NpcEntity bnpc = ClientNpcState.selected();
        // Without a selected NPC the pose tab stays empty.
        if (bnpc == null) return;
        section("gui.forbiddennpc.sec.pose", 0);
        // Every change sends the editor's whole pose under "Base".
        PoseEditor editor = new PoseEditor(bnpc.getBasePose().copy(), () -> {
            CompoundTag p = new CompoundTag();
            p.put("Base", poseEditor.pose().save());
            ClientNpcState.send(p);
        });
        if (!dry) poseEditor = editor;
        editor.build(cx, y(14), cw, this::add);

        section("gui.forbiddennpc.sec.anims", 196);
        // Idle animation picker, plus a button that reloads and opens the animations folder.
        add(Widgets.animPickerPlain(cx, y(210), cw - 72,
                behavior().getString("IdleAnim"), Component.translatable("gui.forbiddennpc.idle_anim"),
                a -> behaviorEdit(b -> b.putString("IdleAnim", a)))).setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.idle_anim_hint")));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.anims_folder"),
                b -> {
                    // The library is reloaded before the folder opens.
                    AnimationLibrary.reload();
                    net.minecraft.Util.getPlatform().openPath(AnimationLibrary.folder());
                }).bounds(cx + cw - 68, y(210), 68, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.anims_hint"))).build());

        // Play a test animation on this NPC
        var play = add(Widgets.animPicker(cx, y(234), cw - 72, "", Component.translatable("gui.forbiddennpc.test_anim"),
                a -> {
                    CompoundTag p = new CompoundTag();
                    p.putString("Anim", a);
                    ClientNpcState.send(p);
                }));
        play.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.test_anim_hint")));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stop_anim"),
                b -> { edit("StopAnim", true); play.setValue(""); }).bounds(cx + cw - 68, y(234), 68, 20).build());
        initProp(264);
    }

    // ── PROP: a held item + where it attaches ──
    // Item picker + offsets/size/rotation.
    private void initProp(int py) {
        section("gui.forbiddennpc.sec.prop", py);
        CompoundTag b = behavior();
        // per-NPC toggles for animation particles and sounds
        add(FlatCycle.onOffBuilder(
                !b.contains("AnimFx") || b.getBoolean("AnimFx"))
                .create(cx, y(py + 14), (cw - 4) / 2, 20,
                        Component.translatable("gui.forbiddennpc.smap.fx_particles"),
                        (cy, on) -> behaviorEdit(bt -> bt.putBoolean("AnimFx", on))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.smap.fx_particles_hint")));
        // As with AnimFx, a missing AnimSnd key counts as on.
        add(FlatCycle.onOffBuilder(
                !b.contains("AnimSnd") || b.getBoolean("AnimSnd"))
                .create(cx + (cw - 4) / 2 + 4, y(py + 14), (cw - 4) / 2, 20,
                        Component.translatable("gui.forbiddennpc.smap.fx_sounds"),
                        (cy, on) -> behaviorEdit(bt -> bt.putBoolean("AnimSnd", on))));

        // A missing Prop key yields an empty tag; a null stack below means there is no prop item.
        CompoundTag prop = b.getCompound("Prop");
        net.minecraft.world.item.ItemStack is = NpcProp.stack(prop);
        // Half width leaves a 4 px gap between columns: cw 200 gives 98, and the second column
        // starts at cx + 102.
        int hw = (cw - 4) / 2;
        // Item picker button with the current item's icon
        add(FlatButton.of(is == null ? Component.translatable("gui.forbiddennpc.prop.pick") : is.getHoverName(),
                b2 -> minecraft.setScreen(new ItemPickerScreen(this, id -> propEdit(q -> {
                    q.putString("Item", id);
                    // first item: start from default offsets
                    if (!prop.contains("Item")) {
                        q.putFloat("F", 0.8f); q.putFloat("U", 1.0f);
                        q.putFloat("Tilt", 90f); q.putFloat("Size", 0.6f);
                    }
                }))))
                .bounds(cx, y(py + 38), cw - 72, 20)
                .item(is == null ? net.minecraft.world.item.ItemStack.EMPTY : is)
                .style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.prop.hint")))
                .build());
        // Always shown; inactive when there is no prop.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.prop.clear"), b2 -> propEdit(q -> q.putString("Item", ""))).bounds(cx + cw - 68, y(py + 38), 68, 20).style(FlatButton.Style.DANGER).build()).active = is != null;
        // Without an item, the view, timing and offset controls are not built.
        if (is == null) return;

        // Any stored View other than "block" shows as "item".
        add(FlatCycle.<String>builder(v -> Component.translatable("gui.forbiddennpc.prop.view." + v))
                .withValues(List.of("item", "block")).withInitialValue("block".equals(prop.getString("View")) ? "block" : "item")
                .create(cx, y(py + 62), hw, 20, Component.translatable("gui.forbiddennpc.prop.view"),
                        (cy, v) -> propEdit(q -> q.putString("View", v))));
        // When takes 0 or 1, and a missing key reads as 0.
        add(FlatCycle.<Integer>builder(v -> Component.translatable("gui.forbiddennpc.prop.when." + v))
                .withValues(List.of(0, 1)).withInitialValue(prop.getInt("When"))
                .create(cx + hw + 4, y(py + 62), hw, 20, Component.translatable("gui.forbiddennpc.prop.when"),
                        (cy, v) -> propEdit(q -> q.putInt("When", v))));
        propSlider(cx, y(py + 86), hw, "F", -3, 3, 0.05, prop.getFloat("F"), "forward");
        propSlider(cx + hw + 4, y(py + 86), hw, "S", -3, 3, 0.05, prop.getFloat("S"), "side");
        // Up is the only offset whose range is not symmetric: -1 to 4.
        propSlider(cx, y(py + 110), hw, "U", -1, 4, 0.05, prop.getFloat("U"), "up");
        propSlider(cx + hw + 4, y(py + 110), hw, "Size", 0.1, 4, 0.05, prop.getFloat("Size"), "size");
        propSlider(cx, y(py + 134), hw, "Yaw", -180, 180, 5, prop.getFloat("Yaw"), "yaw");
        // tilt is only offered for the item view
        if (!"block".equals(prop.getString("View")))
            propSlider(cx + hw + 4, y(py + 134), hw, "Tilt", -180, 180, 5, prop.getFloat("Tilt"), "tilt");
    }

    private void propSlider(int x, int py, int w, String key, double min, double max, double step, float val, String label) {
        // Steps below 1 show two decimals and coarser steps show whole numbers. A 0.05 step shows
        // 0.80 and a 5 step shows 90.
        add(new ValueSlider(x, py, w, min, max, step, val,
                v -> Component.translatable("gui.forbiddennpc.prop." + label, String.format(java.util.Locale.ROOT, step < 1 ? "%.2f" : "%.0f", v)),
                v -> propEdit(q -> q.putFloat(key, (float) v))));
    }

    /** Sends the given prop changes as part of the behavior and rebuilds the widgets. */
    private void propEdit(java.util.function.Consumer<CompoundTag> mut) {
        // The prop tag starts empty on every edit, so each change sends only the keys its mutator
        // sets, not the rest of the current prop.
        CompoundTag prop = new CompoundTag();
        mut.accept(prop);
        behaviorEdit(b -> b.put("Prop", prop));
        rebuildWidgets();
    }

    // ── ANIMS TAB ──

    private void initAnims() {
        NpcEntity bnpc = ClientNpcState.selected();
        if (bnpc == null) return;
        NpcLook look = lookNow();
        String model = ClientNpcState.data.getString("Model");
        boolean player = "minecraft:player".equals(model);
        // An empty model id counts as neither player nor other, so it takes the live-state branch
        // below.
        boolean other = !model.isEmpty() && !player;

        section("gui.forbiddennpc.anims.sec_npc", 0);
        // The player model always shows as option 2. Otherwise anims == 1 shows as 1, and any
        // other anims value shows as 0.
        add(FlatCycle.<Integer>builder(v -> Component.translatable("gui.forbiddennpc.anims.npc." + v))
                .withValues(0, 1, 2).withInitialValue(player ? 2 : look.anims == 1 ? 1 : 0)
                .create(cx, y(14), cw, 20, Component.translatable("gui.forbiddennpc.anims.npc"),
                        (cy, v) -> {
                            // option 2 switches to the player model; the others leave the player model
                            if (v == 2) sendModel("minecraft:player");
                            else {
                                // Leaving the player model resets Model to the empty id before
                                // anims is set.
                                if (ClientNpcState.data.getString("Model").equals("minecraft:player"))
                                    sendModel("");
                                lookEdit(l -> l.anims = v);
                            }
                            // The immediate rebuild shows the local choice. rebuildOnData asks for
                            // a second rebuild once fresh data arrives, since option 2 and leaving
                            // the player model change Model through sendModel.
                            rebuildOnData = true; rebuildWidgets();
                        }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.anims.npc_hint")));

        int y = 38;
        if (other) {
            Component line = Component.translatable("gui.forbiddennpc.anims.other_model", modelName(model));
            // For a model that is neither empty nor the player, only this warning line is shown in
            // place of the live animation state.
            label(() -> line, cx, y, 0xFFFFB84D, cw);
            y += font.wordWrapHeight(line, cw) + 6;
        } else {
            label(() -> {
                        // With no reported source the state reads "own". "packs" is tinted green
                        // and every other state blue.
                        String now = AnimCompat.nowFor(bnpc).orElse("own");
                        return Component.translatable("gui.forbiddennpc.anims.now." + now)
                                .withColor(now.equals("packs") ? 0x7CE0A8 : 0xAECBFF);
                    },
                    cx, y, Panel.TEXT, cw);
            y += 12;
            Component fb = Component.translatable("gui.forbiddennpc.anims.fallback");
            label(() -> fb, cx, y, Panel.MUTED, cw);
            y += font.wordWrapHeight(fb, cw) + 8;
        }

        section("gui.forbiddennpc.anims.sec_me", y);
        y += 14;
        // These settings go through AnimCompat rather than ClientNpcState.send, so they are not
        // part of the NPC's data.
        add(FlatCycle.<Integer>builder(i -> Component.translatable("gui.forbiddennpc.anims.auto." + i))
                .withValues(0, 1, 2).withInitialValue(AnimCompat.mode())
                .create(cx, y(y), cw, 20, Component.translatable("gui.forbiddennpc.anims.auto"),
                        (cy, i) -> { AnimCompat.setMode(i); rebuildWidgets(); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.anims.auto_hint")));
        y += 24;
        add(FlatCycle.onOffBuilder(AnimCompat.withLayers())
                .create(cx, y(y), half(), 20, Component.translatable("gui.forbiddennpc.anims.layers"),
                        (cy, on) -> AnimCompat.setWithLayers(on)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.anims.layers_hint")));
        add(FlatCycle.onOffBuilder(AnimCompat.hideHands())
                .create(x2(), y(y), half(), 20, Component.translatable("gui.forbiddennpc.anims.hands"),
                        (cy, on) -> AnimCompat.setHideHands(on)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.anims.hands_hint")));
        y += 24;
        Component me = Component.translatable("gui.forbiddennpc.anims.me_hint");
        label(() -> me, cx, y, Panel.MUTED, cw);
        y += font.wordWrapHeight(me, cw) + 8;

        // Detected animation mods and their state.
        section("gui.forbiddennpc.anims.sec_found", y);
        // The refresh button sits 3 px above the section header's y, in its row, right-aligned.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.refresh"),
                b -> { AnimCompat.refresh(); rebuildWidgets(); })
                .bounds(cx + cw - 70, y(y - 3), 70, 14).style(FlatButton.Style.GHOST).build());
        y += 16;
        for (AnimCompat.Entry e : AnimCompat.entries()) {
            String key = e.state().name().toLowerCase(java.util.Locale.ROOT);
            // ON is green, NEEDS and PACK_OFF amber, and every other state grey. MISSING also dims
            // the mod name.
            int tint = switch (e.state()) {
                case ON -> 0x7CE0A8; case NEEDS, PACK_OFF -> 0xFFB84D; default -> 0x6C7384;
            };
            int nameColor = e.state() == AnimCompat.State.MISSING ? 0x8A92A3 : 0xEEF1F6;
            Component line = Component.literal(e.state() == AnimCompat.State.ON ? "✔ "
                    : e.state() == AnimCompat.State.MISSING ? "– " : "⚠ ").withColor(tint)
                    .append(Component.translatable("gui.forbiddennpc.anims.mod." + e.key()).withColor(nameColor))
                    .append(Component.literal("   ")
                            .append(Component.translatable("gui.forbiddennpc.anims.state." + key, e.detail()))
                            .withColor(tint));
            // The status line takes a fixed 11 px and the wrapped info text below it is indented
            // by 10.
            label(() -> line, cx, y, Panel.TEXT, cw); y += 11;
            Component info = Component.translatable("gui.forbiddennpc.anims.info." + e.key());
            label(() -> info, cx + 10, y,
                    e.state() == AnimCompat.State.MISSING ? Panel.DISABLED : Panel.MUTED, cw - 10);
            y += font.wordWrapHeight(info, cw - 10) + 6;
        }
    }

    // ------------------------------------------------------------ Path

    private void initPath() {
        NpcPath ps = ClientNpcState.path();
        int h = half();
        section("gui.forbiddennpc.sec.path", 0);
        tabClipboard("path");
        add(FlatCycle.builder((NpcPath.Mode m) -> Component.translatable("gui.forbiddennpc.mode." + m.id()))
                .withValues(NpcPath.Mode.values()).withInitialValue(ps.mode())
                .create(cx, y(14), h, 20, Component.translatable("gui.forbiddennpc.mode"), (c, m) -> {
                    CompoundTag t = new CompoundTag();
                    t.putString("Mode", m.name());
                    ClientNpcState.send(t);
                }));
        walking = add(FlatButton.of(walkingLabel(), b -> {
            // The local flag is flipped before sending, so a quick second click toggles from the
            // new value without waiting for the server.
            boolean on = !ClientNpcState.data.getBoolean("Walking");
            ClientNpcState.data.putBoolean("Walking", on);
            edit("Walking", on);
            b.setMessage(walkingLabel());
        }).bounds(x2(), y(14), h, 20).build());
        add(new ValueSlider(cx, y(38), cw, 0.5, 10.0, 0.5, ClientNpcState.speed(),
                v -> Component.translatable("gui.forbiddennpc.speed", String.format(Locale.ROOT, "%.1f", v)),
                v -> {
                    CompoundTag t = new CompoundTag();
                    t.putFloat("Speed", (float) v);
                    // Speed is also written into the local data, so a rebuilt screen starts from
                    // the new value. Smooth below is only sent.
                    ClientNpcState.data.putFloat("Speed", (float) v);
                    ClientNpcState.send(t);
                }));
        // The label shows the fraction as a percentage, so 0.35 reads 35.
        add(new ValueSlider(cx, y(62), cw, 0.0, 1.0, 0.05, ps.smooth(),
                v -> Component.translatable("gui.forbiddennpc.smooth", Math.round(v * 100.0)),
                v -> {
                    CompoundTag t = new CompoundTag();
                    t.putFloat("Smooth", (float) v);
                    ClientNpcState.send(t);
                }));

        section("gui.forbiddennpc.sec.edit", 90);
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.edit_path"), b -> {
            // Text fields are saved before the screen closes, because closing would otherwise drop
            // unsent edits.
            saveText();
            ClientNpcState.setMode(ClientNpcState.Mode.PATH);
            minecraft.setScreen(null);
        }).bounds(cx, y(104), h, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.edit_path_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.record_path"), b -> {
            saveText();
            ClientNpcState.setMode(ClientNpcState.Mode.RECORD);
            minecraft.setScreen(null);
        }).bounds(x2(), y(104), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.record_path_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.restart"), b -> edit("Restart", true))
                .bounds(cx, y(128), h, 20).build());
        // Two-step clear: the first click only asks for confirmation.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.clear_path"), b -> {
            if (!confirmClear) {
                confirmClear = true;
                b.setMessage(Component.translatable("gui.forbiddennpc.remove_confirm"));
                return;
            }
            // The flag is reset so every later clear again needs two clicks.
            confirmClear = false;
            // The undo step is pushed before the clearing edit, so it holds the path as it was.
            ClientNpcState.pushUndo();
            edit("ClearPath", true);
            b.setMessage(Component.translatable("gui.forbiddennpc.clear_path"));
        }).bounds(x2(), y(128), h, 20).style(FlatButton.Style.DANGER).build());
        add(FlatCycle.onOffBuilder(ClientNpcState.ghost)
                .create(cx, y(152), cw, 20, Component.translatable("gui.forbiddennpc.ghost"),
                        (c, v) -> ClientNpcState.ghost = v));
        label(() -> Component.translatable("gui.forbiddennpc.points",
                ClientNpcState.path().size()), cx, 180, Panel.TEXT, 0);
        label(() -> Component.translatable("gui.forbiddennpc.path.hint"), cx, 194, Panel.MUTED, cw);

        section("gui.forbiddennpc.sec.path_tools", 230);
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.path.reverse"), b -> edit("ReversePath", true))
                .bounds(cx, y(244), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.path.reverse_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.path.ground"), b -> edit("GroundPath", true))
                .bounds(x2(), y(244), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.path.ground_hint"))).build());
        // The slider is only read by Apply, which sends the wait (in ticks) for every waypoint.
        ValueSlider waits = add(new ValueSlider(cx, y(268), cw - 70, 0, 30, 0.5, 0,
                v -> Component.translatable("gui.forbiddennpc.path.all_waits", String.format(Locale.ROOT, "%.1f", v)),
                v -> { }));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.path.apply"), b -> {
            CompoundTag t = new CompoundTag();
            // The slider is in seconds and the server gets ticks at 20 per second, so 2.5 becomes
            // 50. Math.round keeps 0.05 becomes 1 instead of truncating to 0.
            t.putInt("AllWaits", (int) Math.round(waits.get() * 20.0));
            // The undo step is pushed before the waits are overwritten on every waypoint.
            ClientNpcState.pushUndo();
            ClientNpcState.send(t);
        }).bounds(cx + cw - 66, y(268), 66, 20).style(FlatButton.Style.PRIMARY).build());

        section("gui.forbiddennpc.sec.clip", 300);
        // This is read once when the widgets are built. The active flags below depend on it and
        // stay as they are until the screen is rebuilt.
        int clipFrames = ClientNpcState.data.getInt("ClipFrames");

        add(FlatButton.of(Component.translatable("gui.forbiddennpc.clip.record"), b -> {
            saveText();
            ClientNpcState.setMode(ClientNpcState.Mode.RECORD);
            // Recording starts only after switching to RECORD mode, and the screen is closed so
            // the player can move.
            PathRecorder.start("path", true);
            minecraft.setScreen(null);
        }).bounds(cx, y(314), h, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.clip.record_hint"))).build());
        // Play, loop and clear only make sense when a clip exists.
        add(FlatCycle.onOffBuilder(ClientNpcState.data.getBoolean("ClipPlay"))
                        .create(x2(), y(314), h, 20, Component.translatable("gui.forbiddennpc.clip.play"),
                                (c, b) -> edit("ClipPlay", b)))
                .active = clipFrames > 0;
        // A missing ClipLoop key counts as on. getBoolean alone would report false.
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("ClipLoop")
                        || ClientNpcState.data.getBoolean("ClipLoop"))
                .create(cx, y(338), h, 20, Component.translatable("gui.forbiddennpc.clip.loop"),
                        (c, b) -> edit("ClipLoop", b))).active = clipFrames > 0;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.clip.clear"), b -> {
            edit("ClearClip", true);
            // Clearing changes ClipFrames, and the play, loop and clear buttons were enabled from
            // the old count. Rebuilding after the next data update recomputes them.
            rebuildOnData = true;
        }).bounds(x2(), y(338), h, 20).style(FlatButton.Style.DANGER).build()).active = clipFrames > 0;

        label(() -> {
            // This is read again on every render, unlike clipFrames above, so the text follows the
            // data as it changes.
            int f = ClientNpcState.data.getInt("ClipFrames");
            // The frame count is divided by 10 and shown with one decimal, so 35 frames display as
            // "3.5".
            return f > 0 ? Component.translatable("gui.forbiddennpc.clip.info",
                    String.format(Locale.ROOT, "%.1f", f / 10f))
                    : Component.translatable("gui.forbiddennpc.clip.none");
        }, cx, 364, Panel.MUTED, cw);
    }

    // ------------------------------------------------------------ Behavior

    private void initBehavior() {
        CompoundTag b = behavior();
        int h = half();
        int x2 = x2();
        section("gui.forbiddennpc.sec.look", 0);
        tabClipboard("behavior");
        add(enumCycle(cx, y(14), cw, NpcBehavior.Look.values(), b.getString("Look"),
                NpcBehavior.Look.PLAYERS, "gui.forbiddennpc.look_mode",
                v -> behaviorEdit(t -> t.putString("Look", v.name()))));
        // Each slider falls back to its own default when the key is missing, because getInt would
        // give 0, which lies outside every slider's range.
        add(new ValueSlider(cx, y(38), h, 1, 32, 1, b.contains("Notice") ? b.getInt("Notice") : 8,
                v -> Component.translatable("gui.forbiddennpc.notice", (int) v),
                v -> behaviorEdit(t -> t.putInt("Notice", (int) v))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.notice_hint")));
        add(new ValueSlider(x2, y(38), h, 2, 32, 1, b.contains("WanderRadius") ? b.getInt("WanderRadius") : 6,
                v -> Component.translatable("gui.forbiddennpc.wander_radius", (int) v),
                v -> behaviorEdit(t -> t.putInt("WanderRadius", (int) v))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.wander_hint")));
        section("gui.forbiddennpc.sec.move", 66);
        add(enumCycle(cx, y(80), h, NpcBehavior.Idle.values(), b.getString("Idle"), NpcBehavior.Idle.STAND,
                "gui.forbiddennpc.idle", v -> behaviorEdit(t -> t.putString("Idle", v.name()))));
        add(enumCycle(x2, y(80), h, NpcBehavior.Walking.values(), b.getString("WhenWalking"), NpcBehavior.Walking.STOP,
                "gui.forbiddennpc.when_walking", v -> behaviorEdit(t -> t.putString("WhenWalking", v.name()))));
        // The busy text lives in busyValue rather than only in the widget, so it survives
        // rebuildWidgets.
        EditBox busy = add(new FlatEdit(font, cx, y(104), cw, 20, Component.translatable("gui.forbiddennpc.busy_text")));
        busy.setMaxLength(128);
        // The value is set before the responder is attached, so filling the box does not feed back
        // into busyValue.
        busy.setValue(busyValue);
        busy.setResponder(v -> busyValue = v);
        busy.setHint(Component.translatable("gui.forbiddennpc.busy_text").withStyle(ChatFormatting.DARK_GRAY));
        busy.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.busy_text")));
        section("gui.forbiddennpc.sec.greet", 132);
        add(FlatCycle.onOffBuilder(b.getBoolean("Greet"))
                .create(cx, y(146), h, 20, Component.translatable("gui.forbiddennpc.greet"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("Greet", bv))));
        add(new ValueSlider(x2, y(146), h, 1, 16, 1, b.contains("GreetRange") ? b.getInt("GreetRange") : 4,
                v -> Component.translatable("gui.forbiddennpc.greet_range", (int) v),
                v -> behaviorEdit(t -> t.putInt("GreetRange", (int) v))));
        // getInt returns 0 for a missing key, which selects OFF. Clamping to 0..2 keeps any stored
        // number a valid index, so 7 becomes 2 and -1 becomes 0.
        add(enumCycle(cx, y(170), h, CALL_MODES,
                CALL_MODES[Math.max(0, Math.min(2, b.getInt("CallOut")))].name(), CallMode.OFF,
                "gui.forbiddennpc.call_out",
                v -> behaviorEdit(t -> t.putInt("CallOut", v.ordinal()))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.call_out_hint")));
        add(new ValueSlider(x2, y(170), h, 3, 32, 1, b.contains("CallRange") ? b.getInt("CallRange") : 8,
                v -> Component.translatable("gui.forbiddennpc.call_range", (int) v),
                v -> behaviorEdit(t -> t.putInt("CallRange", (int) v))));
        section("gui.forbiddennpc.sec.combat", 198);
        add(FlatCycle.onOffBuilder(b.getBoolean("AttackMonsters"))
                .create(cx, y(212), h, 20, Component.translatable("gui.forbiddennpc.attack_monsters"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("AttackMonsters", bv))));
        add(FlatCycle.onOffBuilder(b.getBoolean("AttackPlayers"))
                .create(x2, y(212), h, 20, Component.translatable("gui.forbiddennpc.attack_players"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("AttackPlayers", bv))));
        add(FlatCycle.onOffBuilder(b.getBoolean("Retaliate"))
                .create(cx, y(236), h, 20, Component.translatable("gui.forbiddennpc.retaliate"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("Retaliate", bv))));
        // Invulnerable defaults to on when the key is absent.
        add(FlatCycle.onOffBuilder(!b.contains("Invulnerable") || b.getBoolean("Invulnerable"))
                .create(x2, y(236), h, 20, Component.translatable("gui.forbiddennpc.invulnerable"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("Invulnerable", bv))));
        add(new ValueSlider(cx, y(260), h, 1, 200, 1, b.contains("Health") ? b.getFloat("Health") : 20,
                v -> Component.translatable("gui.forbiddennpc.health", (int) v),
                v -> behaviorEdit(t -> t.putFloat("Health", (float) v))));
        add(new ValueSlider(x2, y(260), h, 0, 40, 0.5, b.contains("Damage") ? b.getFloat("Damage") : 3,
                v -> Component.translatable("gui.forbiddennpc.damage", String.format(Locale.ROOT, "%.1f", v)),
                v -> behaviorEdit(t -> t.putFloat("Damage", (float) v))));
        // Respawn also defaults to on when the key is absent.
        add(FlatCycle.onOffBuilder(!b.contains("Respawn") || b.getBoolean("Respawn"))
                .create(cx, y(284), h, 20, Component.translatable("gui.forbiddennpc.respawn"),
                        (c, bv) -> behaviorEdit(t -> t.putBoolean("Respawn", bv))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.respawn_hint")));
        add(enumCycle(x2, y(284), h, NpcBehavior.Click.values(), b.getString("Click"), NpcBehavior.Click.AUTO,
                "gui.forbiddennpc.click", v -> behaviorEdit(t -> t.putString("Click", v.name()))))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.click_hint")));

    }

    // --------------------------------------------------------------- Schedule

    private void initLife() {
        NpcSchedule s = schedule();
        int h = half();
        section("gui.forbiddennpc.sec.life", 0);
        // The schedule clipboard is static, so a plan copied here can be pasted into another NPC.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.copy.copy_short"), b -> clipSched = s.save())
                .bounds(cx + cw - 94, y(-2), 46, 12).style(FlatButton.Style.GHOST).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.copy.paste_short"), b -> {
            s.load(clipSched);
            planSel = -1;
            sendSchedule();
            rebuildWidgets();
        }).bounds(cx + cw - 46, y(-2), 46, 12).style(FlatButton.Style.GHOST).build()).active = clipSched != null;
        // Click picks an entry, dragging moves it, a double click adds one at that time.
        add(new DayBar(cx, y(16), cw, 34, s, planSel, i -> { planSel = i; rebuildWidgets(); }, this::sendSchedule, m -> {
            if (s.entries.size() >= NpcSchedule.MAX) return;
            s.entries.add(entry(m / 60, m % 60, NpcSchedule.Kind.STAND, ""));
            planSel = s.entries.size() - 1;
            sendSchedule();
            rebuildWidgets();
        }));
        label("gui.forbiddennpc.life.hint", 54);
        String[] presets = {"day", "craftsman", "guard"};
        int pw = (cw - 4) / 3;
        for (int i = 0; i < presets.length; i++) {
            String name = presets[i];
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.life.preset." + name), b -> preset(name))
                    .bounds(cx + i * (pw + 2), y(66), pw, 20).build());
        }
        // Idle chatter lives in Behavior; saveText sends the draft.
        if (chatterDraft == null) chatterDraft = behavior().getString("Chatter");
        EditBox chat = add(new FlatEdit(font, cx, y(90), cw, 20, Component.translatable("gui.forbiddennpc.life.chatter")));
        chat.setMaxLength(256);
        chat.setValue(chatterDraft);
        chat.setResponder(v -> chatterDraft = v);
        chat.setHint(Component.translatable("gui.forbiddennpc.life.chatter").withStyle(ChatFormatting.DARK_GRAY));
        // planSel is static and may point past this NPC's entries.
        if (planSel < 0 || planSel >= s.entries.size()) return;
        NpcSchedule.Entry e = s.entries.get(planSel);
        int sel = planSel;
        section("gui.forbiddennpc.sec.life_entry", 118);
        label(() -> timeText(e.time()), cx + cw - 30, 118, Panel.MUTED, 0);
        add(enumCycle(cx, y(132), h, NpcSchedule.Kind.values(), e.kind.name(), NpcSchedule.Kind.STAND,
                "gui.forbiddennpc.life.kind", v -> { e.kind = v; sendSchedule(); }));
        add(Widgets.animPicker(x2(), y(132), h, e.anim, Component.translatable("gui.forbiddennpc.life.anim"),
                a -> { e.anim = a; sendSchedule(); }));
        // The line is typed key by key, so it is only marked here and sent by saveText.
        EditBox say = add(new FlatEdit(font, cx, y(156), cw, 20, Component.translatable("gui.forbiddennpc.life.say")));
        say.setMaxLength(160);
        say.setValue(e.say);
        say.setResponder(v -> { e.say = v; planDirty = true; });
        say.setHint(Component.translatable("gui.forbiddennpc.life.say").withStyle(ChatFormatting.DARK_GRAY));
        // Place and route are picked in the world; the screen reopens on this tab afterwards.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.errand.pick"), b -> {
            saveText();
            ErrandEdit.start("sched:" + sel, tab);
        }).bounds(cx, y(180), h, 20).style(FlatButton.Style.PRIMARY).item(Wand.icon()).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.life.test"), b -> {
            saveText();
            CompoundTag t = new CompoundTag();
            t.putInt("SchedTest", sel);
            ClientNpcState.send(t);
        }).bounds(x2(), y(180), (h - 2) / 2, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.life.test_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.remove"), b -> {
            s.entries.remove(sel);
            planSel = -1;
            sendSchedule();
            rebuildWidgets();
        }).bounds(x2() + (h + 2) / 2, y(180), h / 2, 20).style(FlatButton.Style.DANGER).build());
    }

    private NpcSchedule schedule() {
        // The draft is loaded from the client data once and then kept across widget rebuilds.
        // Edits to it reach the server only through sendSchedule.
        if (scheduleDraft == null) {
            scheduleDraft = new NpcSchedule();
            scheduleDraft.load(ClientNpcState.data.getCompound("Schedule"));
        }
        return scheduleDraft;
    }

    private void sendSchedule() {
        CompoundTag t = new CompoundTag();
        t.put("Schedule", schedule().save());
        // The local data gets the same schedule, so the next load and rebuild see what was sent.
        ClientNpcState.data.put("Schedule", schedule().save());
        ClientNpcState.send(t);
    }

    private static NpcSchedule.Entry entry(int hour, int minute, NpcSchedule.Kind kind, String anim) {
        NpcSchedule.Entry e = new NpcSchedule.Entry();
        e.hour = hour;
        e.minute = minute;
        e.kind = kind;
        e.anim = anim;
        return e;
    }

    private void preset(String name) {
        NpcSchedule s = schedule();
        // A preset replaces the whole schedule rather than merging into it.
        s.entries.clear();
        switch (name) {
            // A default branch placed first is legal in a switch. Any name other than "craftsman"
            // or "guard" gets this plan.
            default -> {
                // Entries are added in time-of-day order.
                s.entries.add(entry(7, 0, NpcSchedule.Kind.WANDER, ""));
                s.entries.add(entry(12, 0, NpcSchedule.Kind.SIT, "eat"));
                s.entries.add(entry(14, 0, NpcSchedule.Kind.WANDER, ""));
                s.entries.add(entry(19, 0, NpcSchedule.Kind.STAND, ""));
                s.entries.add(entry(22, 0, NpcSchedule.Kind.SLEEP, ""));
            }
            case "craftsman" -> {
                s.entries.add(entry(6, 0, NpcSchedule.Kind.WANDER, ""));
                s.entries.add(entry(7, 0, NpcSchedule.Kind.WORK, "hammer"));
                s.entries.add(entry(12, 0, NpcSchedule.Kind.SIT, "eat"));
                s.entries.add(entry(13, 0, NpcSchedule.Kind.WORK, "hammer"));
                s.entries.add(entry(18, 0, NpcSchedule.Kind.WANDER, ""));
                s.entries.add(entry(21, 30, NpcSchedule.Kind.SLEEP, ""));
            }
            case "guard" -> {
                s.entries.add(entry(6, 0, NpcSchedule.Kind.PATH, ""));
                s.entries.add(entry(12, 0, NpcSchedule.Kind.SIT, "eat"));
                s.entries.add(entry(13, 0, NpcSchedule.Kind.PATH, ""));
                s.entries.add(entry(20, 0, NpcSchedule.Kind.STAND, "guard"));
            }
        }
        // The old row index may not exist in the new list, so the selection is cleared. planSel is
        // static and therefore shared by every open instance.
        planSel = -1;
        sendSchedule();
        // Rebuilding is what makes the schedule rows show the preset's entries.
        rebuildWidgets();
    }

    /** Formats minutes of the day as HH:MM. */
    private static Component timeText(int minutes) {
        // An input of 570 gives "09:30". Nothing wraps here, so 1500 would show as "25:00".
        return Component.literal(String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60));
    }

    // ---- DIALOG ----

    private void initDialog() {
        NpcDialog dd = dialog();
        int cc = half();
        section("gui.forbiddennpc.sec.dialog", 0);
        tabClipboard("dialog");

        // Activation and visual style
        add(FlatCycle.onOffBuilder(dd.enabled)
                .create(cx, y(14), cc, 20,
                        Component.translatable("gui.forbiddennpc.dialog.enabled"),
                        (b, v) -> dialogEdit(d -> d.enabled = v)));
        add(enumCycle(x2(), y(14), cc, NpcDialog.Style.values(), dd.style.name(),
                NpcDialog.Style.WINDOW, "gui.forbiddennpc.dialog.style", v -> dialogEdit(d -> d.style = v)));

        // Dialog tree editor and test run
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.dialog.edit"), b -> {
                    saveText();
                    minecraft.setScreen(new DialogTreeScreen(this, dialog()));
                })
                .bounds(cx, y(38), cc, 22).style(FlatButton.Style.PRIMARY).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.dialog.test"), b -> {
                    saveText();
                    edit("TestDialog", true);
                })
                .bounds(x2(), y(38), cc, 22).build());

        // Theme and answer style
        add(themeCycle(cx, y(66), cc));
        add(enumCycle(x2(), y(66), cc, NpcDialog.AnswerStyle.values(), dd.answerStyle.name(),
                NpcDialog.AnswerStyle.BUTTONS, "gui.forbiddennpc.dialog.answer_style",
                v -> dialogEdit(d -> {
                    d.answerStyle = v;
                    // The buttons flag is kept in step with the style. It is true only for
                    // BUTTONS.
                    d.buttons = (v == NpcDialog.AnswerStyle.BUTTONS);
                }))).setTooltip(Tooltip.create(
                Component.translatable("gui.forbiddennpc.dialog.buttons_hint")));

        // Answer placement; rebuilt so the custom X/Y sliders follow the choice
        add(enumCycle(cx, y(90), cc, NpcDialog.AnswerPos.values(), dd.answerPos.name(),
                NpcDialog.AnswerPos.BELOW, "gui.forbiddennpc.dialog.answer_pos",
                v -> {
                    dialogEdit(d -> d.answerPos = v);
                    // Rebuilding is what re-evaluates freePos, so the X/Y sliders become active
                    // only after CUSTOM is picked.
                    rebuildWidgets();
                })).setTooltip(Tooltip.create(
                Component.translatable("gui.forbiddennpc.dialog.answer_pos_hint")));

        // Camera during the dialog
        add(enumCycle(x2(), y(90), cc, NpcDialog.Camera.values(), dd.camera.name(),
                NpcDialog.Camera.NONE, "gui.forbiddennpc.dialog.camera",
                v -> dialogEdit(d -> d.camera = v)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.camera_hint")));

        // Voice sound, previewed on change
        add(enumCycle(cx, y(114), cc, NpcDialog.Voice.values(), dd.voice.name(),
                NpcDialog.Voice.BLIP, "gui.forbiddennpc.dialog.voice_sound",
                v -> {
                    dialogEdit(d -> d.voice = v);
                    // The preview plays the newly picked sound at the pitch already stored.
                    Voice.play(v, dialog().pitch);
                })).setTooltip(Tooltip.create(
                Component.translatable("gui.forbiddennpc.dialog.voice_sound_hint")));

        // Voice pitch, previewed on change
        add(new ValueSlider(x2(), y(114), cc, 0.5, 2.0, 0.05, dd.pitch,
                v -> Component.translatable("gui.forbiddennpc.dialog.pitch",
                        String.format(java.util.Locale.ROOT, "%.2f", v)),
                v -> {
                    dialogEdit(d -> d.pitch = (float) v);
                    // The preview uses the slider value directly, together with the stored voice.
                    Voice.play(dialog().voice, (float) v);
                }));

        // Tree node count
        label(() -> Component.translatable("gui.forbiddennpc.dialog.count", dialog().nodes.size()), cx, 140, Panel.MUTED, 0);

        // Visual designer of the dialog window
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.dialog.design"), b -> {
                    saveText();
                    minecraft.setScreen(new ShopDesignerScreen(this, ShopDesignerScreen.Mode.DIALOG));
                })
                .bounds(cx, y(156), cw, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.design_hint"))).build());

        // Automatic buttons toggle
        add(FlatCycle.onOffBuilder(dd.autoButtons)
                .create(cx, y(180), cw, 20,
                        Component.translatable("gui.forbiddennpc.dialog.auto_buttons"),
                        (b, v) -> dialogEdit(d -> d.autoButtons = v)))
                .setTooltip(Tooltip.create(
                        Component.translatable("gui.forbiddennpc.dialog.auto_buttons_hint")));

        // Advanced fields are hidden behind a "More options" toggle
        int y = convoSection(208);
        // The key is read when the widgets are built. The click flips the flag and rebuilds, so
        // the new button shows the other label.
        final String moreKey = moreDialog
                ? "gui.forbiddennpc.less_options" : "gui.forbiddennpc.more_options";
        add(FlatButton.of(Component.translatable(moreKey), b -> {
                    moreDialog = !moreDialog;
                    rebuildWidgets();
                })
                .bounds(cx, y(y), cw, 20).style(FlatButton.Style.GHOST)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.more_options_hint"))).build());
        // When collapsed, nothing below is created, so none of the advanced widgets or the
        // cinematic rows exist.
        if (!moreDialog) {
            return;
        }

        // ================== ADVANCED OPTIONS ==================
        y += 30;
        section("gui.forbiddennpc.sec.dialog_more", y);
        final int dcol = y;

        // Color, speed, layout and numbering
        int ci = 0;
        // Falls back to the first palette entry when the stored color is not in COLORS. If a color
        // appears twice, the last match wins.
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == dd.color) {
                ci = i;
            }
        }
        final List<Integer> palette = new java.util.ArrayList<>();
        for (int col : COLORS) {
            palette.add(col);
        }
        add(FlatCycle.builder((Integer col) -> Component.literal("\u25A0\u25A0\u25A0").withColor(col))
                .withValues(palette).withInitialValue(palette.get(ci))
                .create(cx, y(dcol + 14), cc, 20, Component.translatable("gui.forbiddennpc.dialog.color"),
                        (cb, v) -> dialogEdit(d -> d.color = v)));
        add(new ValueSlider(x2(), y(dcol + 14), cc, 0.5, 6.0, 0.5, dd.speed,
                v -> Component.translatable("gui.forbiddennpc.dialog.speed", String.format(java.util.Locale.ROOT, "%.1f", v)),
                v -> dialogEdit(d -> d.speed = (float) v)));
        add(enumCycle(cx, y(dcol + 38), cc, NpcDialog.Layout.values(), dd.layout.name(),
                NpcDialog.Layout.LIST, "gui.forbiddennpc.dialog.layout", v -> dialogEdit(d -> d.layout = v)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.layout_hint")));
        add(FlatCycle.onOffBuilder(dd.numbers)
                .create(x2(), y(dcol + 38), cc, 20, Component.translatable("gui.forbiddennpc.dialog.numbers"),
                        (b, v) -> dialogEdit(d -> d.numbers = v)));

        // Camera zoom (shown as a percentage) and dialog range
        add(new ValueSlider(cx, y(dcol + 62), cc, 0.3, 1.0, 0.05, dd.zoom,
                v -> Component.translatable("gui.forbiddennpc.dialog.zoom", Math.round((1.0 - v) * 100)),
                v -> dialogEdit(d -> d.zoom = (float) v)));
        add(new ValueSlider(x2(), y(dcol + 62), cc, 3.0, 32.0, 1.0, dd.range,
                v -> Component.translatable("gui.forbiddennpc.dialog.range", (int) v),
                v -> dialogEdit(d -> d.range = (int) v)))
        .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.range_hint")));

        // Window alignment, theme folder and custom answer position sliders
        add(enumCycle(cx, y(dcol + 86), cc, NpcDialog.Align.values(), dd.align.name(),
                NpcDialog.Align.AUTO, "gui.forbiddennpc.dialog.align", v -> dialogEdit(d -> d.align = v)));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.theme.folder"), b -> {
                            Themes.reload();
                            Util.getPlatform().openPath(Themes.folder());
                        })
                        .bounds(x2(), y(dcol + 86), cc, 20)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.theme.folder_hint"))).build());
        // The X/Y sliders are always created but stay inactive unless the position is CUSTOM.
        boolean freePos = dd.answerPos == NpcDialog.AnswerPos.CUSTOM;
        add(new ValueSlider(cx, y(dcol + 110), cc, 0, 100, 1, dd.answerX,
                v -> Component.translatable("gui.forbiddennpc.dialog.answer_x", (int) v),
                v -> dialogEdit(d -> d.answerX = (int) v))).active = freePos;
        add(new ValueSlider(x2(), y(dcol + 110), cc, 0, 100, 1, dd.answerY,
                v -> Component.translatable("gui.forbiddennpc.dialog.answer_y", (int) v),
                v -> dialogEdit(d -> d.answerY = (int) v))).active = freePos;

        // Return node: "" or any existing node id
        java.util.List<String> retOpts = new java.util.ArrayList<>();
        // The empty string comes first and means no return node.
        retOpts.add("");
        for (NpcDialog.Node rn : dd.nodes) {
            retOpts.add(rn.id);
        }
        // A stored id that no longer matches any node is shown as the empty choice.
        String retSel = retOpts.contains(dd.returnNode) ? dd.returnNode : "";
        add(FlatCycle.builder((String nid) -> nodeLabel(dd, nid)).withValues(retOpts)
                .withInitialValue(retSel)
                .create(cx, y(dcol + 134), cw, 20, Component.translatable("gui.forbiddennpc.dialog.return"),
                        (cb, v) -> dialogEdit(d -> d.returnNode = v)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.return_hint")));

        // Lock condition and rules edit the draft; saved with the save button
        y = dcol + 164;
        // These fields read and write draft(), not dialog(). Each change sets dialogDirty.
        final NpcDialog tdd = draft();
        section("gui.forbiddennpc.sec.dialog_lock", y);
        label("gui.forbiddennpc.dialog.requires", y + 14);
        final boolean ftbC = NpcCondition.FTB;
        // Narrowed by 24 when FTB is present, so the quest button drawn at cx + cw - 20 fits
        // beside the field.
        EditBox ldReq = add(new FlatEdit(font, cx, y(y + 24), ftbC ? cw - 24 : cw, 20,
                Component.translatable("gui.forbiddennpc.dialog.requires")));
        // A picked quest id is appended to the existing requirement instead of replacing it.
        questButton(cx + cw - 20, y + 24, id -> { draft().requires = append(draft().requires, id); dialogDirty = true; });
        ldReq.setMaxLength(256);
        ldReq.setValue(tdd.requires);
        ldReq.setHint(Component.literal("quest:1A2B3C4D5E6F7081").withStyle(ChatFormatting.DARK_GRAY));
        ldReq.setTooltip(Tooltip.create(Component.translatable(COND_HINT)));
        // Requirements are stored trimmed. The locked text below is stored as typed.
        ldReq.setResponder(v -> { draft().requires = v.trim(); dialogDirty = true; });
        label("gui.forbiddennpc.dialog.locked_text", y + 48);
        EditBox ldLock = add(new FlatEdit(font, cx, y(y + 58), cw, 20,
                Component.translatable("gui.forbiddennpc.dialog.locked_text")));
        ldLock.setMaxLength(256);
        ldLock.setValue(tdd.lockedText);
        ldLock.setHint(Component.translatable("gui.forbiddennpc.dialog.locked_hint").withStyle(ChatFormatting.DARK_GRAY));
        ldLock.setResponder(v -> { draft().lockedText = v; dialogDirty = true; });

        // The lock block ends with a 20-high field at offset 58. Adding 86 leaves an 8-pixel gap
        // before the rules section.
        y += 86;
        section("gui.forbiddennpc.sec.dialog_rules", y);
        int ry = y + 14;
        for (int i = 0; i < tdd.rules.size(); i++) {
            NpcDialog.Rule r = tdd.rules.get(i);
            // The index is captured per row for the delete button. Every delete rebuilds the
            // widgets, so rows are renumbered and an old index is not used again.
            final int idx = i;
            // Narrowed by 22 under FTB to leave room for the quest button at cx + cc - 20.
            EditBox ldc = add(new FlatEdit(font, cx, y(ry), ftbC ? cc - 22 : cc, 20,
                    Component.translatable("gui.forbiddennpc.dialog.rule_cond")));
            questButton(cx + cc - 20, ry, id -> { r.condition = append(r.condition, id); dialogDirty = true; });
            ldc.setMaxLength(256);
            ldc.setValue(r.condition);
            ldc.setHint(Component.literal("quest:...").withStyle(ChatFormatting.DARK_GRAY));
            ldc.setTooltip(Tooltip.create(Component.translatable(COND_HINT)));
            ldc.setResponder(v -> { r.condition = v.trim(); dialogDirty = true; });
            java.util.List<String> nodeOpts = new java.util.ArrayList<>();
            for (NpcDialog.Node n : dd.nodes) {
                nodeOpts.add(n.id);
            }
            // With no nodes, "start" is offered so the cycler always has a value.
            if (nodeOpts.isEmpty()) {
                nodeOpts.add("start");
            }
            add(FlatCycle.builder((String nid) -> Component.literal("→ ").append(nodeLabel(dd, nid)))
                    .withValues(nodeOpts)
                    .withInitialValue(nodeOpts.contains(r.node) ? r.node : nodeOpts.get(0))
                    .displayOnlyValue()
                    .create(x2(), y(ry), cc - 24, 20, Component.empty(), (cb, v) -> { r.node = v; dialogDirty = true; }));
            // Writes the shown fallback back into the rule, so the rule holds the node the cycler
            // displays even if it is never clicked.
            if (!nodeOpts.contains(r.node)) {
                r.node = nodeOpts.get(0);
            }
            add(FlatButton.of(Component.literal("✕"), b -> {
                        draft().rules.remove(idx);
                        dialogDirty = true;
                        rebuildWidgets();
                    })
                    .bounds(cx + cw - 22, y(ry), 22, 20).style(FlatButton.Style.DANGER).build());
            ry += 24;
        }
        // No more than six rules can be added here. At six, the add button is not built.
        if (tdd.rules.size() < 6) {
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.dialog.add_rule"), b -> {
                        NpcDialog.Rule nr = new NpcDialog.Rule();
                        // A new rule targets the first node, or "start" when the tree is empty.
                        nr.node = dd.nodes.isEmpty() ? "start" : dd.nodes.get(0).id;
                        draft().rules.add(nr);
                        dialogDirty = true;
                        rebuildWidgets();
                    })
                    .bounds(cx, y(ry), cc, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.dialog.rule_hint"))).build());
            ry += 24;
        }
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.save"),
                        b -> saveDialogDraft())
                .bounds(cx + cw - cc, y(ry - (tdd.rules.size() < 6 ? 24 : 0)), cc, 20).style(FlatButton.Style.PRIMARY).build());
        label(() -> Component.translatable("gui.forbiddennpc.dialog.hint"), cx, ry + 6, Panel.MUTED, cw);

        // Cinematic settings below the wrapped hint
        cineRows(ry + 14 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.dialog.hint"), cw));
    }

    /** Cinematic settings rows, stored in the behavior's "Cine" tag. */
    private void cineRows(int y) {
        final int half = half();
        // The tag is read once per build. Widgets show the values stored at that moment.
        final CompoundTag c = behavior().getCompound("Cine");
        section("gui.forbiddennpc.sec.cine", y);
        y += 14;
        add(FlatCycle.onOffBuilder(c.getBoolean("On"))
                .create(cx, y(y), cw, 20, Component.translatable("gui.forbiddennpc.cine.on"),
                        (b, v) -> behaviorEdit(t -> {
                            CompoundTag cc = new CompoundTag();
                            cc.putBoolean("On", v);
                            t.put("Cine", cc);
                        })))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cine.on_hint")));
        y += 24;
        // Full-screen cinematic editor; its result is stored as the "Cine" tag
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.cine.open"),
                        b -> minecraft.setScreen(new CineScreen(this, c, cc -> behaviorEdit(t -> t.put("Cine", cc)))))
                .bounds(cx, y(y), cw, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cine.open_hint"))).build());
        y += 24;
        add(cineCycle(cx, y(y), half, "In", NpcBehavior.CINE_INS, c.getString("In"), "glide"));
        y += 24;
        add(cineCycle(cx, y(y), half, "Talk", NpcBehavior.CINE_SHOTS, c.getString("Talk"), "none"));
        add(cineCycle(x2(), y(y), half, "Shop", NpcBehavior.CINE_SHOTS, c.getString("Shop"), "none"));
        y += 24;
        add(cineCycle(cx, y(y), half, "Out", NpcBehavior.CINE_OUTS, c.getString("Out"), "smooth"));
        // A missing Speed shows as 1.0.
        add(new ValueSlider(x2(), y(y), half, 0.3, 3.0, 0.1,
                c.contains("Speed") ? c.getFloat("Speed") : 1.0,
                v -> Component.translatable("gui.forbiddennpc.cine.speed",
                        String.format(java.util.Locale.ROOT, "%.1f", v)),
                v -> behaviorEdit(t -> {
                    CompoundTag cc = new CompoundTag();
                    cc.putFloat("Speed", (float) v);
                    t.put("Cine", cc);
                })));
        y += 24;
        // Gestures: on unless explicitly turned off
        add(FlatCycle.onOffBuilder(!c.contains("Gest") || c.getBoolean("Gest"))
                        .create(cx, y(y), half, 20, Component.translatable("gui.forbiddennpc.cine.gest"),
                                (b, v) -> behaviorEdit(t -> {
                                    CompoundTag cc = new CompoundTag();
                                    cc.putBoolean("Gest", v);
                                    t.put("Cine", cc);
                                })))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cine.gest_hint")));
        add(FlatCycle.onOffBuilder(c.getBoolean("Bars"))
                        .create(x2(), y(y), half, 20, Component.translatable("gui.forbiddennpc.cine.bars"),
                                (b, v) -> behaviorEdit(t -> {
                                    CompoundTag cc = new CompoundTag();
                                    cc.putBoolean("Bars", v);
                                    t.put("Cine", cc);
                                })));
        y += 24;
        label(() -> Component.translatable("gui.forbiddennpc.cine.hint"), cx, y, Panel.MUTED, cw);
    }

    /** Cycler for one "Cine" field; unknown stored values fall back to the default. Picking a value also turns the cinematic on. */
    private FlatCycle<String> cineCycle(int x, int y, int w, String field, String[] opts, String cur, String def) {
        String value = java.util.List.of(opts).contains(cur) ? cur : def;
        // Keys are built from the lowercased field name. For example, field "Talk" with option
        // "none" gives "gui.forbiddennpc.cine.talk.none", and the tooltip key is
        // "gui.forbiddennpc.cine.talk_hint".
        final FlatCycle<String> cy = FlatCycle.<String>builder(o -> Component.translatable(
                        "gui.forbiddennpc.cine." + field.toLowerCase(java.util.Locale.ROOT) + "." + o))
                .withValues(java.util.List.of(opts)).withInitialValue(value)
                .create(x, y, w, 20,
                        Component.translatable("gui.forbiddennpc.cine." + field.toLowerCase(java.util.Locale.ROOT)),
                        (b, v) -> {
                            behaviorEdit(t -> {
                                CompoundTag cc = new CompoundTag();
                                cc.putString(field, v);
                                cc.putBoolean("On", true);
                                t.put("Cine", cc);
                            });
                            // The pick also sets On, so the widgets are rebuilt and the On toggle,
                            // which was built from the old tag, shows the new state.
                            rebuildWidgets();
                        });
        cy.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cine." + field.toLowerCase(java.util.Locale.ROOT) + "_hint")));
        return cy;
    }

    // ---- QUESTS ----

    private List<NpcQuest> quests() {
        // Loaded once from the shared client data. List type 10 is the NBT compound tag id. Later
        // edits stay in this list until sent.
        if (questDraft == null) {
            questDraft = NpcQuest.loadAll(ClientNpcState.data.getList("Quests", 10), minecraft.level.registryAccess());
        }
        return questDraft;
    }

    /**
     * Sends the whole quest list under "Quests", not just the changed entries.
     */
    private void sendQuests() {
        CompoundTag t = new CompoundTag();
        t.put("Quests", NpcQuest.saveAll(quests(), minecraft.level.registryAccess()));
        ClientNpcState.send(t);
    }

    /** Brief readable resource ("skeleton_archer" instead of "minecraft:skeleton_archer"). */
    private static String shortId(String id) {
        // 10 is the length of "minecraft:". For example, "minecraft:zombie" becomes "zombie", and
        // ids from other namespaces keep their prefix.
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }

    private Component questLine(NpcQuest q) {
        // KILL with the target "monster" shows the translated any-monster text. TALK shows the
        // target's name. Every other case shows the short resource id.
        String target = q.type == NpcQuest.Type.KILL
                ? (q.target.equals("monster")
                ? Component.translatable("gui.forbiddennpc.quest.any_monster").getString()
                : shortId(q.target))
                : (q.type == NpcQuest.Type.TALK ? q.targetName : shortId(q.target));
        // The chain mark flags quests that have a requirement.
        String tag = q.requires.isEmpty() ? "" : "⛓ ";
        // An empty title falls back to the quest id. The mask drops the alpha byte, since
        // withColor takes an RGB value.
        return Component.literal(tag + (q.title.isEmpty() ? q.id : q.title) + "  ")
                .append(Component.translatable("gui.forbiddennpc.quest.line." + q.type.name().toLowerCase(java.util.Locale.ROOT),
                        q.count, target).withColor(Panel.MUTED & 0xFFFFFF));
    }

    // ---- MISSIONS ----

    private void initMissions() {
        int cc = half();
        int y = 0;
        section("gui.forbiddennpc.sec.missions", y);
        tabClipboard("quests");

        label(() -> Component.translatable("gui.forbiddennpc.missions.intro"), cx, 14, Panel.MUTED, cw);

        // Places the buttons just under the wrapped intro. With 9-pixel lines, a two-line intro
        // gives 18 + 18 = 36.
        y = 18 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.missions.intro"), cw);
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.missions.preview"), b -> {
                    saveText();
                    edit("OpenMissions", true);
        }).bounds(cx, y(y), cc, 20).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.missions.design"), b -> {
                    saveText();
                    minecraft.setScreen(new ShopDesignerScreen(this, ShopDesignerScreen.Mode.MISSIONS));
        }).bounds(x2(), y(y), cc, 20).style(FlatButton.Style.PRIMARY).build());
        // One 20-high button row plus a 10-pixel gap.
        y += 30;

        // Quest list below the buttons
        initQuests(y);
    }

    /**
     * Rebuilds every widget, so the quest rows are drawn again from questDraft.
     */
    public void refreshQuests() {
        rebuildWidgets();
    }

    /** Quests tab: list with controls, inline editor for the selected quest, buttons to add/paste. */
    private int initQuests(int y) {
        int half = half();
        List<NpcQuest> list = quests();
        // bookAsked is static and never reset here, so the request is sent once for as long as the
        // class stays loaded, not once per screen.
        if (!bookAsked) {
            bookAsked = true;
            CompoundTag q = new CompoundTag();
            q.putString("Action", "QuestBook"); // request the quest book from the server
            PacketDistributor.sendToServer(new ToolPayload(q));
        }
        section("gui.forbiddennpc.sec.quests", y);
        y += 14;
        // selectedQuest is static, so it outlives this screen and can hold an index from an
        // earlier list. This check only catches indices past the end. An index still in range
        // keeps pointing at whatever quest now sits there.
        if (selectedQuest >= list.size()) selectedQuest = -1; // if it has been removed
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            final NpcQuest quest = list.get(i);
            int cardTop = y - 2;                                  // card top: includes the row header
            boolean expanded = selectedQuest == i;
            // Drag handle to reorder the quests.
            add(new DragHandle(cx + 2, y(y), 20, i, list.size(),
                    selectedQuest >= 0 ? 1000 : 24, cw - 4, (from, to) -> {
                // The (int) cast makes this remove by position rather than by object. `to` then
                // indexes the shortened list, so inserting there lands the quest at its target
                // slot.
                list.add(to, list.remove((int) from)); // shifts the ones between them
                selectedQuest = -1;                                 // reset the edit selection
                sendQuests();
                rebuildWidgets();
            }));
            // Header row: select/deselect editing + copy + delete.
            add(FlatButton.of(questLine(quest), b -> {
                selectedQuest = selectedQuest == idx ? -1 : idx;
                rebuildWidgets();
            }).bounds(cx + 16, y(y), cw - 16 - 48, 20).selected(expanded).build());
            // Copy to clipboard.
            add(FlatButton.of(Component.literal("\u29c9"), b -> {
                clipQuest = quest.save(minecraft.level.registryAccess());
                minecraft.player.displayClientMessage(Component.translatable("msg.forbiddennpc.copied",
                        Component.translatable("gui.forbiddennpc.part_kind.quest")), true);
            }).bounds(cx + cw - 46, y(y), 22, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.copy_hint"))).build());
            add(FlatButton.of(Component.literal("\u2715"), b -> {
                // Any edit selection is cleared, because indices after idx shift down by one.
                list.remove(idx);
                selectedQuest = -1;
                sendQuests();
                rebuildWidgets();
            }).bounds(cx + cw - 22, y(y), 22, 20).style(FlatButton.Style.DANGER).build());
            y += 24;
            // Inline editor (only for the selected quest).
            if (expanded) y = questEditor(quest, y);
            // The card runs from just above the header to just below the last editor row, so its
            // height grows with the inline editor.
            card(cardTop, y - 2, expanded);                       // shared background with highlight when selected
        }
        // At most 16 quests: at the limit both Add and Paste are left out.
        if (list.size() < 16) {
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.quest.add"), b -> {
                NpcQuest nq = new NpcQuest();
                // Numbering starts at size + 1 and skips ids already in use. With ids q1 and q3
                // (size 2), n starts at 3, q3 is taken, so the new quest gets id q4 and title
                // number 4.
                int n = list.size() + 1;
                Set<String> ids = new HashSet<>();
                for (NpcQuest q : list) ids.add(q.id);
                while (ids.contains("q" + n)) n++;
                nq.id = "q" + n;
                nq.title = Component.translatable("gui.forbiddennpc.quest.new_title", n).getString();
                nq.reward = new ItemStack(Items.EMERALD, 3);
                list.add(nq);
                selectedQuest = list.size() - 1;
                sendQuests();
                rebuildWidgets();
            }).bounds(cx, y(y), half, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.add_hint"))).build());
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.quest.paste"), b -> {
                // Paste is only clickable when something was copied, so clipQuest is not null
                // here. Loading from the saved tag gives a new quest object instead of sharing the
                // copied one.
                NpcQuest nq = NpcQuest.load(clipQuest, minecraft.level.registryAccess());
                Set<String> ids = new HashSet<>();
                for (NpcQuest q : list) ids.add(q.id);
                String base = nq.id.isEmpty() ? "q" : nq.id; // clone: same id base, free suffix
                int n = 2;
                while (ids.contains(nq.id) || nq.id.isEmpty()) nq.id = base + "_" + n++;
                list.add(nq);
                selectedQuest = list.size() - 1;
                sendQuests();
                rebuildWidgets();
            }).bounds(x2(), y(y), half, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.paste_hint")))
                    .build()).active = clipQuest != null;
            y += 24;
        }
        label(() -> Component.translatable("gui.forbiddennpc.quest.hint"), cx, y + 2,
                Panel.MUTED, cw);
        // The block height is 4 px above the wrapped hint plus 8 px below it, so it follows the
        // translated text length.
        y += 4 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.quest.hint"), cw) + 8;
        return y;
    }

    /** Editor of the selected quest. Changes are sent to the NPC right away. */
    private int questEditor(NpcQuest q, int y) {
        half();
        // There are two columns with a 4 px gap. For example, cw = 200 gives iw = 192 and hw = 94,
        // and the second column starts 98 px right of x1.
        int ind = 8, iw = cw - ind, hw = (iw - 4) / 2, x1 = cx + ind, x2 = x1 + hw + 4;
        // Title.
        EditBox title = add(new FlatEdit(font, x1, y(y), iw, 20, Component.translatable("gui.forbiddennpc.quest.title")));
        title.setMaxLength(64);
        title.setValue(q.title);
        title.setHint(Component.translatable("gui.forbiddennpc.quest.title").withStyle(ChatFormatting.DARK_GRAY));
        // Text fields only change q locally. The change reaches the server with the next
        // sendQuests call, from the Save button or any other control.
        title.setResponder(v -> q.title = v);
        y += 24;
        // Type and amount on the same row.
        add(enumCycle(x1, y(y), hw, NpcQuest.Type.values(), q.type.name(), NpcQuest.Type.BRING,
                "gui.forbiddennpc.quest.type", t -> {
                    q.type = t;
                    // Changing the type replaces the target with that type's default, so a mob id
                    // never carries over as an item id or the reverse. The rebuild is needed
                    // because the row below depends on the type.
                    q.target = t == NpcQuest.Type.KILL ? "minecraft:zombie"
                            : t == NpcQuest.Type.TALK ? "" : "minecraft:oak_log"; // per type defaults
                    // Talk quests always start with count 1 and no chosen NPC name.
                    if (t == NpcQuest.Type.TALK) { q.count = 1; q.targetName = ""; }
                    sendQuests(); rebuildWidgets();
                }));
        // The amount ranges from 1 to 64 in steps of 1.
        add(new ValueSlider(x2, y(y), hw, 1, 64, 1, q.count,
                v -> Component.translatable("gui.forbiddennpc.quest.amount", (int) v),
                v -> { q.count = (int) v; sendQuests(); }));
        y += 24;
        if (q.type == NpcQuest.Type.TALK) {
            // Who to talk to: cycle through the NPCs near the player, nearest first, excluding the one being edited.
            List<NpcEntity> near = new ArrayList<>();
            NpcEntity edit = ClientNpcState.selected();
            if (minecraft.player != null) {
                // The search covers 128 blocks around the player and skips the NPC being edited.
                // The list is a snapshot taken when the widgets are built, so NPCs that move or
                // appear only show up after a rebuild.
                for (NpcEntity n : minecraft.level.getEntitiesOfClass(NpcEntity.class,
                        minecraft.player.getBoundingBox().inflate(128), e -> e != edit)) near.add(n);
                near.sort(Comparator.comparingDouble(n -> n.distanceToSqr(minecraft.player)));
            }
            MutableComponent dest = q.targetName.isEmpty()
                    ? Component.translatable("gui.forbiddennpc.quest.talk_pick") : Component.literal(q.targetName);
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.quest.talk_to", dest),
                            b -> {
                                if (near.isEmpty()) return;
                                // If the current target is not among the nearby NPCs, i stays -1
                                // and the first click picks index 0, the nearest one. After the
                                // last NPC the cycle wraps back to the nearest.
                                int i = -1;
                                for (int k = 0; k < near.size(); k++) {
                                    if (near.get(k).getUUID().toString().equals(q.target)) i = k;
                                }
                                NpcEntity nb = near.get((i + 1) % near.size()); // cycle
                                q.target = nb.getUUID().toString();
                                q.targetName = StringUtil.stripColor(nb.getName().getString());
                                sendQuests(); rebuildWidgets();
                            })
                    .bounds(x1, y(y), hw, 20)
                    .style(q.target.isEmpty() ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.talk_hint")))
                    .build()).active = !near.isEmpty();
            // Optional delivery: clicking opens the item selector (empty by default).
            ItemStack deliver = q.item.isEmpty() ? ItemStack.EMPTY : ShopPainter.item(q.item);
            add(FlatButton.of(deliver.isEmpty()
                            ? Component.translatable("gui.forbiddennpc.quest.deliver_none")
                            : Component.translatable("gui.forbiddennpc.quest.deliver",
                            q.count, deliver.getHoverName()),
                    b -> {
                        // Pending text is saved before leaving for a sub-screen. The pickers
                        // return to this screen, which rebuilds its widgets from q.
                        saveText();
                        // The picker never opens with a count below 1.
                        minecraft.setScreen(new ItemPickerScreen(this, Math.max(1, q.count),
                                (id, n) -> { q.item = id; q.count = n; sendQuests(); },
                                () -> { q.item = ""; q.count = 1; sendQuests(); })); // clear the delivery
                    })
                    .bounds(x2, y(y), hw, 20)
                    .item(deliver)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.deliver_hint")))
                    .build());
        } else if (q.type == NpcQuest.Type.KILL) {
            // Mob = cycle over the preset targets; the current value is always included even if not on the list.
            List<String> targets = new ArrayList<>(List.of(KILL_TARGETS));
            // The cycle needs its initial value among its values. Adding the current target keeps
            // an id typed in the free field visible and selectable.
            if (!targets.contains(q.target)) targets.add(q.target);
            add(FlatCycle.builder((String s) -> s.equals("monster")
                            ? Component.translatable("gui.forbiddennpc.quest.any_monster")
                            : Component.literal(shortId(s)))
                    .withValues(targets)
                    .withInitialValue(q.target)
                    .create(x1, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.mob"),
                            (b, id) -> { q.target = id; sendQuests(); }));
            // Free field to type any mob id (modid:entity).
            EditBox mob = add(new FlatEdit(font, x2, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.mob")));
            mob.setMaxLength(96);
            mob.setHint(Component.literal("modid:mob").withStyle(ChatFormatting.DARK_GRAY));
            mob.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.mob_hint")));
            mob.setResponder(v -> {
                // Both conditions must hold, so a bare name like "zombie" is not applied even if
                // it parses. The field keeps the typed text while q.target stays unchanged.
                if (ResourceLocation.tryParse(v.trim()) != null && v.contains(":"))
                    q.target = v.trim(); // applied only when it is a namespaced id
            });
        } else {
            // Bring: button shows the required item; clicking opens the item selector.
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.quest.item_hand",
                            shortId(q.target)),
                    b -> {
                        saveText();
                        minecraft.setScreen(new ItemPickerScreen(this, q.count,
                                (id, n) -> { q.target = id; q.count = n; sendQuests(); }, null));
                    })
                    .bounds(x1, y(y), hw, 20)
                    .item(new ItemStack(BuiltInRegistries.ITEM.get(
                            ResourceLocation.tryParse(q.target) == null
                                    ? ResourceLocation.withDefaultNamespace("air")
                                    : ResourceLocation.parse(q.target))))
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.item_hand_hint")))
                    .build());
            add(FlatCycle.onOffBuilder(q.take)
                    .create(x2, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.take"),
                            (b, v) -> { q.take = v; sendQuests(); }))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.take_hint")));
        }
        y += 24;
        // Reward: item selector (empty allowed) + XP.
        add(FlatButton.of(q.reward.isEmpty()
                        ? Component.translatable("gui.forbiddennpc.quest.reward_none")
                        : Component.translatable("gui.forbiddennpc.quest.reward", q.reward.getCount(),
                        q.reward.getHoverName()),
                        b -> {
                            saveText();
                            minecraft.setScreen(new ItemPickerScreen(this, q.reward.isEmpty() ? 1 : q.reward.getCount(),
                                    (id, n) -> { ItemStack st = ShopPainter.item(id);
                                        // The picked amount is clamped to the item's stack size.
                                        // For example, 64 ender pearls become 16.
                                        st.setCount(Math.min(n, st.getMaxStackSize()));
                                        q.reward = st; sendQuests(); },
                                    () -> { q.reward = ItemStack.EMPTY; sendQuests(); })); // clear the reward
                        })
                .bounds(x1, y(y), hw, 20).item(q.reward)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.reward_hint"))).build());
        // XP ranges from 0 to 500 in steps of 5.
        add(new ValueSlider(x2, y(y), hw, 0, 500, 5, q.xp,
                v -> Component.translatable("gui.forbiddennpc.quest.xp", (int) v),
                v -> { q.xp = (int) v; sendQuests(); }));
        y += 24;
        // Daily and repeatable toggles.
        add(FlatCycle.onOffBuilder(q.daily)
                        .create(x1, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.daily"),
                                (b, v) -> { q.daily = v; sendQuests(); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.daily_hint")));
        add(FlatCycle.onOffBuilder(q.repeat)
                .create(x2, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.repeat"),
                        (b, v) -> { q.repeat = v; sendQuests(); }));
        y += 24;
        // Description.
        EditBox desc = add(new FlatEdit(font, x1, y(y), iw, 20, Component.translatable("gui.forbiddennpc.quest.desc")));
        desc.setMaxLength(160);
        desc.setValue(q.desc);
        desc.setHint(Component.translatable("gui.forbiddennpc.quest.desc").withStyle(ChatFormatting.DARK_GRAY));
        desc.setResponder(v -> q.desc = v);
        y += 24;
        // Quest line name.
        EditBox line = add(new FlatEdit(font, x1, y(y), iw, 20,
                Component.translatable("gui.forbiddennpc.quest.line_name")));
        line.setMaxLength(40);
        line.setValue(q.line);
        line.setHint(Component.translatable("gui.forbiddennpc.quest.line_name").withStyle(ChatFormatting.DARK_GRAY));
        line.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.line_hint")));
        line.setResponder(v -> q.line = v.trim());
        y += 24;
        // Requirements: quests (of any NPC) that must be completed first; each can be removed.
        NpcEntity reqOwner = ClientNpcState.selected();
        // The key format is "<npc uuid>/<quest id>", with an empty uuid part when no NPC is
        // selected. The same key excludes this quest in the link screen and finds its dependents
        // below.
        String selfKey = (reqOwner == null ? "" : reqOwner.getUUID().toString()) + "/" + q.id;
        for (int i = 0; i < q.requires.size(); i++) {
            String r = q.requires.get(i);
            int ri = i;
            add(FlatButton.of(Component.literal("\u26d3 ").append(Component.translatable(
                                    "gui.forbiddennpc.quest.after", ClientQuests.describe(r))),
                            b -> {})
                    .bounds(x1, y(y), iw - 24, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.after_hint"))).build());
            add(FlatButton.of(Component.literal("\u2716"), b -> {
                        // The removal uses the position captured for this row. The rebuild is
                        // needed because every later row's index shifts down.
                        q.requires.remove(ri); sendQuests(); rebuildWidgets();
                    })
                    .bounds(x1 + iw - 22, y(y), 22, 20).style(FlatButton.Style.DANGER).build());
            y += 22;
        }
        // At most 8 requirements; the Add button disappears at the limit.
        if (q.requires.size() < 8) {
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.quest.add_req"), b -> {
                        saveText();
                        // Pick the required quest from all NPCs.
                        minecraft.setScreen(new QuestLinkScreen(this, selfKey, List.copyOf(q.requires), key -> {
                            if (!q.requires.contains(key)) q.requires.add(key);
                            sendQuests();
                        }));
                    })
                    .bounds(x1, y(y), iw, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.add_req_hint"))).build());
            y += 24;
        }
        // Unlocks: which quests depend on this one.
        List<String> after = ClientQuests.unlocks(selfKey);
        if (!after.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (String key : after) {
                names.append(names.isEmpty() ? "" : ", ").append(ClientQuests.describe(key));
            }
            String info = Component.translatable("gui.forbiddennpc.quest.unlocks", names.toString()).getString();
            // The text is built once, so it only refreshes when the widgets are rebuilt.
            label(() -> Component.literal(info), x1, y, 0xFF7CE0A8, iw);
            y += font.wordWrapHeight(Component.literal(info), iw) + 4;
        }
        y += 2;
        // On-screen display of the quest.
        label(() -> Component.translatable("gui.forbiddennpc.quest.screen_sec"), x1, y, Panel.TITLE, iw);
        y += 12;
        add(FlatCycle.<Integer>builder(v -> Component.translatable("gui.forbiddennpc.quest.hud." + v))
                .withValues(0, 1, 2).withInitialValue(q.hud)
                .create(x1, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.hud"),
                        (b, v) -> { q.hud = v; sendQuests(); rebuildWidgets(); })) // rebuild: show/hide the accent
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.hud_hint")));
        // Announcement mode.
        add(FlatCycle.<Integer>builder(v -> Component.translatable("gui.forbiddennpc.quest.ann." + v))
                .withValues(0, 1, 2, 3, 4).withInitialValue(q.announce)
                .create(x2, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.ann"),
                        (b, v) -> { q.announce = v; sendQuests(); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.ann_hint")));
        y += 22;
        // With hud 1 the accent and placement controls are hidden. With hud 2 the quest has its
        // own placement, and other values use the player's layout. The hud cycle rebuilds so this
        // branch is re-evaluated.
        if (q.hud != 1) {
            // Accent colour of the panel.
            List<Integer> colors = new ArrayList<>();
            for (int c : QuestHud.ACCENTS) colors.add(c);
            add(FlatCycle.builder((Integer v) -> v == 0
                            ? Component.translatable("gui.forbiddennpc.quest.accent_def")
                            : Component.literal("\u25a0\u25a0").withColor(v & 0xFFFFFF)) // solid swatch of the colour
                    .withValues(colors).withInitialValue(colors.contains(q.accent) ? q.accent : 0)
                    .create(x1, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.accent"),
                            (b, v) -> { q.accent = v; sendQuests(); }))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.accent_hint")));
            if (q.hud == 2) {
                // Per-quest placement of the panel.
                String anchorName = Component.translatable("gui.forbiddennpc.qhud.anchor." + q.anchor).getString();
                add(FlatButton.of(Component.literal("\u2726 ").append(Component.translatable(
                                        "gui.forbiddennpc.quest.place", anchorName)),
                                b -> {
                                    saveText();
                                    minecraft.setScreen(new QuestHudScreen(this,
                                            new QuestHud.Place(q.anchor, q.hx, q.hy), q.accent,
                                            q.title.isEmpty() ? q.id : q.title,
                                            p -> { q.anchor = p.anchor(); q.hx = p.x(); q.hy = p.y(); sendQuests(); }));
                                })
                        .bounds(x2, y(y), hw, 20).style(FlatButton.Style.PRIMARY)
                        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.place_hint"))).build());
            } else {
                // Otherwise the layout is the player's own HUD layout: direct access to it.
                add(FlatButton.of(Component.literal("\u2699 ")
                                        .append(Component.translatable("gui.forbiddennpc.quest.my_layout")),
                                b -> {
                                    saveText();
                                    minecraft.setScreen(new QuestHudScreen(this));
                                })
                        .bounds(x2, y(y), hw, 20)
                        .tooltip(Tooltip.create(Component.translatable(
                                "gui.forbiddennpc.quest.my_layout_hint"))).build());
            }
            y += 24;
        }
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.save"), b -> sendQuests())
                .bounds(x1, y(y), iw, 20).style(FlatButton.Style.PRIMARY).build());
        y += 24;

        // Codes for this quest, shown at the bottom of the editor.
        String qid = q.id;
        label(() -> Component.translatable("gui.forbiddennpc.quest.codes", qid), x1, y, Panel.MUTED, iw);
        y += font.wordWrapHeight(Component.translatable("gui.forbiddennpc.quest.codes", qid), iw) + 6;
        return y;
    }

    /** One errand's controls — place, face, route, line — in {@code gui.forbiddennpc.errand.*}. */
    private int errandRows(NpcErrand e, Consumer<NpcErrand> save, int y, boolean linkRecord) {
        int h = half();
        // Pick place and face in the world.
        String sub = errandTarget;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.errand.pick"), bt -> {
            saveText();
            ErrandEdit.start(sub, tab);
        }).bounds(cx, y(y), cw - 24, 20)
                .style(FlatButton.Style.PRIMARY).item(Wand.icon())
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.errand.pick_hint")))
                .build());
        add(FlatButton.of(Component.literal("✕"), bt -> {
            e.place = null; e.face = null; save.accept(e); rebuildOnData = true;
        }).bounds(cx + cw - 22, y(y), 22, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.errand.clear_place")))
                .build());
        y += 22;
        label(() -> ErrandUi.placeText(e), cx, y, Panel.MUTED, 0);
        label(() -> ErrandUi.faceText(e), x2(), y, Panel.MUTED, 0);
        // Pose and hold.
        y += 14;
        add(Widgets.animPicker(cx, y(y), h, e.anim, Component.translatable("gui.forbiddennpc.errand.anim"),
                a -> { e.anim = a; save.accept(e); }));
        add(FlatCycle.onOffBuilder(e.hold)
                .create(x2(), y(y), h, 20, Component.translatable("gui.forbiddennpc.errand.hold"),
                (bt, v) -> { e.hold = v; save.accept(e); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.errand.hold_hint")));
        y += 24;
        // Walked route: record, clear and its length.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.errand.record_route"), bt -> {
            saveText();
            ClientNpcState.setMode(ClientNpcState.Mode.RECORD);
            PathRecorder.start(errandTarget, false);
            // Closing the screen lets the player walk the route that is being recorded.
            minecraft.setScreen(null);
        }).bounds(cx, y(y), h - 24, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.errand.record_route_hint")))
                .build());
        add(FlatButton.of(Component.literal("✕"), bt -> {
            e.route.clear(); save.accept(e); rebuildOnData = true;
        }).bounds(cx + h - 22, y(y), 22, 20).build()).active = !e.route.isEmpty();
        // The length is read once, so the label keeps this count until the rows are built again.
        // Clearing the route sets rebuildOnData for that reason.
        int routeLength = e.route.size();
        label(() -> Component.translatable("gui.forbiddennpc.errand.route_info", routeLength), x2(), y + 6, Panel.MUTED, 0);
        y += 24;
        // The line the NPC says.
        EditBox say = add(new FlatEdit(font, cx, y(y), cw - 64, 20,
                Component.translatable("gui.forbiddennpc.errand.say")));
        say.setMaxLength(256);
        say.setValue(e.say);
        say.setHint(Component.translatable("gui.forbiddennpc.errand.say_hint").withStyle(ChatFormatting.DARK_GRAY));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.save"), bt -> {
            e.say = say.getValue(); save.accept(e);
        }).bounds(cx + cw - 60, y(y), 60, 20).style(FlatButton.Style.PRIMARY).build());
        return y + 26;
    }

    /** Name a node the way every picker does: #number plus its first words — enough to tell apart. */
    private static Component nodeLabel(NpcDialog dialog, String id) {
        int index = dialog.indexOf(id);
        // An id not found in the dialog is shown as the start node.
        if (index < 0) return Component.translatable("gui.forbiddennpc.dialog.return.start");
        // Newlines become spaces before trimming. For index 2 and text "Hello there traveller",
        // this gives "#3 Hello there tr…". Empty text gives just "#3".
        String text = dialog.nodes.get(index).text.replace('\n', ' ').trim();
        if (text.length() > 14) text = text.substring(0, 14) + "…";
        return Component.literal("#" + (index + 1) + (text.isEmpty() ? "" : " " + text));
    }

    /** Append a token to an existing condition, as the quest picker does. */
    private static String append(String current, String token) {
        // A null or blank current value yields the token alone. Otherwise, for example, "  quest:A
        // " plus "quest:B" gives "quest:A quest:B".
        return current == null || current.isBlank() ? token : current.trim() + " " + token;
    }

    /** A button opening the FTB quest picker for a condition field; nothing without FTB Quests. */
    private void questButton(int x, int y, java.util.function.Consumer<String> onPick) {
        if (!NpcCondition.FTB) return;
        add(FlatButton.of(Component.literal("★"), bt -> {
            saveText();
            QuestPickerScreen.open(this, onPick);
        }).bounds(x, y(y), 20, 20).style(FlatButton.Style.PRIMARY)
          .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.pick_hint")))
          .build());
    }

    /** If the draft changed, copy its requirements, locked text and rules into the dialog and send it. */
    private void saveDialogDraft() {
        if (!dialogDirty || dialogDraft == null) return;
        NpcDialog current = dialog();
        current.requires = dialogDraft.requires; current.lockedText = dialogDraft.lockedText;
        current.rules.clear();
        // Rules are rebuilt as new Rule objects, so later draft edits don't change the dialog that
        // was sent. Only requires, lockedText and rules are copied.
        for (NpcDialog.Rule rule : dialogDraft.rules)
            current.rules.add(new NpcDialog.Rule(rule.condition, rule.node));
        // The dirty flag clears only after sending, so an unchanged or absent draft never sends
        // anything.
        sendDialog(current); dialogDirty = false;
    }

    /** Seconds for the settings readouts ({@code 10:00}, {@code 6:05:30}). */
    private static String time(int s) {
        // Zero or negative gives "0". For example, 600 gives "10:00" and 21930 gives "6:05:30".
        // Locale.ROOT keeps the digits ASCII in any user locale.
        if (s <= 0) return "0";
        if (s >= 3600) return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    // ---------- trades tab ----------

    /** The synced trade rows as compounds. */
    private static net.minecraft.nbt.ListTag tradeRows() {
        return ClientNpcState.data.getList("TradeRows", net.minecraft.nbt.Tag.TAG_COMPOUND);
    }

    /** Decode a row's item slot against the level's registries. */
    private net.minecraft.world.item.ItemStack rowItem(CompoundTag row, String field) {
        // Item decoding needs the level's registry access, so without a level the row shows an
        // empty stack.
        return minecraft != null && minecraft.level != null
                ? net.minecraft.world.item.ItemStack.parseOptional(minecraft.level.registryAccess(), row.getCompound(field))
                : net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Send a patch for one trade row and apply it to the shown copy. */
    private void tradeEdit(int row, Consumer<CompoundTag> change) {
        // The patch always carries Index, so the receiver knows which row each key applies to.
        // Index itself is not merged into the shown row.
        CompoundTag entry = new CompoundTag(); entry.putInt("Index", row); change.accept(entry);
        net.minecraft.nbt.ListTag rows = tradeRows();
        // Only changed keys are merged, and each value is copied, so the shown row never shares
        // tags with the outgoing packet. A row past the end of the shown list is only sent.
        if (row < rows.size()) { // merge into what the screen already shows
            CompoundTag shown = rows.getCompound(row);
            for (String key : entry.getAllKeys()) if (!key.equals("Index")) shown.put(key, entry.get(key).copy());
        }
        CompoundTag packet = new CompoundTag(); packet.put("TradeEntry", entry);
        ClientNpcState.send(packet);
    }

    /** Set one top-level value locally and send it. */
    private void sendInt(String key, int value) {
        CompoundTag patch = new CompoundTag(); patch.putInt(key, value);
        // The local copy is updated as well as sent, so readouts built from ClientNpcState.data
        // match the sent value.
        ClientNpcState.data.putInt(key, value);
        ClientNpcState.send(patch); 
    }

    /** The Shop tab: trade rows, the selected row, shop look, workshop and limits. */
    private void initTrade() {
        int h = half();
        section("gui.forbiddennpc.sec.trade", 0);
        tabClipboard("trades");
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.trades.edit"), bt -> {
            saveText();
            edit("OpenTradeEditor", true);
        }).bounds(cx, y(14), cw, 22).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.trades.hint")))
                .build());
        section("gui.forbiddennpc.sec.trade_rows", 44);
        ListTag rows = tradeRows();
        List<Integer> valid = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.getCompound(i).getBoolean("Valid")) valid.add(i);
        }
        // selectedTrade is static and outlives the screen. When the row list changes, it falls
        // back to the first valid row, or -1 when there is none.
        if (!valid.contains(selectedTrade)) {
            selectedTrade = valid.isEmpty() ? -1 : valid.get(0);
        }
        int y = 58;
        if (valid.isEmpty()) {
            label(() -> Component.translatable("gui.forbiddennpc.trades.none"), cx, y, Panel.MUTED, cw);
            y += 22;
        }
        // Two rows per line.
        for (int i = 0; i < valid.size(); i++) {
            int index = valid.get(i);
            // Even positions go in the left column and odd ones in the right, with i / 2 giving
            // the line at 24 px per line.
            add(new TradeRow(i % 2 == 0 ? cx : x2(), y(y + i / 2 * 24), h, index));
        }
        // Rounds up to whole lines. For example, 5 rows take 3 lines, so y advances by 3 * 24 + 4
        // = 76.
        y += (valid.size() + 1) / 2 * 24 + 4;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.trades.paste"), bt -> {
            CompoundTag paste = new CompoundTag();
            paste.putString("PastePart", "trade");
            ClientNpcState.send(paste);
            rebuildOnData = true;
        }).bounds(x2(), y(y), h, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.trades.paste_hint")))
                .build());
        label(() -> Component.translatable("gui.forbiddennpc.trades.drag_hint"), cx, y + 1, Panel.MUTED, h - 6);
        // Reserves at least 24 px, or the wrapped hint height plus 8 when the hint wraps taller.
        y += Math.max(24,
                font.wordWrapHeight(Component.translatable("gui.forbiddennpc.trades.drag_hint"), h - 6) + 8);

        if (selectedTrade >= 0) {
            CompoundTag row = rows.getCompound(selectedTrade);
            int index = selectedTrade;
            ItemStack result = rowItem(row, "R");
            // The card starts 2 px above the section heading and is closed at the end of the
            // errand rows.
            int cardTop = y - 2;
            section("gui.forbiddennpc.sec.trade_selected", y);
            label(() -> Component.translatable("gui.forbiddennpc.trades.selected", result.getHoverName()),
                    cx, y + 14, Panel.TEXT, 0);
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.trades.copy"), bt -> {
                CompoundTag copy = new CompoundTag();
                copy.putString("CopyPart", "trade");
                copy.putInt("Index", index);
                ClientNpcState.send(copy);
            }).bounds(cx + cw - 70, y(y + 10), 70, 16)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.trades.copy_hint")))
                    .build());
            y += 28;
            // The craft time is in seconds, from 0 to 600 in steps of 5. Zero shows as no craft
            // time.
            add(new ValueSlider(cx, y(y), h, 0.0, 600.0, 5.0, row.getInt("Craft"),
                    d -> d <= 0.0 ? Component.translatable("gui.forbiddennpc.trades.craft_none")
                            : Component.translatable("gui.forbiddennpc.trades.craft", time((int) d)),
                    d -> tradeEdit(index, t -> t.putInt("Craft", (int) d))))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.trades.craft_hint")));
            // Cooldown is edited in minutes and stored in seconds.
            add(new ValueSlider(x2(), y(y), h, 0.0, 1440.0, 1.0, row.getInt("Cooldown") / 60.0,
                    d -> d <= 0.0 ? Component.translatable("gui.forbiddennpc.trades.cooldown_none")
                            : Component.translatable("gui.forbiddennpc.trades.cooldown", time((int) d * 60)),
                    d -> tradeEdit(index, t -> t.putInt("Cooldown", (int) d * 60))))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.trades.cooldown_hint")));
            y += 24;
            add(new ValueSlider(cx, y(y), h, 0.0, 64.0, 1.0, row.getInt("Limit"),
                    d -> d <= 0.0 ? Component.translatable("gui.forbiddennpc.trades.limit_none")
                            : Component.translatable("gui.forbiddennpc.trades.limit", (int) d),
                    d -> tradeEdit(index, t -> t.putInt("Limit", (int) d))))
                    .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.trades.limit_hint")));
            add(FlatButton.of(Component.translatable(moreTrade ? "gui.forbiddennpc.less_options"
                    : "gui.forbiddennpc.more_options"), bt -> {
                // The toggle is static, so the choice holds across rows and screens. The widgets
                // must be rebuilt to add or remove the section.
                moreTrade = !moreTrade;
                rebuildWidgets();
            }).bounds(x2(), y(y), h, 20).style(FlatButton.Style.GHOST)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.more_options_trade_hint")))
                    .build());
            y += 28;
            NpcErrand errand = NpcErrand.of(row.getCompound("Errand"));
            Consumer<NpcErrand> save = changed -> tradeEdit(index, t -> t.put("Errand", changed.save()));
            section("gui.forbiddennpc.sec.errand", y);
            label(() -> Component.translatable("gui.forbiddennpc.errand.trade_hint"), cx, y + 12, Panel.MUTED, cw);
            // The errand rows start below the wrapped hint text, however many lines it takes.
            int errandTop = y + 16 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.errand.trade_hint"), cw);
            // Set before errandRows runs, since errandRows captures this value for its pick
            // button.
            errandTarget = "trade:" + index;
            y = errandRows(errand, save, errandTop, false);
            card(cardTop, y, true);
            // The extra gap is added only when the more-options section does not follow directly.
            if (!moreTrade) y += 4;
        }

        if (selectedTrade >= 0 && moreTrade) {
            CompoundTag row = rows.getCompound(selectedTrade);
            int index = selectedTrade;
            section("gui.forbiddennpc.sec.trade_more", y);
            y += 14;
            label("gui.forbiddennpc.trades.cond", y);
            boolean quests = NpcCondition.FTB;
            EditBox cond = add(new FlatEdit(font, cx, y(y + 10), quests ? cw - 24 : cw, 20,
                    Component.translatable("gui.forbiddennpc.trades.cond")));
            cond.setMaxLength(256);
            // The unsaved draft wins over the synced condition, so typing survives a rebuild such
            // as the more-options toggle.
            cond.setValue(tradeCondDraft.getOrDefault(index, row.getString("Cond")));
            cond.setResponder(s -> tradeCondDraft.put(index, s));
            // A picked quest is appended to the draft, not to the field. The field shows it the
            // next time the widgets are built, because that build reads the draft.
            questButton(cx + cw - 20, y + 10,
                    s -> tradeCondDraft.put(index,
                            append(tradeCondDraft.getOrDefault(index, row.getString("Cond")), s)));
            cond.setHint(Component.literal("quest:1A2B3C4D5E6F7081").withStyle(ChatFormatting.DARK_GRAY));
            cond.setTooltip(Tooltip.create(Component.translatable(COND_HINT)));
            y += 34;
            label("gui.forbiddennpc.trades.lock_text", y);
            EditBox lock = add(new FlatEdit(font, cx, y(y + 10), cw, 20,
                    Component.translatable("gui.forbiddennpc.trades.lock_text")));
            lock.setMaxLength(128);
            lock.setValue(row.getString("LockText"));
            lock.setHint(Component.translatable("gui.forbiddennpc.trades.lock_hint").withStyle(ChatFormatting.DARK_GRAY));
            y += 34;
            label("gui.forbiddennpc.trades.note", y);
            EditBox note = add(new FlatEdit(font, cx, y(y + 10), cw, 20,
                    Component.translatable("gui.forbiddennpc.trades.note")));
            note.setMaxLength(128);
            note.setValue(row.getString("Note"));
            note.setHint(Component.translatable("gui.forbiddennpc.trades.note_hint").withStyle(ChatFormatting.DARK_GRAY));
            y += 34;
            // Only operators (or single player) may edit the command.
            boolean op = minecraft.hasSingleplayerServer() || minecraft.player.hasPermissions(2);
            label("gui.forbiddennpc.trades.cmd", y);
            EditBox cmd = add(new FlatEdit(font, cx, y(y + 10), cw, 20,
                    Component.translatable("gui.forbiddennpc.trades.cmd")));
            cmd.setMaxLength(512);
            cmd.setValue(row.getString("Cmd"));
            cmd.setEditable(op);
            cmd.setHint(Component.literal("give {player} experience_bottle 3").withStyle(ChatFormatting.DARK_GRAY));
            cmd.setTooltip(Tooltip.create(Component.translatable(op ? "gui.forbiddennpc.trades.cmd_hint"
                    : "gui.forbiddennpc.action_locked")));
            y += 34;
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.trades.save_row"),
                    bt -> tradeEdit(index, t -> {
                        t.putString("Cond", cond.getValue().trim());
                        // The draft is dropped on save, so the next build reads the saved Cond
                        // from the row instead.
                        tradeCondDraft.remove(index);
                        t.putString("LockText", lock.getValue());
                        t.putString("Note", note.getValue());
                        // Only operators send a Cmd key. tradeEdit merges only the keys present,
                        // so when a non-operator saves, the stored command is left as it was.
                        if (op) {
                            t.putString("Cmd", cmd.getValue().trim());
                        }
                    })).bounds(cx, y(y), cw, 20).style(FlatButton.Style.PRIMARY).build());
            y += 30;
        }

        section("gui.forbiddennpc.sec.shop_look", y);
        y += 14;
        String layoutName = ClientNpcState.data.getString("TradeLayout");
        add(enumCycle(cx, y(y), h, NpcTrades.Layout.values(), layoutName, NpcTrades.Layout.LIST,
                "gui.forbiddennpc.shop.layout", layout -> {
                    CompoundTag patch = new CompoundTag();
                    patch.putString("TradeLayout", layout.name());
                    ClientNpcState.send(patch);
                }));
        add(themeCycle(x2(), y(y), h));
        y += 24;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.designer.open"), bt -> {
            saveText();
            minecraft.setScreen(new ShopDesignerScreen(this));
        }).bounds(cx, y(y), cw, 22).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.designer.open_hint")))
                .build());
        y += 28;
        themeButtons(y);
        y += 30;

        section("gui.forbiddennpc.sec.workshop", y);
        y += 14;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.trades.workshop_here"), bt -> {
            CompoundTag pos = new CompoundTag();
            // The player's exact position is sent as doubles. Only the label rounds it.
            pos.putDouble("X", minecraft.player.getX());
            pos.putDouble("Y", minecraft.player.getY());
            pos.putDouble("Z", minecraft.player.getZ());
            CompoundTag packet = new CompoundTag();
            packet.put("Workshop", pos);
            ClientNpcState.send(packet);
        }).bounds(cx, y(y), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.trades.workshop_hint")))
                .build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.trades.workshop_clear"),
                bt -> edit("ClearWorkshop", true)).bounds(x2(), y(y), h, 20).build());
        label(() -> {
            CompoundTag data = ClientNpcState.data;
            // Coordinates are floored to block positions, so -0.5 shows as -1 where a cast would
            // give 0.
            return data.contains("WorkX")
                    ? Component.translatable("gui.forbiddennpc.trades.workshop_at",
                            (int) Math.floor(data.getDouble("WorkX")),
                            (int) Math.floor(data.getDouble("WorkY")),
                            (int) Math.floor(data.getDouble("WorkZ")))
                    : Component.translatable("gui.forbiddennpc.trades.workshop_none");
        }, cx, y + 25, Panel.MUTED, 0);
        y += 38;
        add(Widgets.animPicker(cx, y(y), h, ClientNpcState.data.getString("WorkAnim"),
                Component.translatable("gui.forbiddennpc.trades.work_anim"), s -> {
                    CompoundTag patch = new CompoundTag();
                    patch.putString("WorkAnim", s);
                    ClientNpcState.send(patch);
                }));
        add(Widgets.animPicker(x2(), y(y), h, ClientNpcState.data.getString("GiveAnim"),
                Component.translatable("gui.forbiddennpc.trades.give_anim"), s -> {
                    CompoundTag patch = new CompoundTag();
                    patch.putString("GiveAnim", s);
                    ClientNpcState.send(patch);
                }));
        y += 30;

        section("gui.forbiddennpc.sec.trade_limits", y);
        y += 14;
        // The shared cooldown is edited in minutes and stored in seconds. The maximum of 240
        // minutes is 14400 seconds.
        add(new ValueSlider(cx, y(y), cw, 0.0, 240.0, 1.0, ClientNpcState.data.getInt("TradeCooldown") / 60.0,
                d -> d <= 0.0 ? Component.translatable("gui.forbiddennpc.trades.any_cooldown_none")
                        : Component.translatable("gui.forbiddennpc.trades.any_cooldown", time((int) d * 60)),
                d -> sendInt("TradeCooldown", (int) d * 60)))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.trades.any_cooldown_hint")));
        y += 24;
        // Zero uses means unlimited.
        add(new ValueSlider(cx, y(y), h, 0.0, 64.0, 1.0, ClientNpcState.data.getInt("TradeMaxUses"),
                d -> d <= 0.0 ? Component.translatable("gui.forbiddennpc.trades.unlimited")
                        : Component.translatable("gui.forbiddennpc.trades.max_uses", (int) d),
                d -> sendInt("TradeMaxUses", (int) d)));
        // Zero means the use count never resets.
        add(new ValueSlider(x2(), y(y), h, 0.0, 240.0, 5.0, ClientNpcState.data.getInt("TradeReset"),
                d -> d <= 0.0 ? Component.translatable("gui.forbiddennpc.trades.no_reset")
                        : Component.translatable("gui.forbiddennpc.trades.reset", (int) d),
                d -> sendInt("TradeReset", (int) d)));
        y += 30;
        label(() -> Component.translatable("gui.forbiddennpc.trades.order_hint"), cx, y, Panel.MUTED, cw);
    }

    private FlatCycle<String> themeCycle(int x, int bottomY, int w) {
        List<String> ids = Themes.ids();
        String current = behavior().getString("Theme");
        // An empty stored theme is treated as "dark".
        if (current.isEmpty()) current = "dark";
        // If the saved theme is not among the loaded ids, it is appended so the cycle can still
        // start on it.
        if (!ids.contains(current)) ids.add(current); // ธีมที่ลบแฟ้มไปแล้ว กดเปิดหน้าก็ยังไม่เพี้ยน
        return FlatCycle.<String>builder(id -> Component.literal(
                        Themes.get(id).name))
                .withValues(ids)
                .withInitialValue(current)
                .create(x, bottomY, w, 20, Component.translatable("gui.forbiddennpc.theme"),
                        (c, id) -> behaviorEdit(tag -> tag.putString("Theme", id)));
    }

    // ปุ่มเปิดแฟ้มธีม + โหลดธีมใหม่
    private void themeButtons(int rowTop) {
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.theme.folder"), b -> {
                    // Reloading first means themes already in the folder are picked up before it
                    // opens.
                    Themes.reload();
                    Util.getPlatform().openPath(Themes.folder());
                })
                .bounds(cx, y(rowTop), half(), 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.theme.folder_hint")))
                .build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.theme.reload"), b -> {
                    Themes.reload();
                    // Rebuilding recreates the theme cycle from the freshly loaded ids.
                    rebuildWidgets();
                })
                .bounds(x2(), y(rowTop), half(), 20)
                .build());
    }

    private void initTools() {
        NpcEntity npc = ClientNpcState.selected();
        int half = half();
        int b = x2();

        // ======================= เครื่องมือ =======================
        section("gui.forbiddennpc.sec.place", 0);
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.tools.move"), b_ -> {
                    saveText();
                    ClientNpcState.setMode(ClientNpcState.Mode.MOVE);
                    minecraft.setScreen(null);
                }).bounds(cx, y(14), half, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tools.move_hint")))
                .build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.tools.copy"), b_ -> {
                    saveText();
                    ClientNpcState.setMode(ClientNpcState.Mode.COPY);
                    minecraft.setScreen(null);
                }).bounds(b, y(14), half, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tools.copy_hint")))
                .build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.tools.bring"), b_ -> bringHere())
                .bounds(cx, y(38), half, 20).build());

        // wrapDegrees keeps the yaw inside the slider's -180..180 range. A raw 270 becomes -90.
        float curYaw = npc != null ? Mth.wrapDegrees(npc.getYRot()) : 0f;
        ValueSlider yaw = new ValueSlider(cx, y(62), cw, -180, 180, 5, curYaw,
                deg -> Component.translatable("gui.forbiddennpc.tools.yaw", (int) deg),
                deg -> {
                    CompoundTag tag = new CompoundTag();
                    tag.putFloat("Face", (float) deg);
                    // Every slider change sends its own Face request.
                    ClientNpcState.send(tag);
                });
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.tools.face_me"), b_ -> {
                    // The player's yaw is wrapped the same way before moving the slider and
                    // sending it.
                    float here = Mth.wrapDegrees(minecraft.player.getYRot());
                    yaw.set(here);
                    CompoundTag tag = new CompoundTag();
                    tag.putFloat("Face", here);
                    ClientNpcState.send(tag);
                })
                .bounds(b, y(38), half, 20).build());
        add(yaw);

        add(FlatButton.of(Component.translatable("gui.forbiddennpc.tools.list"), b_ -> {
                    saveText();
                    ClientNpcState.requestList();
                })
                .bounds(cx, y(86), half, 20).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.backup.open"), b_ -> {
                    saveText();
                    edit("ListBackups", true);
                })
                .bounds(b, y(86), half, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.backup.open_hint")))
                .build());

        // ======================= Preset =======================
        section("gui.forbiddennpc.presets", 114);
        EditBox nameBox = add(new FlatEdit(font, cx, y(128), cw - 70, 20,
                Component.translatable("gui.forbiddennpc.preset_name")));
        nameBox.setMaxLength(40);
        nameBox.setValue(presetName);
        nameBox.setHint(Component.translatable("gui.forbiddennpc.preset_name").withStyle(ChatFormatting.DARK_GRAY));
        nameBox.setResponder(v -> presetName = v);

        add(FlatButton.of(Component.translatable("gui.forbiddennpc.save"), b_ -> {
                    // A blank preset name falls back to the NPC name with each "&" plus the
                    // following character removed. For example "&aBob" becomes "Bob".
                    String preset = NpcPresets.clean(presetName.isBlank()
                            ? nameValue.replaceAll("&.", "") : presetName);
                    // When cleaning leaves nothing, no export request is sent.
                    if (preset.isEmpty()) return;
                    saveText();
                    CompoundTag tag = new CompoundTag();
                    tag.putString("ExportPreset", preset);
                    ClientNpcState.send(tag);
                })
                .bounds(cx + cw - 66, y(128), 66, 20)
                .style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.preset_save_hint")))
                .build());

        List<String> presets = NpcPresets.list();
        int perPage = 5;
        // This is ceiling division with at least one page. 11 presets give (11+4)/5 = 3 pages, and
        // an empty list still gives 1, so the clamp below never goes under 0.
        int pages = Math.max(1, (presets.size() + perPage - 1) / perPage);
        // Deleting a preset can remove the last page. With 10 presets left while on page index 2,
        // pages becomes 2 and presetPage drops to 1.
        presetPage = Math.min(presetPage, pages - 1);
        for (int i = 0; i < perPage; i++) {
            int idx = presetPage * perPage + i;
            // The last page may be partial, so stop at the end of the list.
            if (idx >= presets.size()) break;
            String preset = presets.get(idx);
            int row = 152 + i * 22;
            add(FlatButton.of(Component.literal(preset), b_ -> {
                        CompoundTag tag = NpcPresets.load(preset);
                        // A preset that fails to load sends nothing.
                        if (tag == null) return;
                        CompoundTag request = new CompoundTag();
                        request.put("ImportPreset", tag);
                        request.putInt("Open", 1);
                        ClientNpcState.send(request);
                    })
                    .bounds(cx, y(row), cw - 24, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.preset_load_hint")))
                    .build());
            add(FlatButton.of(Component.literal("✕"), b_ -> {
                        // Deleting needs shift held. A plain click does nothing.
                        if (!hasShiftDown()) return;
                        NpcPresets.delete(preset);
                        rebuildWidgets();
                    })
                    .bounds(cx + cw - 22, y(row), 22, 20)
                    .style(FlatButton.Style.DANGER)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.preset_delete_hint")))
                    .build());
        }
        if (presets.isEmpty()) {
            label("gui.forbiddennpc.presets.empty", 158);
        }
        add(FlatButton.of(Component.literal("‹"), b_ -> {
                    presetPage = Math.max(0, presetPage - 1);
                    rebuildWidgets();
                })
                .bounds(cx, y(264), 20, 20).build()).active = presetPage > 0;
        add(FlatButton.of(Component.literal("›"), b_ -> {
                    presetPage++;
                    rebuildWidgets();
                })
                .bounds(cx + 22, y(264), 20, 20).build()).active = presetPage < pages - 1;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.preset_folder"), b_ -> {
                    try {
                        // The folder is created so there is something to open. A failure is
                        // ignored and opening is still attempted.
                        Files.createDirectories(NpcPresets.folder());
                    } catch (IOException ignored) {
                    }
                    Util.getPlatform().openPath(NpcPresets.folder());
                })
                .bounds(cx + cw - 110, y(264), 110, 20).build());

        // ======================= คัดลอก + วาง =======================
        section("gui.forbiddennpc.sec.copy", 296);
        String[] parts = {"dialog", "trades", "behavior", "schedule", "look"};
        FlatCycle<String> part = add(FlatCycle.<String>builder(k -> Component.translatable("gui.forbiddennpc.part_kind." + k))
                .withValues(parts)
                .withInitialValue(copyPart)
                .create(cx, y(310), cw - 132, 20, Component.translatable("gui.forbiddennpc.copy.part"),
                        (c, v) -> copyPart = v));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.copy.copy"), b_ -> {
                    CompoundTag tag = new CompoundTag();
                    tag.putString("CopyPart", part.getValue());
                    ClientNpcState.send(tag);
                })
                .bounds(cx + cw - 128, y(310), 62, 20).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.copy.paste"), b_ -> {
                    CompoundTag tag = new CompoundTag();
                    tag.putString("PastePart", part.getValue());
                    tag.putInt("Open", 1);
                    ClientNpcState.send(tag);
                    scheduleDraft = null;
                    rebuildOnData = true;
                })
                .bounds(cx + cw - 62, y(310), 62, 20)
                .style(FlatButton.Style.PRIMARY)
                .build());
        label(() -> Component.translatable("gui.forbiddennpc.copy.hint"), cx, 336, Panel.MUTED, cw);

        // ======================= NPC สำเร็จรูป =======================
        section("gui.forbiddennpc.sec.ready", 362);
        String[] readyIds = ReadyNpcs.IDS;
        for (int i = 0; i < readyIds.length; i++) {
            String id = readyIds[i];
            add(FlatButton.of(Component.translatable("ready.forbiddennpc." + id + ".name"), b_ -> {
                        // Ready NPCs need two clicks. The first click without shift stores this id
                        // and changes the label to a confirm prompt. A second click on the same
                        // button, or a shift-click, imports it. Clicking a different ready button
                        // moves the pending confirm to that one instead.
                        if (!hasShiftDown() && !confirmReady.equals(id)) {
                            confirmReady = id;
                            b_.setMessage(Component.translatable("gui.forbiddennpc.ready.confirm"));
                            return;
                        }
                        confirmReady = "";
                        CompoundTag tag = new CompoundTag();
                        tag.put("ImportPreset", ReadyNpcs.build(
                                id, minecraft.level.registryAccess()));
                        tag.putInt("Open", 1);
                        ClientNpcState.send(tag);
                    })
                    .bounds(i % 2 == 0 ? cx : x2(), y(376 + i / 2 * 24), half(), 20)
                    .tooltip(Tooltip.create(Component.translatable("ready.forbiddennpc." + id + ".about")))
                    .build());
        }
        label(() -> Component.translatable("gui.forbiddennpc.ready.hint"), cx, 426, Panel.MUTED, cw);

        // ======================= ไฟล์ =======================
        section("gui.forbiddennpc.sec.files", 452);
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.files.button"), b_ -> {
                    saveText();
                    minecraft.setScreen(new FilesScreen(this));
                })
                .bounds(cx, y(466), half, 20)
                .style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.files.button_hint")))
                .build());
        // The town builder, beside the files: it returns to this tab.
        add(FlatButton.of(Component.literal("⌂ ").append(Component.translatable("gui.forbiddennpc.town.title")), b_ -> {
                    saveText();
                    minecraft.setScreen(new TownScreen(this));
                })
                .bounds(b, y(466), half, 20).build());
        initGroup(498);
    }

    // กลุ่ม NPC: ตั้งชื่อกลุ่ม + เลือก NPC ใกล้ ๆ แล้วใช้ส่วนที่เลือกกับทั้งกลุ่ม
    private void initGroup(int top) {
        NpcEntity npc = ClientNpcState.selected();
        int half = half();
        int b = x2();
        section("gui.forbiddennpc.sec.group", top);
        top += 14;
        EditBox box = add(new FlatEdit(font, cx, y(top), cw - 26, 20,
                Component.translatable("gui.forbiddennpc.group")));
        box.setMaxLength(32);
        box.setValue(ClientNpcState.data.getString("Group"));
        box.setHint(Component.translatable("gui.forbiddennpc.group").withStyle(ChatFormatting.DARK_GRAY));
        box.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.group_hint")));
        add(FlatButton.of(Component.literal("✔"), b_ -> {
                    // The local copy is updated as well, so the rebuilt screen shows the new
                    // group. The "same group" button then compares against it.
                    ClientNpcState.data.putString("Group", box.getValue().trim());
                    CompoundTag tag = new CompoundTag();
                    tag.putString("Group", box.getValue().trim());
                    ClientNpcState.send(tag);
                    rebuildWidgets();
                })
                .bounds(cx + cw - 22, y(top), 22, 20).style(FlatButton.Style.PRIMARY).build());
        top += 26;
        // Without a selected NPC there is no position to search from, so only the name field is
        // shown.
        if (npc == null) return;

        List<NpcEntity> mates = new ArrayList<>(npc.level().getEntitiesOfClass(
                NpcEntity.class, npc.getBoundingBox().inflate(48), e -> e != npc));
        // Nearest first, so the 16 rows shown are the closest ones.
        mates.sort(Comparator.comparingDouble(e -> e.distanceToSqr(npc)));
        // groupSel is static and outlives this screen, so ids that are no longer near the selected
        // NPC are dropped here. Because this checks every mate, not only the 16 rows shown, a
        // selected NPC past the sixteenth row stays selected and is still sent on apply.
        groupSel.removeIf(id -> mates.stream().noneMatch(e -> e.getId() == id));
        String myGroup = ClientNpcState.data.getString("Group");

        label(() -> Component.translatable("gui.forbiddennpc.group.pick", groupSel.size()),
                cx, top + 4, Panel.MUTED, 0);
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.group.same"), b_ -> {
                    // Matching ignores case. An empty own group never matches, so NPCs without a
                    // group are not picked up as "the same".
                    for (NpcEntity e : mates) if (!myGroup.isEmpty() && myGroup.equalsIgnoreCase(e.getGroup()))
                        groupSel.add(e.getId());
                    rebuildWidgets();
                })
                .bounds(b, y(top), half / 2 + 20, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.group.same_hint"))).build())
                .active = !myGroup.isEmpty();
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.group.none"), b_ -> {
                    groupSel.clear();
                    rebuildWidgets();
                })
                .bounds(b + half / 2 + 22, y(top), half - half / 2 - 22, 18).build());
        top += 22;
        if (mates.isEmpty()) {
            label(() -> Component.translatable("gui.forbiddennpc.group.empty"), cx, top, Panel.DISABLED, cw);
            top += 14;
        }
        // At most 16 nearby NPCs get rows.
        for (int i = 0; i < Math.min(16, mates.size()); i++) {
            NpcEntity e = mates.get(i);
            boolean on = groupSel.contains(e.getId());
            String g = e.getGroup();
            FlatButton row = add(FlatButton.of(Component.literal(on ? "✔ " : "□ ").append(e.getName().copy())
                            .append(Component.literal(g.isEmpty() ? "" : "  [" + g + "]").withStyle(ChatFormatting.GOLD))
                            .append(Component.literal(String.format(Locale.ROOT, "  %.0fm",
                                    Math.sqrt(e.distanceToSqr(npc)))).withStyle(ChatFormatting.DARK_GRAY)),
                    b_ -> {
                        // This toggles the entry. remove returns false when the id was absent, and
                        // then it is added.
                        if (!groupSel.remove(e.getId())) groupSel.add(e.getId());
                        rebuildWidgets();
                    })
                    .bounds(i % 2 == 0 ? cx : b, y(top), half, 18).build());
            row.setSelected(on);
            // Rows fill two columns, so top moves down after each right-hand entry and after the
            // last entry. With 3 mates, it moves after i=1 and again after i=2.
            if (i % 2 == 1 || i == Math.min(16, mates.size()) - 1) top += 20;
        }
        top += 4;
        label(() -> Component.translatable("gui.forbiddennpc.group.parts"), cx, top, Panel.MUTED, 0);
        top += 12;
        // Four columns share cw with three 2-pixel gaps. With cw=200, w=48 and the columns start
        // at offsets 0, 50, 100 and 150.
        int w = (cw - 6) / 4;
        for (int i = 0; i < GROUP_PARTS.length; i++) {
            String part = GROUP_PARTS[i];
            boolean on = groupParts.contains(part);
            FlatButton btn = add(FlatButton.of(Component.literal(on ? "✔ " : "")
                            .append(Component.translatable("gui.forbiddennpc.group.part." + part)),
                    b_ -> {
                        // Same toggle as the NPC rows, applied to the chosen parts.
                        if (!groupParts.remove(part)) groupParts.add(part);
                        rebuildWidgets();
                    })
                    .bounds(cx + i % 4 * (w + 2), y(top + i / 4 * 20), w, 18).build());
            btn.setSelected(on);
        }
        // This leaves room for two rows of part toggles (20 + 20 + 4). With four per row, that
        // fits up to eight parts above the apply button.
        top += 44;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.group.apply", groupSel.size()), b_ -> {
                    CompoundTag tag = new CompoundTag();
                    CompoundTag apply = new CompoundTag();
                    // These are in-world entity ids, the same ones stored in groupSel.
                    apply.putIntArray("Ids", groupSel.stream().mapToInt(Integer::intValue).toArray());
                    ListTag parts = new ListTag();
                    for (String p : groupParts) parts.add(StringTag.valueOf(p));
                    apply.put("Parts", parts);
                    tag.put("GroupApply", apply);
                    ClientNpcState.send(tag);
                })
                .bounds(cx, y(top), cw, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.group.apply_hint")))
                .build()).active = !groupSel.isEmpty() && !groupParts.isEmpty();
    }

    // ======================= แท็บ: รหัส =======================
    private void initCode() {
        int half = half();
        int b = x2();
        section("gui.forbiddennpc.sec.code", 0);
        label(() -> Component.translatable("gui.forbiddennpc.code.intro"), cx, 14, Panel.MUTED, cw);

        // The button sits below the intro however many lines it wraps to, plus an 8-pixel gap.
        int y = 14 + font.wordWrapHeight(
                Component.translatable("gui.forbiddennpc.code.intro"), cw) + 8;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.code.open"), b_ -> {
                    saveText();
                    CodeScreen.open(this);
                })
                .bounds(cx, y(y), cw, 22)
                .style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.code.open_hint")))
                .build());

        y += 28;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.code.copy"), b_ -> {
                    saveText();
                    CodeScreen.copyToClipboard();
                })
                .bounds(cx, y(y), half, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.code.copy_hint")))
                .build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.code.paste"), b_ -> {
                    saveText();
                    codeNote = CodeScreen.applyClipboard();
                    rebuildWidgets();
                })
                .bounds(b, y(y), half, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.code.paste_hint")))
                .build());

        y += 22;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.code.book"),
                        b_ -> minecraft.setScreen(new CodeBookScreen(this, null)))
                .bounds(cx, y(y), cw, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.code.book_hint")))
                .build());

        y += 22;
        // The note from the last paste is shown only when it has text. It is copied to a local for
        // the label supplier.
        if (!this.codeNote.getString().isEmpty()) {
            Component note = this.codeNote;
            label(() -> note, cx, y, Panel.TITLE, cw);
            y += font.wordWrapHeight(note, cw) + 4;
        }

        y += 6;
        section("gui.forbiddennpc.sec.code_what", y);
        y += 14;
        label(() -> Component.translatable("gui.forbiddennpc.code.what"), cx, y, Panel.MUTED, cw);
    }

    // NPC ใหม่ที่ยังไม่ถูกแก้ไข: ชื่อเดิม ไม่มีสกิน บทสนทนา การค้า หรือสคริปต์
    private boolean fresh() {
        CompoundTag d = ClientNpcState.data;
        NpcEntity npc = ClientNpcState.selected();
        // NPCs listed in NO_WIZARD never count as fresh.
        if (npc == null || NO_WIZARD.contains(npc.getId())) return false;
        // List type 10 is the NBT compound type, so these check for empty lists of compound
        // entries.
        return "NPC".equals(d.getString("Name")) && npc.getSkin().isEmpty()
                && d.getCompound("Dialog").getList("Nodes", 10).isEmpty()
                && !d.getBoolean("HasTrades")
                && d.getList("Scripts", 10).isEmpty();
    }

    /**
     * 「主页」：预置向导（仅全新 NPC）、分区磁贴、检查单、速记，以及底部按钮。
     */
    private void initHome() {
        CompoundTag s = ClientNpcState.data;
        int y = 0;
        int hw = half();
        // ---- 预置向导（仅全新 NPC）：一键导入预置 ----
        if (fresh()) {
            section("gui.forbiddennpc.wizard.title", y); y += 14;
            label(() -> Component.translatable("gui.forbiddennpc.wizard.hint"), cx, y, Panel.MUTED, cw);
            y += font.wordWrapHeight(Component.translatable("gui.forbiddennpc.wizard.hint"), cw) + 4;
            String[] ids = ReadyNpcs.IDS;
            // One extra column is kept for the "blank start" button. With cw 400 and three
            // presets, bw is (400 - 12) / 4 = 97.
            int cols = ids.length + 1, bw = (cw - 4 * (cols - 1)) / cols;
            for (int i = 0; i < ids.length; i++) {
                final String id = ids[i];
                add(FlatButton.of(Component.translatable("ready.forbiddennpc." + id + ".name"), b -> {
                    CompoundTag out = new CompoundTag();
                    out.put("ImportPreset", ReadyNpcs.build(id, minecraft.level.registryAccess()));
                    out.putInt("Open", 1);              // 导入后附带 Open 标记
                    ClientNpcState.lastTab = -1;
                    ClientNpcState.send(out);
                }).bounds(cx + i * (bw + 4), y(y), bw, 22).style(FlatButton.Style.PRIMARY)
                        .tooltip(Tooltip.create(Component.translatable("ready.forbiddennpc." + id + ".about"))).build());
            }
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.wizard.empty"), b -> {
                NpcEntity e = ClientNpcState.selected();
                // The set is static and keyed by entity id, so the choice lasts across reopening
                // the screen in the same client session.
                if (e != null) NO_WIZARD.add(e.getId());
                rebuildWidgets();
            }).bounds(cx + ids.length * (bw + 4), y(y), bw, 22).build());
            y += 32;
        }

        // ---- 大分区磁贴（点开＝进该分区上次停的二级页）----
        int cols = cw >= 440 ? 3 : 2;
        // With cw 440 and 3 columns, each tile is (440 - 12) / 3 = 142 wide.
        int tw = (cw - 6 * (cols - 1)) / cols, th = 82;
        // Badges are read by CATS index, so this array's order must match CATS and be at least as
        // long.
        Supplier<Component>[] badges = homeBadges(s);
        for (int i = 0; i < CATS.length; i++) {
            Cat c = CATS[i];
            int col = i % cols, row = i / cols;
            add(new Tile(cx + col * (tw + 6), y(y + row * (th + 6)), tw, th, c.icon, c.color,
                    Component.translatable("gui.forbiddennpc.cat." + c.id),
                    Component.translatable("gui.forbiddennpc.cat." + c.id + "_hint"),
                    badges[i], () -> openSub(lastSub(c))));
        }
        // This rounds up to whole rows. For example, 5 categories in 2 columns take 3 rows of 88
        // px, plus a 6 px gap.
        y += ((CATS.length + cols - 1) / cols) * (th + 6) + 6;

        // ---- ⚠ 检查单：完成态→绿✔ 不完成→琥珀⚠（必做）/灰○（随你），点进即改 ----
        section("gui.forbiddennpc.check.title", y); y += 14;
        NpcEntity ent = ClientNpcState.selected();
        // In getList, type 10 means compound tags. Elements of other types are not counted.
        int nodes = s.getCompound("Dialog").getList("Nodes", 10).size();
        int convos = 0; net.minecraft.nbt.ListTag scr = s.getList("Scripts", 10);
        // Scripts that contain Convo count as conversations. All other scripts are counted
        // separately as plain scripts.
        for (int i = 0; i < scr.size(); i++) if (scr.getCompound(i).contains("Convo")) convos++;
        // [文案键, 是否已完成, 是否必做, 点它去哪页]
        Object[][] checks = {
                {"name",  !"NPC".equals(s.getString("Name")) && !s.getString("Name").isBlank(), true, CATS[0].subs[0]},
                {"skin",  ent != null && !ent.getSkin().isEmpty(),                               true, CATS[1].subs[0]},
                {"talk",  nodes > 0 || !s.getString("Greeting").isEmpty() || convos > 0,         true, CATS[3].subs[0]},
                {"life",  ClientNpcState.path().size() > 0 || !s.getCompound("Schedule").getList("Entries", 10).isEmpty(), true, CATS[2].subs[2]},
                {"trade", s.getBoolean("HasTrades"),                                              false, CATS[3].subs[1]},
                {"scripts", (scr.size() - convos) > 0,                                            false, CATS[4].subs[0]}};
        for (int ci = 0; ci < checks.length; ci++) {
            Object[] c = checks[ci];
            boolean done = (boolean) c[1]; boolean req = (boolean) c[2]; Sub to = (Sub) c[3];
            String mk = done ? "✔ " : (req ? "⚠ " : "○ ");
            ChatFormatting col = done ? ChatFormatting.GREEN : (req ? ChatFormatting.GOLD : ChatFormatting.GRAY);
            add(FlatButton.of(
                    Component.literal(mk).withStyle(col)
                            .append(Component.translatable("gui.forbiddennpc.check." + c[0] + (done ? "_ok" : ""))
                                    .withStyle(done ? ChatFormatting.GRAY : ChatFormatting.WHITE)),
                    b -> openSub(to))
                    .bounds(ci % 2 == 0 ? cx : x2(), y(y), hw, 18).style(FlatButton.Style.GHOST)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.check.go"))).build());
            // Checks sit two per row, and the row advances only after the right-hand item. An odd
            // count leaves the last row without the 20 px step.
            if (ci % 2 == 1) y += 20;
        }
        y += 8;

        // ---- 📌 速记：点一下跳回该条（页签+子页+滚动位置，并高亮闪一下）----
        java.util.List<String> pinsList = UiPrefs.pins();
        section("gui.forbiddennpc.pins.title", y); y += 14;
        if (pinsList.isEmpty()) {
            label(() -> Component.translatable("gui.forbiddennpc.pins.empty"), cx, y, Panel.DISABLED, cw);
            y += font.wordWrapHeight(Component.translatable("gui.forbiddennpc.pins.empty"), cw) + 6;
        }
        for (int i = 0; i < pinsList.size(); i++) {
            // The limit of 4 keeps any '|' in the label inside parts[3]. Entries with fewer than
            // four parts are skipped. The first three parts are parsed as integers.
            String[] parts = pinsList.get(i).split("\\|", 4);
            if (parts.length < 4) continue;
            int pt = Integer.parseInt(parts[0]), pl = Integer.parseInt(parts[1]), prel = Integer.parseInt(parts[2]);
            // Pins whose tab index no longer falls inside TABS are skipped.
            if (pt < 0 || pt >= TABS.length) continue;
            Cat cat = CATS[catOf(pt)];
            add(FlatButton.of(
                    Component.literal("★ ").withColor(cat.color & 0xFFFFFF)
                            .append(Component.literal(parts[3]).withStyle(ChatFormatting.WHITE))
                            .append(Component.literal("  · ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(Component.translatable("gui.forbiddennpc.cat." + cat.id).withStyle(ChatFormatting.GRAY)),
                    b -> {
                        saveText(); home = false;
                        this.tab = pt;
                        // Pins from tabs other than the look tab store -1, which leaves the
                        // current look sub-page unchanged.
                        if (pl >= 0) lookSub = pl;
                        ClientNpcState.lastTab = pt;
                        rebuildWidgets();
                        // The widget list is rebuilt first so that baseY holds the new positions
                        // before scrolling. The view stops 30 px above the pinned widget, so a
                        // base Y of 140 scrolls to 110. A base Y below 30 clamps to 0.
                        scroll = Math.max(0, prel - 30);
                        applyScroll();
                        // The pinned row is highlighted for 1.8 seconds after the jump.
                        flashRel = prel; flashUntil = System.currentTimeMillis() + 1800;
                    })
                    .bounds(i % 2 == 0 ? cx : x2(), y(y), hw, 18).build());
            // Unlike the checks, the last pin also ends its row when the count is odd.
            if (i % 2 == 1 || i == pinsList.size() - 1) y += 20;
        }
        y += 8;

        // ---- 底部：测试模式 / 历史 / 全部NPC ----
        int bw3 = (cw - 8) / 3;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.home.test"), b -> TestMode.toggle())
                .bounds(cx, y(y), bw3, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.home.test_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.home.history"), b -> { saveText(); edit("History", true); })
                .bounds(cx + bw3 + 4, y(y), bw3, 20).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.home.list"), b -> { saveText(); ClientNpcState.requestList(); })
                .bounds(cx + 2 * (bw3 + 4), y(y), bw3, 20).build());
        y += 28;

        label(() -> Component.translatable("gui.forbiddennpc.home.keys"), cx, y, Panel.DISABLED, cw);
    }

    /** 速记键：页签|外观子页（非外观页为 -1）|控件基准 Y */
    private String pinKey(net.minecraft.client.gui.components.AbstractWidget w) {
        // For example, tab 1 with look sub-page 2 and base Y 140 gives "1|2|140". A widget missing
        // from baseY gives "null" as its last part.
        return tab + "|" + (tab == 1 ? lookSub : -1) + "|" + baseY.get(w);
    }

    /** 这组件是否已在速记里（按键前缀判断） */
    private boolean pinned(net.minecraft.client.gui.components.AbstractWidget w) {
        // The trailing '|' makes "1|2|14" not match a pin stored as "1|2|140|…".
        String prefix = pinKey(w) + "|";
        for (String p : UiPrefs.pins()) if (p.startsWith(prefix)) return true;
        return false;
    }

    /** 钉入 / 取消速记（文案取控件文字，空输入框用通用字样；最多保留 12 条） */
    private void togglePin(net.minecraft.client.gui.components.AbstractWidget w) {
        java.util.List<String> pins = new java.util.ArrayList<>(UiPrefs.pins());
        String prefix = pinKey(w) + "|";
        // If a matching pin was removed, the call unpins and adds nothing.
        boolean was = pins.removeIf(p -> p.startsWith(prefix));
        if (!was) {
            String txt = w.getMessage().getString();
            if (txt.isBlank() && w instanceof EditBox) txt = Component.translatable("gui.forbiddennpc.pins.field").getString();
            // Replacing '|' keeps the stored entry at exactly four '|'-separated fields.
            txt = txt.replace("|", "/");
            // Labels longer than 40 characters are cut to 40 and end with an ellipsis.
            if (txt.length() > 40) txt = txt.substring(0, 40) + "…";
            // Once there are more than 12 pins, the oldest ones at the front are dropped.
            pins.add(prefix + txt);
            while (pins.size() > 12) pins.remove(0);
        }
        UiPrefs.setPins(pins);
        minecraft.player.displayClientMessage(Component.translatable(
                was ? "msg.forbiddennpc.unpinned" : "msg.forbiddennpc.pinned"), true);
    }

    /** 各分区磁贴上的摘要角标。 */
    @SuppressWarnings("unchecked")
    private Supplier<Component>[] homeBadges(CompoundTag s) {
        int nodes = s.getCompound("Dialog").getList("Nodes", 10).size();
        int trades = (int) s.getList("TradeRows", 10).stream().filter(t -> ((CompoundTag) t).getBoolean("Valid")).count();
        int quests = s.getList("Quests", 10).size();
        int entries = s.getCompound("Schedule").getList("Entries", 10).size();
        int paths = ClientNpcState.path().size();
        net.minecraft.nbt.ListTag sc = s.getList("Scripts", 10);
        int ok = 0, bins = 0;            // 普通剧本 / 对话剧本（含 Convo）
        for (int i = 0; i < sc.size(); i++) {
            if (sc.getCompound(i).contains("Convo")) bins++;
            else ok++;
        }
        String skinName = "";
        NpcEntity ent = ClientNpcState.selected();
        if (ent != null) skinName = NpcSkins.label(ent.getSkin());  // 外观：皮肤名
        int okC = ok, binsC = bins;
        String skinC = skinName;
        String title = s.getString("Title");
        String group = s.getString("Group");
        // This is a raw generic array, which is why the unchecked warning is suppressed. Its
        // entries are ordered like CATS.
        return new Supplier[]{
                () -> Component.literal(title.isEmpty() ? "" : title)
                        .append(group.isEmpty() ? "" : "  [" + group + "]"),                 // 身份：头衔+阵营
                () -> Component.translatable("gui.forbiddennpc.home.b.look", skinC),               // 外观：皮肤名
                () -> Component.translatable("gui.forbiddennpc.home.b.behavior", paths, entries),  // 行为：路径点数×作息条目数
                () -> Component.translatable("gui.forbiddennpc.home.b.talk",                       // 对话：节点数/交易行数/任务数
                        nodes, trades, quests),
                () -> Component.translatable("gui.forbiddennpc.home.b.logic", okC, binsC),         // 逻辑：普通剧本数×对话剧本数
                () -> Component.translatable("gui.forbiddennpc.home.b.studio"),
                () -> Component.translatable("gui.forbiddennpc.home.b.tools")};
    }

    /**
     * Builds the stall tab top to bottom. y is the running content offset and grows by 24 per
     * control row, 22 per text row and 30 before a new section. Most controls write their value
     * into ClientNpcState.data and also send a tag holding only the changed key, so the local copy
     * already matches what the server is told.
     */
    private void initStall() {
        int h = half();
        NpcEntity e = ClientNpcState.selected();

        // ⚙ 거래 창 설정
        section("gui.forbiddennpc.sec.stall", 0);
        MutableComponent intro = Component.translatable("gui.forbiddennpc.stall.intro");
        label(() -> intro, cx, 14, Panel.MUTED, cw);
        // The first row starts below the wrapped intro text, not at a fixed offset. For example,
        // an intro that wraps to two 9-pixel lines gives y = 20 + 18 = 38.
        int y = 20 + font.wordWrapHeight(intro, cw);

        // The toggle is on only when TradeLayout is exactly "WORLD". A missing key or any other
        // value shows it as off, and switching it off writes "LIST".
        FlatCycle<Boolean> lay = add(FlatCycle.onOffBuilder("WORLD".equals(ClientNpcState.data.getString("TradeLayout")))
                .create(cx, y(y), h, 20, Component.translatable("gui.forbiddennpc.stall.use"),
                        (c, b) -> { CompoundTag d = new CompoundTag(); d.putString("TradeLayout", b ? "WORLD" : "LIST");
                            ClientNpcState.data.putString("TradeLayout", d.getString("TradeLayout")); ClientNpcState.send(d); }));
        lay.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.use_hint")));
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.setup"),
                b -> { saveText(); if (e != null) StallRec.start(e, this); })
                .bounds(x2(), y(y), h, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.setup_hint"))).build());
        y += 24;
        // A missing StallGlide key falls back to 1.2, which lies inside the slider's 0.2 to 5.0
        // range.
        float sg0 = ClientNpcState.data.contains("StallGlide") ? ClientNpcState.data.getFloat("StallGlide") : 1.2f;
        add(new ValueSlider(cx, y(y), h, 0.2, 5.0, 0.1, sg0,
                v -> Component.translatable("gui.forbiddennpc.stall.glide", String.format(java.util.Locale.ROOT, "%.1f", v)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("StallGlide", (float) v);
                    ClientNpcState.data.putFloat("StallGlide", (float) v); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.glide_hint")));

        FlatButton prev = add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.preview_btn"),
                b -> { saveText(); if (e != null) StallScreen.preview(e, this); })
                .bounds(x2(), y(y), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.preview_hint"))).build());
        // With no selected NPC the goods list is empty. That disables preview and design and shows
        // the empty message in the goods section.
        List<StallRender.Good> goods = e == null ? List.of() : StallRender.goods(e);
        prev.active = !goods.isEmpty();
        y += 24;

        // 진열 디자이너 열기
        FlatButton des = add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.design_btn"),
                b -> { saveText(); if (e != null) StallScreen.design(e, this); })
                .bounds(cx, y(y), cw, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.design_hint"))).build());
        des.active = !goods.isEmpty();
        y += 24;

        // 나만의 거래 창 디자이너 열기 — 무대 / 카트 모드.
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.own_bar"),
                b -> { saveText(); minecraft.setScreen(new ShopDesignerScreen(this, ShopDesignerScreen.Mode.STALL)); })
                .bounds(cx, y(y), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.own_bar_hint"))).build());
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.own_cart"),
                b -> { saveText(); minecraft.setScreen(new ShopDesignerScreen(this, ShopDesignerScreen.Mode.CART)); })
                .bounds(x2(), y(y), h, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.own_cart_hint"))).build());
        y += 24;
        // 카트 / 짐 자동 정리
        add(stallToggle(cx, y, h, "StallCartOwn", "cartown", false));
        add(stallToggle(x2(), y, h, "StallPackAuto", "packauto", true));
        y += 24;
        // 무대 패널 / 구매 방식 / 물건 고르기
        add(stallCycle(cx, y, h, "StallPanel", NpcTrades.STALL_PANELS, "panel"));
        add(stallCycle(x2(), y, h, "StallBuy", NpcTrades.STALL_BUYS, "buy"));
        y += 24;
        add(stallCycle(cx, y, h, "StallPick", NpcTrades.STALL_PICKS, "pick"));
        // 말풍선 표시 (기본 켬)
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("StallBubble")
                        || ClientNpcState.data.getBoolean("StallBubble"))
                .create(x2(), y(y), h, 20, Component.translatable("gui.forbiddennpc.stall.bubble"),
                        (c, b) -> { CompoundTag d = new CompoundTag(); d.putBoolean("StallBubble", b);
                            ClientNpcState.data.putBoolean("StallBubble", b); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bubble_hint")));
        y += 24;
        // 구매 연출 / 사운드 / 효과 / 수량
        add(stallCycle(cx, y, h, "BuyAnim", NpcTrades.BUY_ANIMS, "anim"));
        add(stallCycle(x2(), y, h, "BuySound", NpcTrades.BUY_SOUNDS, "sound"));
        y += 24;
        add(stallCycle(cx, y, h, "StallFx", NpcTrades.STALL_FXS, "fx"));
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("StallQty")
                        || ClientNpcState.data.getBoolean("StallQty"))
                .create(x2(), y(y), h, 20, Component.translatable("gui.forbiddennpc.stall.qty"),
                        (c, b) -> { CompoundTag d = new CompoundTag(); d.putBoolean("StallQty", b);
                            ClientNpcState.data.putBoolean("StallQty", b); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.qty_hint")));
        y += 24;
        add(stallCycle(cx, y, cw, "StallOutStyle", NpcTrades.Stand.OUT_STYLES, "ostyle"));
        y += 24;
        add(stallCycle(cx, y, h, "StallIntro", NpcTrades.STALL_INTROS, "sintro"));
        add(stallToggle(x2(), y, h, "BStats", "bstats", true));
        y += 24;
        add(stallToggle(cx, y, h, "StockPile", "pile", true));
        y += 30;

        // ⚙ 가격·특매
        section("gui.forbiddennpc.sec.stall_prices", y);
        y += 14;
        add(stallToggle(cx, y, h, "DealOn", "deal", false));
        add(stallInt(x2(), y, h, "DealPct", 5, 90, 5, 20, "deal_pct"));
        y += 24;
        add(stallInt(cx, y, h, "NightPct", -50, 100, 5, 0, "night_pct"));
        add(stallInt(x2(), y, h, "HappyPct", 0, 90, 5, 0, "happy_pct"));
        y += 24;
        add(stallInt(cx, y, h, "LoyalAfter", 0, 100, 1, 0, "loyal_after"));
        add(stallInt(x2(), y, h, "LoyalPct", 1, 90, 1, 10, "loyal_pct"));
        y += 24;
        add(stallToggle(cx, y, h, "Haggle", "haggle", false));
        add(stallInt(x2(), y, h, "HaggleChance", 0, 100, 5, 35, "haggle_chance"));
        y += 24;
        add(stallInt(cx, y, h, "HagglePct", 1, 50, 1, 15, "haggle_pct"));
        y += 30;

        // ⚙ 무대 말
        section("gui.forbiddennpc.sec.stall_talk", y);
        y += 14;
        add(stallToggle(cx, y, h, "ByeOn", "bye", false));
        y += 24;
        // Each pair is an NBT key and its translation suffix. tk is a fresh array per pass, so
        // each responder writes to its own key.
        for (String[] tk : new String[][]{{"HelloText", "hello_text"}, {"ByeBought", "bye_bought"}, {"ByeLeft", "bye_left"}}) {
            FlatEdit ed = add(new FlatEdit(font, cx, y(y), cw, 18,
                    Component.translatable("gui.forbiddennpc.stall." + tk[1])));
            ed.setMaxLength(300);
            ed.setHint(Component.translatable("gui.forbiddennpc.stall." + tk[1]));
            // Text already typed in stallTexts wins over server data, even an empty string, so
            // edits survive a rebuild of the tab before they are saved.
            ed.setValue(stallTexts.containsKey(tk[0]) ? stallTexts.get(tk[0])
                    : ClientNpcState.data.getString(tk[0]));
            ed.setResponder(s -> stallTexts.put(tk[0], s));
            ed.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + tk[1] + "_tip")));
            y += 22;
        }
        add(stallToggle(cx, y, h, "ShoutOn", "shout", false));
        add(stallInt(x2(), y, h, "ShoutRange", 3, 24, 1, 8, "shout_range"));
        y += 24;
        add(stallInt(cx, y, h, "ShoutEvery", 10, 600, 10, 60, "shout_every"));
        y += 24;
        FlatEdit se = add(new FlatEdit(font, cx, y(y), cw, 18,
                Component.translatable("gui.forbiddennpc.stall.shout_text")));
        se.setMaxLength(400);
        se.setHint(Component.translatable("gui.forbiddennpc.stall.shout_text"));
        se.setValue(stallTexts.containsKey("ShoutText") ? stallTexts.get("ShoutText")
                : ClientNpcState.data.getString("ShoutText"));
        se.setResponder(s -> stallTexts.put("ShoutText", s));
        se.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.shout_text_tip")));
        y += 30;

        // 창고 연결
        section("gui.forbiddennpc.sec.stall_stock", y);
        y += 14;
        // StockChest is a packed BlockPos long. It is unpacked once per coordinate for the chest
        // line.
        boolean hasChest = ClientNpcState.data.contains("StockChest");
        MutableComponent chestLine = hasChest
                ? Component.translatable("gui.forbiddennpc.stall.chest_at",
                        BlockPos.of(ClientNpcState.data.getLong("StockChest")).getX(),
                        BlockPos.of(ClientNpcState.data.getLong("StockChest")).getY(),
                        BlockPos.of(ClientNpcState.data.getLong("StockChest")).getZ())
                : Component.translatable("gui.forbiddennpc.stall.chest_none");
        MutableComponent howTip = Component.translatable("gui.forbiddennpc.stall.chest_help");
        // When the unlink button shares this row, the label width shrinks by 80: 76 for the button
        // plus a 4-pixel gap.
        label(() -> chestLine, cx, y, hasChest ? Panel.TEXT : Panel.MUTED, hasChest ? cw - 80 : cw);
        if (hasChest) add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.chest_unlink"), b -> {
            CompoundTag sub = new CompoundTag(); sub.putString("Op", "chest"); sub.putBoolean("Clear", true);
            CompoundTag d = new CompoundTag(); d.put("Stall", sub);
            // The key is removed locally so the chest line changes, and rebuildOnData is set
            // because these widgets are built once and do not update on their own.
            ClientNpcState.data.remove("StockChest"); ClientNpcState.send(d); rebuildOnData = true;
        }).bounds(cx + cw - 76, y(y - 4), 76, 18).style(FlatButton.Style.DANGER).build());
        y += 18;
        // rich returns the y below the text it drew. Two pixels are added as a gap.
        y = rich(howTip.getString(), y) + 2;

        // 📊 판매 통계 — 리셋 가능.
        section("gui.forbiddennpc.sec.stall_stats", y);
        y += 14;
        CompoundTag stats = ClientNpcState.data.getCompound("StallStats");
        // A missing StallStats tag reads as empty, so Total is 0 and only the "none" line is
        // shown.
        if (stats.getInt("Total") == 0) {
            label(() -> Component.translatable("gui.forbiddennpc.stall.stats_none"), cx, y, Panel.MUTED, cw); y += 16;
        } else {
            int total = stats.getInt("Total");
            label(() -> Component.translatable("gui.forbiddennpc.stall.stats_total", total), cx, y, Panel.TEXT, cw); y += 14;
            for (Component line : statTop(stats.getCompound("Sold"), 5, "gui.forbiddennpc.stall.stats_sold")) {
                label(() -> line, cx, y, Panel.TEXT, cw); y += 12;
            }
            for (Component line : statTop(stats.getCompound("Earned"), 4, "gui.forbiddennpc.stall.stats_earned")) {
                label(() -> line, cx, y, 0xFFFFD27F, cw); y += 12;
            }
            CompoundTag byp = stats.getCompound("Buyers");
            // Buyers maps a name to a purchase count. Sorting is by count, highest first, and the
            // stable list sort keeps ties in key-set order.
            List<String> names = new ArrayList<>(byp.getAllKeys());
            names.sort((a, b) -> byp.getInt(b) - byp.getInt(a));   // 많이 산 순 상위 3명
            // At most three buyers are shown, or fewer when the tag holds fewer names.
            for (int i = 0; i < Math.min(3, names.size()); i++) {
                String nm = names.get(i); int n = byp.getInt(nm);
                label(() -> Component.translatable("gui.forbiddennpc.stall.stats_buyer", nm, n), cx, y, 0xFF8FD18F, cw); y += 12;
            }
            add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.stats_reset"), b -> {
                CompoundTag sub = new CompoundTag(); sub.putString("Op", "stats_reset");
                CompoundTag d = new CompoundTag(); d.put("Stall", sub);
                // Local stats are dropped right away, and rebuildOnData is set so the stats
                // section is built again.
                ClientNpcState.data.remove("StallStats"); ClientNpcState.send(d); rebuildOnData = true;
            }).bounds(cx, y(y + 2), h, 18).style(FlatButton.Style.DANGER).build());
            y += 24;
        }

        // 진열 배치 템플릿 — 전용 화면에서 편집.
        y += 6;
        section("gui.forbiddennpc.sec.stall_tpl", y);
        y += 14;
        add(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.tpl_open"), b -> {
            saveText();
            if (e != null) minecraft.setScreen(new StallTemplateScreen(this, e.getId()));
        }).bounds(cx, y(y), h, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.tpl_open_hint"))).build());
        y += 30;
        section("gui.forbiddennpc.sec.stall_bar", y);
        y += 14;
        add(stallCycle(cx, y, h, "PanelStyle", NpcTrades.PANEL_STYLES, "pstyle"));
        add(stallCycle(x2(), y, h, "PanelAccent", NpcTrades.PANEL_ACCENTS, "paccent"));
        y += 24;
        add(stallColor(cx, y, h, "PanelBg", "pbg", 0xFF181B22));
        add(stallColor(x2(), y, h, "PanelAccentC", "paccentc", 0xFF3FA36A));
        y += 24;
        add(stallCycle(cx, y, h, "PanelPos", NpcTrades.PANEL_POSES, "ppos"));
        FlatEdit buyE = add(new FlatEdit(font, x2(), y(y) + 1, h, 18,
                Component.translatable("gui.forbiddennpc.stall.buy_text")));
        buyE.setMaxLength(24);
        buyE.setHint(Component.translatable("gui.forbiddennpc.stall.buy_text_hint"));
        // A null buyTextValue means the box was never edited, so the server value is used. An
        // empty string typed by the user still takes priority.
        buyE.setValue(buyTextValue != null ? buyTextValue : ClientNpcState.data.getString("BuyText"));
        buyE.setResponder(s -> buyTextValue = s);
        buyE.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.buy_text_tip")));
        y += 24;
        // 거래 창 스케일·투명도 — 기본 1.0.
        float panS = ClientNpcState.data.contains("PanelScale") ? ClientNpcState.data.getFloat("PanelScale") : 1.0f;
        // The label shows the scale as a percent, for example 0.65 shows as 65.
        add(new ValueSlider(cx, y(y), h, 0.6, 1.6, 0.05, panS,
                v -> Component.translatable("gui.forbiddennpc.stall.pscale", Math.round(v * 100)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("PanelScale", (float) v);
                    ClientNpcState.data.putFloat("PanelScale", (float) v); ClientNpcState.send(d); }));
        float panA = ClientNpcState.data.contains("PanelAlpha") ? ClientNpcState.data.getFloat("PanelAlpha") : 1.0f;
        add(new ValueSlider(x2(), y(y), h, 0.25, 1.0, 0.05, panA,
                v -> Component.translatable("gui.forbiddennpc.stall.palpha", Math.round(v * 100)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("PanelAlpha", (float) v);
                    ClientNpcState.data.putFloat("PanelAlpha", (float) v); ClientNpcState.send(d); }));
        y += 30;

        // ⚙ NPC 말풍선
        section("gui.forbiddennpc.sec.stall_bubble", y);
        y += 14;
        add(stallCycle(cx, y, h, "BubbleStyle", NpcTrades.BUBBLE_STYLES, "bstyle"));
        add(FlatCycle.onOffBuilder(!ClientNpcState.data.contains("BubbleName")
                        || ClientNpcState.data.getBoolean("BubbleName"))
                .create(x2(), y(y), h, 20, Component.translatable("gui.forbiddennpc.stall.bname"),
                        (c, b) -> { CompoundTag d = new CompoundTag(); d.putBoolean("BubbleName", b);
                            ClientNpcState.data.putBoolean("BubbleName", b); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bname_hint")));
        y += 24;
        float bsz0 = ClientNpcState.data.contains("BubbleSize") ? ClientNpcState.data.getFloat("BubbleSize") : 1.0f;
        add(new ValueSlider(cx, y(y), h, 0.5, 2.5, 0.05, bsz0,
                v -> Component.translatable("gui.forbiddennpc.stall.bsize", String.format(java.util.Locale.ROOT, "%.2f", v)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("BubbleSize", (float) v);
                    ClientNpcState.data.putFloat("BubbleSize", (float) v); ClientNpcState.send(d); }));
        // BubbleY has no default check, so a missing key reads as 0.0.
        add(new ValueSlider(x2(), y(y), h, -0.5, 2.0, 0.05,
                ClientNpcState.data.getFloat("BubbleY"),
                v -> Component.translatable("gui.forbiddennpc.stall.by", String.format(java.util.Locale.ROOT, "%+.2f", v)),
                v -> { CompoundTag d = new CompoundTag(); d.putFloat("BubbleY", (float) v);
                    ClientNpcState.data.putFloat("BubbleY", (float) v); ClientNpcState.send(d); }));
        y += 24;
        add(stallToggle(cx, y, h, "BubbleBold", "bbold", false));
        add(stallToggle(x2(), y, h, "BubbleShadow", "bshadow", false));
        y += 24;
        add(stallColor(cx, y, h, "BubbleFill", "bfill", 0xFF101318));
        add(stallColor(x2(), y, h, "BubbleFill2", "bfill2", 0xFF2A3140));
        y += 24;
        add(stallColor(cx, y, h, "BubbleBorder", "bborder", 0xFFFFFFFF));
        add(stallColor(x2(), y, h, "BubbleTextC", "btextc", 0xFFFFFFFF));
        y += 24;
        add(stallColor(cx, y, h, "BubblePriceC", "bpricec", 0xFFFFD27F));
        // 투명도 — 2.5% 미만이면 -1(자동)로 저장.
        float ba0 = ClientNpcState.data.contains("BubbleAlpha") ? ClientNpcState.data.getFloat("BubbleAlpha") : -1f;
        add(new ValueSlider(x2(), y(y), h, 0.0, 1.0, 0.05, ba0 < 0 ? 0.0 : ba0,
                v -> v < 0.025 ? Component.translatable("gui.forbiddennpc.stall.balpha_auto")
                        : Component.translatable("gui.forbiddennpc.stall.balpha", Math.round(v * 100)),
                v -> { CompoundTag d = new CompoundTag();
                    // Values below 0.025, half of one 0.05 step, are saved as -1 (automatic). So
                    // the slider at 0.0 stores -1, and the lowest explicit alpha is 0.05.
                    float sv = v < 0.025 ? -1f : (float) v; d.putFloat("BubbleAlpha", sv);
                    ClientNpcState.data.putFloat("BubbleAlpha", sv); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.balpha_hint")));
        y += 24;
        // -1 means automatic rounding. The label switches to "auto" below -0.5, so only the -1
        // step shows as automatic.
        int bru = ClientNpcState.data.contains("BubbleRound") ? ClientNpcState.data.getInt("BubbleRound") : -1;
        add(new ValueSlider(cx, y(y), h, -1, 5, 1, bru,
                v -> v < -0.5 ? Component.translatable("gui.forbiddennpc.stall.bround_auto")
                        : Component.translatable("gui.forbiddennpc.stall.bround", (int) Math.round(v)),
                v -> { CompoundTag d = new CompoundTag(); d.putInt("BubbleRound", (int) Math.round(v));
                    ClientNpcState.data.putInt("BubbleRound", (int) Math.round(v)); ClientNpcState.send(d); }))
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.bround_hint")));
        y += 30;

        // ⚙ 진열 물건 — 클릭하면 편집, ✖는 제거.
        section("gui.forbiddennpc.sec.stall_goods", y);
        y += 14;
        if (goods.isEmpty()) {
            label(() -> Component.translatable("gui.forbiddennpc.stall.none"), cx, y, Panel.MUTED, cw);
            y += 20;
        }
        for (StallRender.Good g : goods) {
            int slot = g.slot();
            // Each row leaves 26 pixels for the 22-wide remove button and a 4-pixel gap.
            final int ROW_W = cw - 26;
            // Slots are shown counting from 1, so slot 0 is labelled #1.
            add(FlatButton.of(Component.literal("#" + (slot + 1) + "  ").append(g.item().getHoverName())
                    .append("  \u00B7  ").append(StallRender.price(g)),
                    b -> { saveText(); if (e != null) minecraft.setScreen(new StallEditScreen(e, slot, this)); })
                    .bounds(cx, y(y), ROW_W, 20).item(g.item()).build());
            add(FlatButton.of(Component.literal("\u2716"), b -> {
                CompoundTag sub = new CompoundTag();
                // Only the slot index is sent and the local data is left alone. The row disappears
                // once rebuildOnData triggers a rebuild.
                sub.putString("Op", "remove"); sub.putInt("S", slot);
                CompoundTag d = new CompoundTag(); d.put("Stall", sub);
                ClientNpcState.send(d); rebuildOnData = true;
            }).bounds(cx + cw - 22, y(y), 22, 20).style(FlatButton.Style.DANGER)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.remove_hint"))).build());
            y += 22;
        }
        y += 6;
        section("gui.forbiddennpc.sec.stall_how", y);
        y += 14;
        rich(Component.translatable("gui.forbiddennpc.stall.how").getString(), y);
    }

	/** A stall colour row: pick a colour in the picker, or reset it to -1 (no override). */
	private ColorRow stallColor(int x, int i, int w, String key, String name, int def) {
		// An unset key reads as -1, meaning no override. The swatch then shows 0, and the picker
		// opens on def. A stored value is shown with full alpha forced on.
		int cur = ClientNpcState.data.contains(key) ? ClientNpcState.data.getInt(key) : -1;
		ColorRow row = new ColorRow(x, y(i), w, 20, Component.translatable("gui.forbiddennpc.stall." + name), cur == -1 ? 0 : 0xFF000000 | cur, true, () -> {
			// Pending text is saved before this screen is replaced by the picker.
			saveText();
			minecraft.setScreen(new ColorPickerScreen(this, cur == -1 ? def : 0xFF000000 | cur, false, picked -> {
				// -1 from the picker passes through as a reset. Any other colour is cut to 24-bit
				// RGB, so 0xFF3366CC is stored as 0x3366CC.
				int rgb = picked == -1 ? -1 : picked & 0xFFFFFF;
				var st = new CompoundTag();
				st.putInt(key, rgb);
				// The local copy is updated along with the send, so the widgets read the new value
				// without waiting for a reply.
				ClientNpcState.data.putInt(key, rgb);
				ClientNpcState.send(st);
			}));
		}, () -> {
			var st = new CompoundTag();
			st.putInt(key, -1);
			ClientNpcState.data.putInt(key, -1);
			ClientNpcState.send(st);
			// Resetting stays on this screen, so the widgets are flagged to rebuild when data next
			// arrives.
			rebuildOnData = true;
		});
		row.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.color_free_hint")));
		return row;
	}

	/** A stall on/off toggle, falling back to {@code def} when the key is unset. */
	private FlatCycle<Boolean> stallToggle(int x, int i, int w, String key, String name, boolean def) {
		FlatCycle<Boolean> c = FlatCycle.onOffBuilder(ClientNpcState.data.contains(key) ? ClientNpcState.data.getBoolean(key) : def).create(x, y(i), w, 20, Component.translatable("gui.forbiddennpc.stall." + name), (b, v) -> {
			var st = new CompoundTag();
			st.putBoolean(key, v);
			ClientNpcState.data.putBoolean(key, v);
			ClientNpcState.send(st);
		});
		c.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + name + "_hint")));
		return c;
	}

	/** A stall integer slider, falling back to {@code def} when the key is unset. */
	private ValueSlider stallInt(int x, int i, int w, String key, int min, int max, int step, int def, String name) {
		int cur = ClientNpcState.data.contains(key) ? ClientNpcState.data.getInt(key) : def;
		ValueSlider s = new ValueSlider(x, y(i), w, min, max, step, cur, v -> Component.translatable("gui.forbiddennpc.stall." + name, (int) Math.round(v)), v -> {
			var st = new CompoundTag();
			st.putInt(key, (int) Math.round(v));
			ClientNpcState.data.putInt(key, (int) Math.round(v));
			ClientNpcState.send(st);
		});
		s.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + name + "_hint")));
		return s;
	}

	/** The {@code n} highest tallies in {@code tag}, each formatted through {@code loreKey}. */
	private static List<Component> statTop(CompoundTag tag, int n, String loreKey) {
		List<String> ids = new ArrayList<>(tag.getAllKeys());
		// Sorts by tally, highest first.
		ids.sort((a, b) -> tag.getInt(b) - tag.getInt(a));
		List<Component> out = new ArrayList<>();
		// With fewer than n keys, every key is listed.
		for (int i = 0; i < Math.min(n, ids.size()); i++) {
			var rl = ResourceLocation.tryParse(ids.get(i));
			// Ids that don't parse, or that name no registered item, are shown as raw text.
			Component item = rl != null && BuiltInRegistries.ITEM.containsKey(rl)
					? new ItemStack(BuiltInRegistries.ITEM.get(rl)).getHoverName()
					: Component.literal(ids.get(i));
			out.add(Component.translatable(loreKey, item, tag.getInt(ids.get(i))));
		}
		return out;
	}

	private FlatCycle<String> stallCycle(int x, int i, int w, String key, String[] vals, String name) {
		String cur = ClientNpcState.data.getString(key);
		// A missing key reads as an empty string. That, or any value not in vals, falls back to
		// vals[0], so vals must not be empty.
		if (!List.of(vals).contains(cur)) {
			cur = vals[0];
		}
		FlatCycle<String> c = FlatCycle.<String>builder(v -> Component.translatable("gui.forbiddennpc.stall." + name + "." + v)).withValues(List.of(vals)).withInitialValue(cur).create(x, y(i), w, 20, Component.translatable("gui.forbiddennpc.stall." + name), (b, v) -> {
			var st = new CompoundTag();
			st.putString(key, v);
			ClientNpcState.data.putString(key, v);
			ClientNpcState.send(st);
		});
		c.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + name + "_hint")));
		return c;
	}

	/** Studio: large tiles that open the scene, actor, conversation, board and group tools. */
	private void initStudio() {
		// Column count follows the content width. For cw = 500 there are 2 columns, and each tile
		// is (500 - 6) / 2 = 247 wide.
		int cols = cw >= 700 ? 3 : cw >= 440 ? 2 : 1;
		int tw = (cw - (cols - 1) * 6) / cols, th = Mth.clamp(viewH - 8, 60, 86);
		// Each row is id, glyph, ARGB colour, action. The casts in the loop below rely on this
		// order.
		Object[][] tiles = {{"scene", "▶", 0xFFC07FFF, (Runnable) this::openScenes}, {"actor", "☻", 0xFFFFD27F, (Runnable) () -> {
			saveText();
			NpcEntity live = ClientNpcState.selected();
			if (live == null) {
				return;
			}
			// The selected NPC is teleported to before actor mode starts. With nothing selected,
			// only the text save happens.
			edit("TeleportTo", true);
			ActorMode.start(live);
		}}, {"convo", "❝", 0xFF4FB3D9, (Runnable) () -> {
			saveText();
			minecraft.setScreen(new ConvoScreen(this, -1));
		}}, {"board", "▦", 0xFFF0A040, (Runnable) () -> switchTab(14)}, {"group", "⚇", 0xFFAAB2C0, (Runnable) () -> {
			switchTab(11); scroll = 440; applyScroll();
		}}};
		for (int i = 0; i < tiles.length; i++) {
			Object[] t = tiles[i];
			String id = (String) t[0];
			// Tiles fill left to right. With 2 columns, tile 3 lands in column 1 of row 1.
			add(new Tile(cx + i % cols * (tw + 6), y(i / cols * (th + 6)), tw, th, (String) t[1], (Integer) t[2], Component.translatable("gui.forbiddennpc.studio." + id), Component.translatable("gui.forbiddennpc.studio." + id + "_hint"), () -> null, (Runnable) t[3]));
		}
	}

	private void openScenes() {
		saveText();
		SceneScreen.send("SceneList", null);
		minecraft.setScreen(new SceneScreen(this));
	}

	/** Convos: list the NPC's conversations with play, edit and delete buttons, plus one to start a new one. */
	private int convoSection(int i) {
		section("gui.forbiddennpc.sec.convos", i);
		i += 14;
		label(() -> Component.translatable("gui.forbiddennpc.convo.intro"), cx, i, Panel.MUTED, cw);
		i += (font.wordWrapHeight(Component.translatable("gui.forbiddennpc.convo.intro"), cw) + 6);
		// Type 10 asks for compound entries only.
		ListTag scripts = ClientNpcState.data.getList("Scripts", 10);
		for (int s = 0; s < scripts.size(); s++) {
			CompoundTag sc = scripts.getCompound(s);
			// Non-conversation scripts are skipped, but idx stays the position in the full Scripts
			// list. Play, edit and delete address that list.
			if (!sc.contains("Convo")) {
				continue;
			}
			int idx = s;
			var lines = sc.getCompound("Convo");
			// An empty trigger means click. It is lowercased to build the translation key.
			String trig = sc.getString("On").isEmpty() ? "click" : sc.getString("On").toLowerCase(Locale.ROOT);
			Component line = Component.literal("❝ ").withStyle(ChatFormatting.GOLD).append(Component.literal(String.join(", ", NpcScripts.talkers(lines))).withStyle(ChatFormatting.AQUA)).append(Component.literal(lines.getBoolean("Walk") ? " ➜" : "").withStyle(ChatFormatting.GREEN)).append(Component.literal("  ·  ").withStyle(ChatFormatting.DARK_GRAY)).append(Component.translatable("gui.forbiddennpc.convo.when." + trig).withStyle(ChatFormatting.GRAY)).append(Component.translatable("gui.forbiddennpc.convo.count", lines.getList("Lines", 10).size()).withStyle(ChatFormatting.DARK_GRAY));
			add(FlatButton.of(Component.literal("▶"), b -> {
				var st = new CompoundTag();
				st.putString("RunScript", sc.getString("Name"));
				ClientNpcState.send(st);
			}).bounds(cx, y(i), 20, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.play_hint"))).build());
			add(FlatButton.of(line, b -> {
				saveText();
				minecraft.setScreen(new ConvoScreen(this, idx));
			}).bounds(cx + 24, y(i), cw - 48, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.edit_hint"))).build());
			add(FlatButton.of(Component.literal("✖"), b -> {
				ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
				// The list may have shrunk since these widgets were built, so a stale index
				// deletes nothing.
				if (idx < list.size()) {
					list.remove(idx);
				}
				sendScripts(list);
			}).bounds(cx + cw - 20, y(i), 20, 20).style(FlatButton.Style.DANGER).build());
			i += 23;
		}
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.convo.new"), b -> {
			saveText();
			minecraft.setScreen(new ConvoScreen(this, -1));
		}).bounds(cx, y(i), cw, 20).style(FlatButton.Style.PRIMARY).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.open_hint"))).build());
		// Returns the y just below the new-conversation button plus spacing.
		return i + 30;
	}

	/** Scripts: the NPC's trigger scripts, script templates and the current script variables. */
	private void initScripts() {
		int hw = half();
		int x2 = x2();
		int i = 0;
		section("gui.forbiddennpc.sec.scripts", i);
		i += 14;
		label(() -> Component.translatable("gui.forbiddennpc.scripts.intro"), cx, i, Panel.MUTED, cw);
		i += font.wordWrapHeight(Component.translatable("gui.forbiddennpc.scripts.intro"), cw) + 8;
		ListTag cards = ClientNpcState.data.getList("Scripts", 10);
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.scripts.new"), b -> {
			ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
			// At most 32 scripts. The button is disabled from the build-time snapshot, and the
			// live list is checked again here.
			if (list.size() >= NpcScripts.MAX) {
				return;
			}
			var fresh = new CompoundTag();
			// The default name counts the existing scripts, so with 3 scripts it is "script4".
			fresh.putString("Name", "script" + (list.size() + 1));
			fresh.putString("On", "CLICK");
			fresh.put("Steps", new ListTag());
			list.add(fresh);
			saveText();
			// The new script is not sent here. The extended list goes to the editor with the new
			// script's index.
			minecraft.setScreen(new ScriptMapScreen(this, list, list.size() - 1));
		}).bounds(cx, y(i), hw, 20).style(FlatButton.Style.PRIMARY).build()).active = cards.size() < NpcScripts.MAX;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.scripts.stop"), b -> edit("StopScripts", true)).bounds(x2, y(i), hw, 20).style(FlatButton.Style.DANGER).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scripts.stop_hint"))).build());
		i += 23;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.actor.open"), b -> {
			saveText();
			NpcEntity live = ClientNpcState.selected();
			if (live == null) {
				return;
			}
			edit("TeleportTo", true);
			ActorMode.start(live);
		}).bounds(cx, y(i), hw, 20).style(FlatButton.Style.PRIMARY).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.actor.open_hint"))).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.open"), b -> openScenes()).bounds(x2, y(i), hw, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.open_hint"))).build());
		i += 23;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.convo.goto"), b -> switchTab(8)).bounds(cx, y(i), cw, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.open_hint"))).build());
		i += 28;
		if (cards.isEmpty()) {
			label(() -> Component.translatable("gui.forbiddennpc.scripts.empty"), cx, i, Panel.DISABLED, cw);
			i += 16;
		}
		for (int s = 0; s < cards.size(); s++) {
			int idx = s;
			CompoundTag card = cards.getCompound(s);
			if (card.contains("Convo")) {
				continue; // conversations live in their own section
			}
			// A card with no Enabled key counts as enabled.
			boolean on = !card.contains("Enabled") || card.getBoolean("Enabled");
			String trig = card.getString("On").isEmpty() ? "click" : card.getString("On").toLowerCase(Locale.ROOT);
			int steps = countSteps(card.getList("Steps", 10));
			// on is fixed when the row is built. sendScripts rebuilds the widgets, so the next
			// toggle sees the new state.
			add(FlatButton.of(Component.literal(on ? "✔" : "✖"), b -> scriptEdit(idx, sc -> sc.putBoolean("Enabled", !on))).bounds(cx, y(i), 20, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.enabled_hint"))).build()).setSelected(on);
			Component label = Component.literal(card.getString("Name")).withStyle(on ? ChatFormatting.WHITE : ChatFormatting.GRAY).append(Component.literal("  ⚡ ").withStyle(ChatFormatting.GOLD)).append(Component.translatable("gui.forbiddennpc.script.on." + trig).withStyle(ChatFormatting.GRAY)).append(Component.literal(card.getString("Arg").isEmpty() ? "" : " " + card.getString("Arg")).withStyle(ChatFormatting.GRAY)).append(Component.translatable("gui.forbiddennpc.scripts.steps", steps).withStyle(ChatFormatting.DARK_GRAY));
			add(FlatButton.of(label, b -> {
				saveText();
				// The editor gets a fresh copy of the current Scripts, not the snapshot taken when
				// this list was built.
				minecraft.setScreen(new ScriptMapScreen(this, ClientNpcState.data.getList("Scripts", 10).copy(), idx));
			}).bounds(cx + 24, y(i), cw - 24 - 48, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scripts.edit_hint"))).build());
			add(FlatButton.of(Component.literal("▶"), b -> {
				var st = new CompoundTag();
				st.putString("RunScript", card.getString("Name"));
				ClientNpcState.send(st);
			}).bounds(cx + cw - 44, y(i), 20, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.test_hint"))).build());
			add(FlatButton.of(Component.literal("✖"), b -> {
				ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
				if (idx < list.size()) {
					list.remove(idx);
				}
				sendScripts(list);
			}).bounds(cx + cw - 20, y(i), 20, 20).style(FlatButton.Style.DANGER).build());
			i += 23;
		}
		i += 6;
		section("gui.forbiddennpc.sec.script_templates", i);
		i += 14;
		String[] templates = {"greet", "gate", "hours", "patrol", "chatter", "counter"};
		for (int t = 0; t < templates.length; t++) {
			String name = templates[t];
			add(FlatButton.of(Component.translatable("gui.forbiddennpc.tpl." + name), b -> {
				ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
				for (CompoundTag made : ScriptTemplates.make(name)) {
					// Template scripts past the 32 cap are dropped, and the rest are still sent.
					if (list.size() < NpcScripts.MAX) {
						list.add(made);
					}
				}
				sendScripts(list);
			}).bounds(t % 2 == 0 ? cx : x2, y(i), hw, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tpl." + name + "_hint"))).build());
			if (t % 2 == 1) {
				i += 23;
			}
		}
		i += 6;
		section("gui.forbiddennpc.sec.script_vars", i);
		i += 14;
		CompoundTag vars = ClientNpcState.data.getCompound("Vars");
		if (vars.isEmpty()) {
			label(() -> Component.translatable("gui.forbiddennpc.scripts.no_vars"), cx, i, Panel.DISABLED, cw);
			i += 14;
		} else {
			// Keys are sorted so the variables keep a stable order.
			for (String key : new TreeSet<>(vars.getAllKeys())) {
				String val = vars.getString(key);
				label(() -> Component.literal(key).withColor(0x9CDCFE).append(Component.literal(" = ").withStyle(ChatFormatting.DARK_GRAY)).append(Component.literal(val).withColor(0xCE9178)), cx + 4, i, Panel.TEXT, 0);
				i += 12;
			}
		}
		i += 8;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.code.open"), b -> {
			saveText();
			CodeScreen.open(this);
		}).bounds(cx, y(i), hw, 18).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.code.book"), b -> minecraft.setScreen(CodeBookScreen.at(this, "scripts"))).bounds(x2, y(i), hw, 18).build());
	}

	/** Counts steps recursively, including nested "Steps", "Then" and "Else" bodies. */
	private static int countSteps(ListTag steps) {
		int n = 0;
		for (int i = 0; i < steps.size(); i++) {
			var st = steps.getCompound(i);
			n++;
			for (String body : new String[]{"Steps", "Then", "Else"}) {
				if (st.contains(body)) {
					n += countSteps(st.getList(body, 10));
				}
			}
		}
		return n;
	}

	private void scriptEdit(int index, Consumer<CompoundTag> edit) {
		ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
		// An index past the end is ignored.
		if (index >= list.size()) {
			return;
		}
		edit.accept(list.getCompound(index));
		sendScripts(list);
	}

	private void sendScripts(ListTag list) {
		// The local state keeps its own copy, separate from the tag that is sent. The widgets are
		// then rebuilt from it.
		ClientNpcState.data.put("Scripts", list.copy());
		var st = new CompoundTag();
		st.put("Scripts", list);
		ClientNpcState.send(st);
		rebuildWidgets();
	}

	/** In-app help: re-enable the tips, debug markers, the step-by-step guides and the keys/conditions cheat sheet. */
	private void initHelp() {
		int i = 0;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.help.tips_on"), b -> {
			// Widgets are rebuilt so the tips that were just reset show again.
			UiPrefs.resetTips();
			rebuildWidgets();
		}).bounds(cx, y(i), half(), 18).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.help.tips_on_hint"))).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.help.debug"), b -> {
			saveText();
			edit("Debug", true);
		}).bounds(x2(), y(i), half(), 18).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.help.debug_hint"))).build());
		i += 26;
		for (var g : GUIDES) {
			section("gui.forbiddennpc.guide." + g[0], i);
			i += 14;
			// g[1] holds the number of steps as text. Step keys are numbered from 1 up to that
			// number.
			int steps = Integer.parseInt(g[1]);
			for (int s = 1; s <= steps; s++) {
				// The accent colour's alpha is stripped for the RGB text colour.
				Component line = Component.literal(s + ". ").withColor(Panel.ACCENT & 0xFFFFFF).append(Component.translatable("gui.forbiddennpc.guide." + g[0] + "." + s));
				label(() -> line, cx, i, Panel.TEXT, cw);
				i += font.wordWrapHeight(line, cw) + 4;
			}
			i += 8;
		}
		for (String set : new String[]{"wand", "panel"}) {
			section("gui.forbiddennpc.sec.help_" + set, i);
			i += 16;
			// Each key set has exactly 7 entries, and the condition list below has 14.
			for (int n = 1; n <= 7; n++) {
				// rich returns the y below the line it drew.
				i = rich(Component.translatable("gui.forbiddennpc.keys." + set + "." + n).getString(), i);
			}
			i += 10;
		}
		section("gui.forbiddennpc.sec.help_cond", i);
		i += 16;
		Component condLead = Component.translatable("gui.forbiddennpc.cond.lead");
		label(() -> condLead, cx, i, Panel.MUTED, cw);
		i += font.wordWrapHeight(condLead, cw) + 6;
		for (int n = 1; n <= 14; n++) {
			i = rich(Component.translatable("gui.forbiddennpc.cond.item." + n).getString(), i);
		}
	}

    /** Lays out a text as bullet or numbered points starting at {@code y}; returns the y below it. */
    private int rich(String text, int y) {
        for (String line : text.split("\n")) {
            String body = line.trim();
            if (body.isEmpty()) {
                continue;
            }
            String number = null;
            Matcher num = NUM.matcher(body);
            if (num.matches()) {
                number = num.group(1);
                body = num.group(2);
            }
            // A sentence ends at "." or "!" that follows a character other than a space or period,
            // and only where more text follows after whitespace. "np." and "e.g." never end a
            // sentence, and neither does a run of dots.
            List<String> parts = new ArrayList<>();
            // split into sentences, then before ", Key: " labels
            for (String sentence : body.split("(?<!np\\.)(?<!e\\.g\\.)(?<=[^\\s!.][.!])\\s+(?=\\S)")) {
                // Within a sentence, a comma breaks the text only before a short "Label: " of 1 to
                // 24 characters with no comma, colon or period. Other commas stay inside the part.
                for (String part : sentence.split(",\\s+(?=[^,:.]{1,24}:\\s)")) {
                    if (!part.isBlank()) {
                        parts.add(part.trim());
                    }
                }
            }
            // Numbered points indent 16 px so the number fits; bullet points indent 12 px.
            int indent = number != null ? 16 : 12;
            boolean first = true;
            for (String part : parts) {
                // A numbered point shows its number only on its first part, and later parts get no
                // marker. Every part of a plain line gets its own "▸".
                String marker = number != null ? (first ? number : "") : "\u25b8";
                if (!marker.isEmpty()) {
                    MutableComponent mark = number != null && first
                            ? Component.literal(marker)
                                    .withStyle(style -> style.withColor(Panel.ACCENT & 0xffffff).withBold(true))
                            : Component.literal(marker)
                                    .withStyle(style -> style.withColor(Panel.ACCENT & 0xffffff));
                    label(() -> mark, cx + 2, y, Panel.TEXT, 0);
                }
                Matcher key = KEY.matcher(part);
                // A "key: value" split is used only when the key is at most five words and holds
                // no ". ". Longer matches are laid out as plain text.
                if (key.matches() && !key.group(1).contains(". ") && key.group(1).split(" ").length <= 5) {
                    String keyText = key.group(1);
                    String value = key.group(2);
                    MutableComponent keyLine = Component.literal(keyText)
                            .withStyle(style -> style.withColor(0xFFFFFF).withBold(true));
                    // One trailing period is dropped from the value, but an ellipsis ("..") is
                    // kept.
                    if (value.endsWith(".") && !value.endsWith("..")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    MutableComponent valueLine =
                            Component.literal(Character.toUpperCase(value.charAt(0)) + value.substring(1));
                    label(() -> keyLine, cx + indent, y, Panel.TEXT, cw - indent);
                    y += 11;
                    label(() -> valueLine, cx + indent, y, Panel.MUTED, cw - indent);
                    y += font.wordWrapHeight(valueLine, cw - indent) + 6;
                } else {
                    MutableComponent plain = Component.literal(part);
                    label(() -> plain, cx + indent, y, Panel.TEXT, cw - indent);
                    y += font.wordWrapHeight(plain, cw - indent) + 6;
                }
                first = false;
            }
            // Numbered points get 4 px of extra space after them, on top of the 6 px per part.
            if (number != null) {
                y += 4;
            }
        }
        return y;
    }

    private <E extends Enum<E>> FlatCycle<E> enumCycle(
            int x, int y, int w, E[] values, String key, E def, String domain, Consumer<E> onChange) {
        // Falls back to def when no constant's name equals key, so a missing or unknown key shows
        // the default.
        E init = def;
        for (E v : values) {
            if (v.name().equals(key)) {
                init = v;
            }
        }
        // Labels use the key domain + "." + name in ROOT-locale lower case, so the key does not
        // depend on the user's locale.
        return FlatCycle.<E>builder(
                        v -> Component.translatable(domain + "." + v.name().toLowerCase(java.util.Locale.ROOT)))
                .withValues(values)
                .withInitialValue(init)
                .create(x, y, w, 20, Component.translatable(domain), (cb, v) -> onChange.accept(v));
    }

    /**
     * The local Behavior tag gets the full merged result, but the server is sent only the changed
     * keys under "Behavior".
     */
    private void behaviorEdit(Consumer<CompoundTag> mut) {
        CompoundTag patch = new CompoundTag();
        mut.accept(patch);
        CompoundTag local = behavior();
        local.merge(patch);
        ClientNpcState.data.put("Behavior", local);
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("Behavior", patch);
        ClientNpcState.send(wrapper);
    }

    private void dialogEdit(Consumer<NpcDialog> mut) {
        NpcDialog dialog = dialog();
        mut.accept(dialog);
        sendDialog(dialog);
    }

    /**
     * Unlike behavior edits, the whole saved dialog is stored locally and sent, not a patch.
     */
    public static void sendDialog(NpcDialog dialog) {
        CompoundTag dtag = dialog.save();
        ClientNpcState.data.put("Dialog", dtag);
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("Dialog", dtag);
        ClientNpcState.send(wrapper);
    }

    private Component walkingLabel() {
        return Component.translatable(ClientNpcState.data.getBoolean("Walking")
                ? "gui.forbiddennpc.walking_on"
                : "gui.forbiddennpc.walking_off");
    }

    public void refresh() {
        if (walking != null) {
            walking.setMessage(walkingLabel());
        }
        if (rebuildOnData) {
            // The flag is cleared before rebuilding, so it fires once per request.
            rebuildOnData = false;
            if (!planDirty) scheduleDraft = null;
            rebuildWidgets();
        }
    }

    /**
     * Sends the flag only; ClientNpcState.data is not touched here.
     */
    private void edit(String key, boolean value) {
        CompoundTag patch = new CompoundTag();
        patch.putBoolean(key, value);
        ClientNpcState.send(patch);
    }

    private void saveText() {
        if (!stallTexts.isEmpty()) {
            CompoundTag patch = new CompoundTag();
            // Only stall texts that differ from the local data are sent. Local data is updated as
            // well, so the same value is not sent again.
            stallTexts.forEach(
                    (key, value) -> {
                        if (!value.equals(ClientNpcState.data.getString(key))) {
                            patch.putString(key, value);
                            ClientNpcState.data.putString(key, value);
                        }
                    });
            if (!patch.isEmpty()) {
                ClientNpcState.send(patch);
            }
            // Cleared after sending, so the next save starts with no stall edits.
            stallTexts.clear();
        }
        if (buyTextValue != null && !buyTextValue.equals(ClientNpcState.data.getString("BuyText"))) {
            CompoundTag patch = new CompoundTag();
            patch.putString("BuyText", buyTextValue);
            ClientNpcState.data.putString("BuyText", buyTextValue);
            ClientNpcState.send(patch);
        }
        // Null means the buy text was not edited; it is reset after each save.
        buyTextValue = null;
        saveDialogDraft();
        if (planDirty) {
            planDirty = false;
            sendSchedule();
        }
        CompoundTag data = ClientNpcState.data;
        CompoundTag patch = new CompoundTag();
        // The patch holds only the changed fields. All three are written locally because the
        // unchanged ones already match.
        if (!nameValue.equals(data.getString("Name"))) {
            patch.putString("Name", nameValue);
        }
        if (!greetingValue.equals(data.getString("Greeting"))) {
            patch.putString("Greeting", greetingValue);
        }
        if (!titleValue.equals(data.getString("Title"))) {
            patch.putString("Title", titleValue);
        }
        if (!patch.isEmpty()) {
            data.putString("Name", nameValue);
            data.putString("Greeting", greetingValue);
            data.putString("Title", titleValue);
            ClientNpcState.send(patch);
        }
        // BusyText lives inside the Behavior tag, so it goes through behaviorEdit as a patch.
        if (!busyValue.equals(behavior().getString("BusyText"))) {
            String savedBusy = busyValue;
            behaviorEdit(b -> b.putString("BusyText", savedBusy));
        }
        if (chatterDraft != null && !chatterDraft.equals(behavior().getString("Chatter"))) {
            String savedChatter = chatterDraft;
            behaviorEdit(b -> b.putString("Chatter", savedChatter));
        }
    }

    private int previewH() {
        return viewH - 66;
    }

    private boolean inPreview(double mx, double my) {
        // The preview column is 112 px wide and sits 8 px from the panel's right edge.
        int px = left + W - PREVIEW - 8;
        return showPreview && mx >= px && mx <= px + PREVIEW && my >= cy && my <= cy + previewH();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The tip-bar drag handle gets first chance at clicks, except while the big preview is
        // open.
        if (!bigPreview && barClick(mx, my, button)) {
            return true;
        }
        // embedded: clicks go straight to the content
        if (embed != null) {
            return clickContent(mx, my, button);
        }
        if (bigPreview) {
            return bigClick(mx, my, button);
        }
        // middle-click (or ctrl+right-click) toggles the pin of a widget
        if (!home && (button == 2 || button == 1 && hasControlDown()) && inContent(mx, my)) {
            for (AbstractWidget w : content) {
                if (w.visible && w.isMouseOver(mx, my) && baseY.containsKey(w)) {
                    togglePin(w);
                    return true;
                }
            }
        }
        if (clickHits(mx, my)) {
            return true;
        }
        // forward tip-bar clicks to the remembered widgets
        if (tipShown()
                && mx >= cx
                && mx < cx + cw
                && my >= cy + viewH - tipH()
                && my < cy + viewH) {
            // Iterates a copy because a clicked widget may change the list. The first widget that
            // handles the click stops the loop, and any click inside the bar is consumed.
            for (var b : new ArrayList<>(tipButtons)) {
                if (b.mouseClicked(mx, my, button)) {
                    break;
                }
            }
            return true;
        }
        searchFocused = searchBox != null && searchBox.isMouseOver(mx, my);
        // Results are recomputed only for queries of 2 or more characters and only when none are
        // listed yet.
        if (searchFocused && search.trim().length() >= 2 && hits.isEmpty()) {
            findResults();
        }
        // let the big-preview button take its own clicks
        if (bigBtn != null && bigBtn.isMouseOver(mx, my)) {
            return super.mouseClicked(mx, my, button);
        }
        if (inPreview(mx, my)) {
            // These values are the initial view: yaw -25°, pitch 8°, zoom 1.
            if (button == 1) {
                // right-click resets the preview angle and zoom
                previewYaw = -25f;
                previewPitch = 8f;
                previewZoom = 1f;
            } else {
                dragging = true;
            }
            return true;
        }
        return clickContent(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        if (barDrag) {
            barDrag = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    /** Drag the model to spin it. */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (barDrag) {
            barMove(my);
            return true;
        }
        if (dragging) {
            // 2.5° of yaw and 1.5° of pitch per pixel dragged. Yaw wraps to -180..180 and pitch
            // stays within ±60°.
            previewYaw = Mth.wrapDegrees(previewYaw - (float) dx * 2.5f);
            previewPitch = Mth.clamp(previewPitch + (float) dy * 1.5f, -60f, 60f);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (bigPreview || inPreview(mx, my)) {
            // Each wheel notch changes zoom by 0.1, within 0.4..2.5.
            previewZoom = Mth.clamp(previewZoom + (float) sy * 0.1f, 0.4f, 2.5f);
            return true;
        }
        // smooth wheel scroll
        if (inContent(mx, my) && maxScroll() > 0 && !hasControlDown()) {
            // While a glide is running, new notches add to its target, so fast scrolling builds
            // up. For example, scroll 0 and goal 26 plus one more notch gives goal 52.
            double base = scrollAnim ? scrollGoal : scroll;
            scrollGoal = Mth.clamp(base - sy * 26, 0, maxScroll());
            scrollAnim = true;
            return true;
        }
        // With Ctrl held, the wheel goes to the widgets first. Content scrolls 22 px per notch
        // only if nothing takes it.
        if (super.mouseScrolled(mx, my, sx, sy)) {
            return true;
        }
        // fallback: scroll the content directly
        if (inContent(mx, my) && maxScroll() > 0) {
            scroll -= sy * 22;
            applyScroll();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        // Text edits are sent before leaving. An embedded panel then returns to its host screen
        // instead of closing.
        saveText();
        if (embed != null && host != null) {
            minecraft.setScreen(host);
            return;
        }
        super.onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 256 is ESC. It only closes the big preview here, not the panel.
        if (bigPreview && key == 256) { // ESC
            bigPreview = false;
            return true;
        }
        // ctrl+F focuses the quick search
        if (hasControlDown() && key == 70 && searchBox != null) {
            setFocused(searchBox);
            searchBox.setFocused(true);
            searchFocused = true;
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            // ENTER jumps to the top hit
            if ((key == 257 || key == 335) && !hits.isEmpty()) {
                // 257 and 335 are Enter and keypad Enter.
                Hit hit = hits.get(0);
                searchFocused = false;
                switchTab(hit.tab);
                // Puts the hit 30 px below the top of the view and highlights it for 1.8 s.
                scroll = Math.max(0, hit.rel - 30);
                applyScroll();
                flashRel = hit.rel;
                flashUntil = System.currentTimeMillis() + 1800;
                return true;
            }
            // ESC clears the box and steps back out, without leaving the panel
            if (key == 256) {
                searchBox.setValue("");
                searchBox.setFocused(false);
                setFocused(null);
                searchFocused = false;
                return true;
            }
        }
        // Enter on tab 0 saves and closes the panel.
        if ((key == 257 || key == 335) && tab == 0) {
            onClose();
            return true;
        }
        // ctrl+Z / ctrl+Shift+Z: undo / redo
        if (hasControlDown()
                && key == 90
                && !(getFocused() instanceof EditBox)
                && !(getFocused() instanceof MultiLineEditBox)) {
            // Skipped while a text box has focus, so the box keeps its own ctrl+Z.
            if (hasShiftDown()) {
                edit("Redo", true);
            } else {
                undo();
            }
            return true;
        }
        // ctrl+Y redoes too
        if (hasControlDown() && key == 89 && !(getFocused() instanceof EditBox)) {
            // Pending text is sent before the redo request.
            saveText();
            edit("Redo", true);
            return true;
        }
        // ctrl+H jumps back to the hub, ctrl+1..0 opens categories directly
        if (hasControlDown() && key == 72) {
            saveText();
            home = true;
            // -1 records that the hub is open.
            ClientNpcState.lastTab = -1;
            rebuildWidgets();
            return true;
        }
        if (hasControlDown() && key >= 48 && key <= 57) {
            // Ctrl+1 opens category 0 and ctrl+9 opens category 8. Ctrl+0 (key 48) opens category
            // 9.
            int i = key == 48 ? 9 : key - 49;
            if (i < CATS.length) {
                openSub(lastSub(CATS[i]));
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        if (embed != null) { // embedded in another screen: no backdrop
            return;
        }
        super.renderBackground(g, mx, my, pt);
        Panel.frame(g, left, top, W, H);
        // three-zone composition: header, category sidebar, content area
        g.fill(left + 1, top + 2, left + W - 1, top + HEADER, Panel.HEADER);
        g.fill(left + 1, top + HEADER, left + W - 1, top + HEADER + 1, Panel.LINE);
        // The sidebar is 104 px wide below a 24 px header; content starts at left + 105.
        g.fill(left + 1, top + HEADER + 1, left + SIDE, top + H - 1, Panel.SIDEBAR);
        g.fill(left + SIDE, top + HEADER + 1, left + SIDE + 1, top + H - 1, Panel.LINE);
        if (!Panel.classic) {
            g.fillGradient(
                    left + 1,
                    top + 2,
                    left + W - 1,
                    top + HEADER,
                    0x10FFFFFF,
                    0x00FFFFFF);
            g.fillGradient(
                    left + 1,
                    top + H / 2,
                    left + SIDE,
                    top + H - 1,
                    0x00000000,
                    0x22000000);
            // accent glow at the top of the content area
            g.fillGradient(
                    left + 105,
                    top + 25,
                    left + W - 1,
                    top + HEADER + 60,
                    0x0A000000 | (Panel.ACCENT & 0xFFFFFF),
                    0x00000000);
            // selection bar that glides between rows
            int targetY =
                    home
                            ? top + HEADER + 6
                            : catY[Math.max(0, Math.min(catY.length - 1, catOf(tab)))];
            // A negative value means nothing has been drawn yet. The bar then starts at its target
            // instead of gliding in from 0.
            if (selGlow < 0) {
                selGlow = targetY;
            }
            // The bar moves 25% of the remaining distance each frame.
            selGlow += (targetY - selGlow) * 0.25f;
            int sy = Math.round(selGlow);
            g.fillGradient(left + 1, sy - 2, left + 3, sy + tabH, Panel.ACCENT, Panel.ACCENT_DIM);
            // the selection fades out to the right
            for (int i = 0; i < 10; i++) {
                // Ten 4 px strips fade from alpha 28 down to 2 across 40 px.
                int alpha = (int) (28 * (1f - i / 10f));
                g.fill(
                        left + 3 + i * 4,
                        sy - 1,
                        left + 3 + (i + 1) * 4,
                        sy + tabH - 3,
                        (alpha << 24) | (Panel.ACCENT & 0xFFFFFF));
            }
        }
        for (int[] gl : groupLabels) {
            g.pose().pushPose();
            g.pose().translate(left + 9, gl[1] + 3, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            String label = Component.translatable("gui.forbiddennpc.tabgroup." + GROUPS[gl[0]])
                    .getString()
                    .toUpperCase(Locale.ROOT);
            g.drawString(font, label, 0, 0, Panel.DISABLED, false);
            g.pose().popPose();
            // The label is drawn at 0.75 scale, so its width is scaled the same way. The separator
            // is drawn only if it fits before the sidebar's 8 px margin.
            int sep = left + 9 + Math.round(font.width(label) * 0.75f) + 4;
            if (sep < left + SIDE - 8) {
                g.fill(sep, gl[1] + 6, left + SIDE - 8, gl[1] + 7, 0xFF2A2F3A);
            }
        }
        if (!cards.isEmpty()) {
            int so = (int) scroll;
            // The scissor reaches 6 px past the content on each side so the 4 px card margins
            // show.
            g.enableScissor(cx - 6, cy, cx + cw + 6, cy + viewH);
            for (Card c : cards) {
                int y0 = cy + c.from - so;
                int y1 = cy + c.to - so;
                // Cards wholly above or below the view are skipped.
                if (y1 < cy || y0 > cy + viewH) {
                    continue;
                }
                Panel.round(
                        g,
                        cx - 4,
                        y0,
                        cw + 8,
                        y1 - y0,
                        c.hot ? 0xFF252C3A : 0xFF222630,
                        c.hot ? Panel.ACCENT_DIM : 0xFF2E3440);
                if (c.hot) {
                    // accent strip on the left of hot cards
                    g.fill(cx - 4, y0 + 2, cx - 2, y1 - 2, Panel.ACCENT);
                }
            }
            g.disableScissor();
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        if (embed != null) {
            renderEmbedded(g, mouseX, mouseY, pt);
            return;
        }
        int realX = mouseX;
        int realY = mouseY;

        // Con la previsualización grande abierta, el resto de la interfaz no recibe hover
        if (bigPreview) {
            // The off-screen coordinates stop hover on everything underneath. realX/realY keep the
            // true position for the big preview's own close button.
            mouseX = -1000;
            mouseY = -1000;
        }

        // Eases toward scrollGoal by 38% of the remaining distance each frame and snaps once
        // within 0.6 px, so a 100 px jump goes 62, 38.4, 23.8 px left and so on. The speed follows
        // the frame rate, not time.
        if (scrollAnim) {
            double d = scrollGoal - scroll;
            if (Math.abs(d) < 0.6) {
                scroll = scrollGoal;
                scrollAnim = false;
            } else
                scroll += d * 0.38;
            applyScroll();
        }
        // Los widgets de borde se ocultan para super.render y se dibujan aparte.
        List<AbstractWidget> edges = edgeWidgets();
        // These widgets stay invisible during super.render so they are not drawn twice;
        // renderEdges draws them afterwards.
        for (AbstractWidget w : edges)
            w.visible = false;
        super.render(g, mouseX, mouseY, pt);
        renderEdges(g, edges, mouseX, mouseY, pt);

        NpcEntity npc = ClientNpcState.selected();

        // Marca de la app
        if (!Panel.classic) {
            int bx = left + 9, by = top + 8;
            g.fill(bx + 2, by, bx + 6, by + 2, Panel.ACCENT_HOT);
            g.fill(bx, by + 2, bx + 4, by + 8, Panel.ACCENT);
            g.fill(bx + 4, by + 2, bx + 8, by + 8, Panel.ACCENT_DIM);
        }
        g.drawString(font, Component.literal("NPC Studios").withStyle(ChatFormatting.BOLD),
                left + (Panel.classic ? 10 : 21), top + 9, Panel.TITLE, false);
        int headL = left + SIDE + 10;

        // Cabeza de la skin del NPC seleccionado en la cabecera
        if (npc != null) {
            ResourceLocation skin = NpcSkins.skinFor(npc);
            RenderSystem.enableBlend();
            Panel.round(g, headL - 1, top + 4, 16, 16, 0xFF1A1D24, Panel.LINE);
            // A 64x64 skin keeps the face at (8,8) and the hat layer at (40,8); both are scaled to
            // 12x12, with blend on so the hat's transparent pixels show the face.
            g.blit(skin, headL + 1, top + 6, 12, 12, 8f, 8f, 8, 8, 64, 64);
            g.blit(skin, headL + 1, top + 6, 12, 12, 40f, 8f, 8, 8, 64, 64);
            RenderSystem.disableBlend();
            headL += 20;
        }
        Component crumbs = npc != null ? npc.getDisplayName() : title;
        // The breadcrumb stops 174 px before the search box, or 48 px from the right edge when
        // there is no box.
        int titleW = (searchBox != null ? searchBox.getX() - 174 : left + W - 48) - headL;

        Component path = Component.empty();
        if (!home) {
            Cat cat = CATS[catOf(tab)];
            path = Component.literal("  ›  ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("gui.forbiddennpc.cat." + cat.id).withColor(cat.color & 0xFFFFFF));
            for (Sub sub : cat.subs)
                if (subOn(sub) && cat.subs.length > 1) {
                    path = path.copy().append(Component.literal("  ›  ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(subName(sub).copy().withStyle(ChatFormatting.GRAY));
                    break;
                }
        }
        Panel.text(g, font, crumbs.copy().append(path), headL, top + 2, headL + titleW, top + HEADER, Panel.TEXT, false);

        // Punto pulsante junto a la versión
        float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 700f);
        g.fill(left + 8, top + H - 9, left + 10, top + H - 7,
                ((int) (96 + 159 * pulse) << 24) | (Panel.ACCENT & 0xFFFFFF));
        g.drawString(font, "v5.0.0", left + 14, top + H - 12, Panel.DISABLED, false);
        // Progreso de la sincronización de archivos (negativo = no hay ninguna en curso)
        float sync = FileSyncClient.progress();
        // progress() is a 0-1 fraction. The track is 92 px (sidebar 104 minus 6 on each side), so
        // 0.5 fills 46 px.
        if (sync >= 0) {
            g.fill(left + 6, top + H - 22, left + SIDE - 6, top + H - 20, 0xFF1A1D24);
            g.fill(left + 6, top + H - 22, left + 6 + Math.round(92 * sync), top + H - 20, Panel.ACCENT);
            g.drawString(font, Component.translatable("gui.forbiddennpc.files.progress",
                    Math.round(sync * 100)), left + 8, top + H - 32, Panel.MUTED, false);
        }

        // Aviso de bloqueo: quién tiene el NPC bloqueado
        String lockedBy = ClientNpcState.data.getString("LockedBy");
        // An empty LockedBy means nobody holds the lock.
        if (!lockedBy.isEmpty()) {
            MutableComponent lock = Component.translatable("gui.forbiddennpc.locked_banner", lockedBy);
            int w = font.width(lock) + 10;
            int bx = (searchBox != null ? searchBox.getX() : left + W - 48) - w - 6;
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            Panel.round(g, bx, top + 5, w, 14, 0xF0602020, 0xFFFF6B6B);
            g.drawString(font, lock, bx + 5, top + 8, 0xFFFFE0E0, false);
            g.pose().popPose();
        }

        if (showPreview) {
            int bx = left + W - PREVIEW - 8, bw = PREVIEW, bh = previewH();
            Panel.previewRotated(g, bx, cy, bw, bh, npc, previewYaw, previewPitch, previewZoom);
            // Coordenadas bajo el modelo
            if (npc != null) {
                // Locale.ROOT keeps the digits and signs independent of the user's locale.
                String pos = String.format(Locale.ROOT, "%d  %d  %d",
                        npc.getBlockX(), npc.getBlockY(), npc.getBlockZ());
                g.drawCenteredString(font, pos, bx + 56, cy + bh - 12, Panel.MUTED);
            }
            // Aviso de hover con los controles
            if (inPreview(mouseX, mouseY) && !dragging)
                g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.preview_hint"),
                        bx + bw / 2, cy + 4, Panel.DISABLED);
        }

        int sc = (int) scroll;
        g.enableScissor(cx - 2, cy, cx + cw + 8, cy + viewH);
        for (Label l : labels) {
            int ry = cy + l.rel - sc;
            // Labels below the view are skipped. Those starting up to 200 px above it are still
            // drawn so tall wrapped text can show its lower part.
            if (ry > cy + viewH || ry < cy - 200) continue;
            Component text = l.text.get();
            if (l.section) Panel.section(g, font, text, l.x, ry, l.wrap);
            else if (l.wrap > 0) g.drawWordWrap(font, text, l.x, ry, l.wrap, l.color);
            else g.drawString(font, text, l.x, ry, l.color, false);
        }
        // Resaltado parpadeante del bloque destino al saltar desde la búsqueda
        if (flashRel >= 0 && System.currentTimeMillis() < flashUntil) {
            int ry = cy + flashRel - sc;
            // Alpha swings between 0 and 96, one cycle about every 754 ms (2 pi * 120).
            int a = (int) (96 * (0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 120.0)));
            g.fill(cx - 2, ry - 2, cx + cw + 2, ry + 22, (a << 24) | 0x5B9BFF);
            Panel.outline(g, cx - 2, ry - 2, cw + 4, 24, Panel.ACCENT);
        }
        g.disableScissor();

        // Fades de scroll por encima del contenido
        if (!home) renderFades(g);

        renderBar(g, mouseX, mouseY);

        // Estrella sobre los widgets fijados
        if (!home) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            for (AbstractWidget w : content) {
                // Only widgets registered in baseY, meaning scrolling content, can carry the pin
                // star.
                if (!w.visible || !baseY.containsKey(w) || !pinned(w)) continue;
                g.drawString(font, "★", w.getX() - 3, w.getY() - 3, 0xFFFFD27F, true);
            }
            g.pose().popPose();
        }

        renderIssues(g, mouseX, mouseY, pt);

        if (searchBox != null) renderHits(g, mouseX, mouseY);

        // The real mouse coordinates are passed so the close button can show hover.
        if (bigPreview) renderBigPreview(g, npc, realX, realY);
    }

    /** Área de la previsualización grande, dentro del marco del estudio. */
    private int[] bigBox() {
        return new int[]{left + 6, top + 6, W - 12, H - 12};
    }

    private void renderBigPreview(GuiGraphics g, NpcEntity npc, int mouseX, int mouseY) {
        int[] r = bigBox();
        g.pose().pushPose();
        // Layering: the darkened backdrop at z 500, the model at 520 and the controls at 900, all
        // above the banner (300) and the stars and panels (200).
        g.pose().translate(0, 0, 500);
        g.fill(left, top, left + W, top + H, 0xE00C0E12); // fondo oscurecido
        g.pose().popPose();

        g.pose().pushPose();
        g.pose().translate(0, 0, 520);
        Panel.previewRotated(g, r[0], r[1], r[2], r[3], npc, previewYaw, previewPitch, previewZoom);
        g.pose().popPose();

        // Botón cerrar y aviso de controles
        g.pose().pushPose();
        g.pose().translate(0, 0, 900);
        // This 16x16 hit box, 4 px in from the top-right corner, must match the one checked in
        // bigClick.
        boolean xHover = mouseX >= r[0] + r[2] - 20 && mouseX < r[0] + r[2] - 4
                && mouseY >= r[1] + 4 && mouseY < r[1] + 20;
        Panel.round(g, r[0] + r[2] - 20, r[1] + 4, 16, 16,
                xHover ? 0xFF3A2228 : 0xFF1A1D24, xHover ? 0xFFFF6B6B : Panel.ACCENT_DIM);
        g.drawCenteredString(font, "✕", r[0] + r[2] - 12, r[1] + 8, xHover ? 0xFFFFB0B0 : Panel.TEXT);
        g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.preview_big_hint"),
                r[0] + r[2] / 2, r[1] + r[3] - 14, Panel.DISABLED);
        g.pose().popPose();
    }

    // Clic con la previsualización grande abierta: cerrar, reiniciar la vista (botón derecho) o empezar a arrastrar.
    private boolean bigClick(double mx, double my, int b) {
        int[] r = bigBox();
        if (mx >= r[0] + r[2] - 20 && mx < r[0] + r[2] - 4 && my >= r[1] + 4 && my < r[1] + 20) {
            bigPreview = false;
            return true;
        }
        // The right button resets the view to yaw -25, pitch 8, zoom 1; any other button starts a
        // drag. It always returns true so the click never reaches widgets behind the overlay.
        if (b == 1) {
            previewYaw = -25f;
            previewPitch = 8f;
            previewZoom = 1f;
        } else
            dragging = true;
        return true;
    }

    /** Puntos de incidencias en el sidebar, panel de tutorial y aviso de validación de la pestaña. */
    private void renderIssues(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Punto rojo sobre cada categoría con problemas (hover lista las incidencias)
        for (int i = 0; i < CATS.length; i++) {
            List<Component> all = new ArrayList<>();
            Set<Integer> seen = new HashSet<>();
            // Several subcategories may open the same tab; the set keeps each tab's issues from
            // being listed twice.
            for (Sub s : CATS[i].subs) if (seen.add(s.tab)) all.addAll(issues(s.tab));
            if (all.isEmpty()) continue;
            int dx = left + SIDE - 12, dy = catY[i] + (tabH - 2) / 2 - 2;
            g.fill(dx, dy, dx + 5, dy + 5, 0xFFE5534B);
            g.fill(dx + 1, dy - 1, dx + 4, dy + 6, 0xFFE5534B);
            if (mouseX >= left + 4 && mouseX < left + SIDE - 4 && mouseY >= catY[i] && mouseY < catY[i] + tabH - 2) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.translatable("gui.forbiddennpc.issue.title").withStyle(ChatFormatting.RED));
                // The tooltip lists at most 8 issues.
                for (Component c : all.subList(0, Math.min(8, all.size())))
                    tip.add(Component.literal("• ").append(c));
                g.renderComponentTooltip(font, tip, mouseX, mouseY);
            }
        }

        // by moves upward: the tip panel sits at the bottom of the view and the validation strip
        // goes just above it.
        int by = cy + viewH;
        // Panel de tutorial
        if (tipShown()) {
            int th = tipH(), ty = by - th;
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            Panel.round(g, cx, ty, cw, th - 2, 0xF0202838, Panel.ACCENT);
            g.drawString(font, Component.translatable("gui.forbiddennpc.tip.title"),
                    cx + 8, ty + 6, Panel.TITLE, false);
            g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.tip." + TABS[tab]),
                    cx + 8, ty + 18, cw - 16, Panel.TEXT);
            for (AbstractWidget b : tipButtons) b.render(g, mouseX, mouseY, pt);
            g.pose().popPose();
            by = ty - 2;
        }
        // Validación: primer aviso de la pestaña actual y cuántos más hay
        List<Component> ws = issues(tab);
        if (!ws.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            Panel.round(g, cx, by - 16, cw, 15, 0xF0402024, 0xFFE5534B);
            MutableComponent line = Component.literal("⚠ ").append(ws.get(0))
                    .append(ws.size() > 1 ? Component.literal("  (+" + (ws.size() - 1) + ")") : Component.empty());
            Panel.text(g, font, line, cx + 6, by - 16, cx + cw - 6, by - 1, 0xFFFFD6D6, false);
            g.pose().popPose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the studio is open.
        return false;
    }

    /** Grid paginado de modelos (3 filas), dibujado como un único widget. */
    private class ModelGrid extends AbstractWidget {

        ModelGrid(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty());
        }

        private List<String> page() {
            List<String> all = filteredModels();
            int per = modelCols() * 3;
            // from is clamped to the list size, so a page past the end gives an empty sublist
            // instead of throwing. Example: 5 columns, 17 models, page 1 gives items 15 and 16;
            // page 4 gives none.
            int from = Math.min(all.size(), modelPage * per);
            return all.subList(from, Math.min(all.size(), from + per));
        }

        private int at(double mx, double my) {
            int cols = modelCols();
            // Cells repeat every 54x60 px but cards are 50x56, so a click in the 4 px gap returns
            // -1 rather than the neighbouring cell.
            int c = (int) ((mx - getX()) / 54), r = (int) ((my - getY()) / 60);
            if (c < 0 || c >= cols || r < 0 || r >= 3) return -1;
            if (mx - getX() - c * 54 > CARD_W || my - getY() - r * 60 > CARD_H) return -1;
            int i = r * cols + c;
            return i < page().size() ? i : -1;
        }

        @Override
        public void onClick(double mx, double my) {
            int i = at(mx, my);
            if (i >= 0) sendModel(page().get(i));
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double dx, double dy) {
            // Scrolling down (dy < 0) moves to the next page. Here the page is only held at 0 or
            // above; page() copes with pages past the end.
            modelPage = Math.max(0, modelPage + (dy < 0 ? 1 : -1));
            return true;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float pt) {
            List<String> pageList = page();
            int cols = modelCols();
            String cur = ClientNpcState.data.getString("Model");
            int hover = isHovered() ? at(mouseX, mouseY) : -1;
            // Two degrees per game tick, smoothed by the partial tick. Only the hovered cell uses
            // it; the others stay at a fixed 20.
            float yaw = (minecraft.level == null ? 0f : minecraft.level.getGameTime() % 360 + pt) * 2f;
            for (int i = 0; i < pageList.size(); i++) {
                String id = pageList.get(i);
                int x = getX() + (i % cols) * 54, y = getY() + (i / cols) * 60;
                boolean sel = id.equals(cur);
                Panel.card(g, x, y, CARD_W, CARD_H, i == hover || sel);
                if (sel) g.fill(x, y, x + CARD_W, y + 2, Panel.ACCENT);
                LivingEntity ent = ClientModels.icon(id);
                NpcEntity npc = ClientNpcState.selected();
                // An empty id shows a face glyph, with "Skin" under it when an NPC is selected.
                // "minecraft:player" shows a star instead of rendering an entity.
                if (id.isEmpty() || "minecraft:player".equals(id)) {
                    g.drawCenteredString(font, id.isEmpty() ? "☺" : "★", x + 25, y + 16,
                            id.isEmpty() ? Panel.TEXT : Panel.ACCENT);
                    if (npc != null && id.isEmpty())
                        Panel.text(g, font, Component.literal("Skin"), x + 3, y + 26,
                                x + CARD_W - 3, y + 36, Panel.MUTED, true);
                } else if (ent != null)
                    drawEntity(g, ent, id, x + 1, y + 1, 48, 44, i == hover ? yaw : 20f);

                // Nombre del modelo en la celda; el id completo va en el tooltip
                Component label = modelName(id);
                Panel.text(g, font, label, x + 3, y + CARD_H - 11, x + CARD_W - 3, y + CARD_H - 1,
                        sel ? 0xFFFFFFFF : Panel.MUTED, true);
                if (i == hover)
                    setTooltipForNextRenderPass(List.of(label.getVisualOrderText(),
                            Component.literal(id.isEmpty() ? "-" : id)
                                    .withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText()));
            }
        }

        /** Dibuja la entidad escalada a la celda; si el render falla, el modelo se marca como roto. */
        private void drawEntity(GuiGraphics g, LivingEntity ent, String id,
                                int x, int y, int w, int h, float yaw) {
            // Both sizes are floored at 0.3 so a tiny or zero-size bounding box cannot blow up the
            // scale. Example: 1.8x0.6 in a 48x44 cell gives min(40/1.8, 42/0.6) * 0.9 = 20.
            float bb = Math.max(0.3f, ent.getBbHeight());
            float scale = Math.min((h - 4) / bb, (w - 6) / Math.max(0.3f, ent.getBbWidth())) * 0.9f;
            // The Z rotation by pi turns the model upright in GUI space; cam adds a 10 degree
            // downward tilt.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            Quaternionf cam = new Quaternionf().rotateX(0.17453294f);
            pose.mul(cam);
            // Body, head and previous head yaw are all set the same so the head does not lag or
            // twist. This changes the shared icon entity in place.
            ent.yBodyRot = 200f + yaw;
            ent.setYRot(200f + yaw);
            ent.setXRot(0f);
            ent.yHeadRot = ent.getYRot();
            ent.yHeadRotO = ent.getYRot();
            // The scissor keeps a model that overflows from drawing into neighbouring cells.
            g.enableScissor(x, y, x + w, y + h);
            try {
                InventoryScreen.renderEntityInInventory(g, x + w / 2f, y + h / 2f, scale,
                        new Vector3f(0f, bb / 2f, 0f), pose, cam, ent);
            } catch (RuntimeException e) {
                ClientModels.broken(id);
            }
            g.disableScissor();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
        }
    }

    /** Botón de un emote: copia su código y lo muestra en el bocadillo del NPC. */
    private class EmoteChip extends AbstractButton {

        private final int index;
        private final String code;

        EmoteChip(int x, int y, int w, int h, int index, String code) {
            super(x, y, w, h, Component.literal(code));
            this.index = index;
            this.code = code;
            setTooltip(Tooltip.create(Component.literal(code).append("\n")
                    .append(Component.translatable("gui.forbiddennpc.bubble.copy_code"))));
        }

        @Override
        public void onPress() {
            minecraft.keyboardHandler.setClipboard(code);
            NpcEntity npc = ClientNpcState.selected();
            if (npc != null) npc.showBubble(code + " " + code + " " + code, 60);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float pt) {
            Panel.round(g, getX(), getY(), width, height,
                    isHovered() ? Panel.SURFACE_HOVER : Panel.SURFACE, Panel.LINE);
            int n = NpcRenderer.EMOTES.length;
            RenderSystem.enableBlend();
            // emotes.png is one row of 8x8 icons, one per entry of NpcRenderer.EMOTES, so index 2
            // reads from u = 16 of a texture n * 8 px wide.
            g.blit(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "textures/gui/emotes.png"),
                    getX() + (width - 8) / 2, getY() + (height - 8) / 2, 8, 8, index * 8f, 0f, 8, 8, n * 8, 8);
            RenderSystem.disableBlend();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
        }
    }

    /** Skin card: face preview, skin name and a button that opens the skin gallery. */
    private class SkinCard extends AbstractButton {
        SkinCard(int x, int y, int w, int h) {
            super(x, y, w, h, Component.translatable("gui.forbiddennpc.skin_pick"));
            setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.skin_pick_hint")));
        }
        @Override public void onPress() { openSkinGallery(); }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            Panel.card(g, x, y, width, height, isHoveredOrFocused());
            NpcEntity npc = ClientNpcState.selected();
            String skin = npc != null ? npc.getSkin() : "";
            ResourceLocation tex = NpcSkins.texture(skin, npc != null && npc.isSlim());
            // Square face preview, 4 px in from the card edge. A 40 px card gives a 32 px inset
            // and a 30 px face.
            int ps = height - 8;
            Panel.inset(g, x + 4, y + 4, ps, ps);
            // Face region of the 64x64 skin texture: 8x8 pixels at (8, 8).
            g.blit(tex, x + 5, y + 5, ps - 2, ps - 2, 8.0F, 8.0F, 8, 8, 64, 64);
            // Hat overlay at (40, 8), drawn over the face at the same size.
            g.blit(tex, x + 5, y + 5, ps - 2, ps - 2, 40.0F, 8.0F, 8, 8, 64, 64);
            // An empty skin id is labelled Steve and "alex" is labelled Alex. Any other id takes
            // its label from NpcSkins.
            String label = skin.isEmpty() ? "Steve" : skin.equals("alex") ? "Alex" : NpcSkins.label(skin);
            g.drawString(font, label, x + ps + 12, y + 9, Panel.TEXT, false);
            g.drawString(font, Component.translatable("gui.forbiddennpc.skin_pick_sub"), x + ps + 12, y + 23, Panel.MUTED, false);
            MutableComponent cta = Component.translatable("gui.forbiddennpc.skin_pick");
            int tw = font.width(cta) + 16;
            int bx = x + width - tw - 6;
            // Centres the 18 px tall button vertically in the card.
            int by = y + (height - 18) / 2;
            Panel.round(g, bx, by, tw, 18, isHoveredOrFocused() ? Panel.ACCENT : Panel.ACCENT_DIM, Panel.ACCENT);
            g.drawCenteredString(font, cta, bx + tw / 2, by + 5, 0xFFFFFFFF);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    private class Tile extends AbstractButton {
        private final String icon;
        private final int color;
        private final Component name;
        private final Component desc;
        private final Supplier<Component> badge;
        private final Runnable action;

        Tile(int x, int y, int w, int h, String icon, int color, Component name, Component desc,
             Supplier<Component> badge, Runnable action) {
            super(x, y, w, h, name);
            this.icon = icon;
            this.color = color;
            this.name = name;
            this.desc = desc;
            this.badge = badge;
            this.action = action;
        }

        @Override public void onPress() { action.run(); }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            int w = width;
            int h = height;
            boolean hov = isHovered();
            Panel.round(g, x, y, w, h, hov ? Panel.SURFACE_HOVER : Panel.SURFACE, hov ? color : Panel.LINE);
            // Color band at the top.
            g.fill(x + 1, y + 1, x + w - 1, y + 3, color);
            // Keeps the tile colour's RGB but swaps its alpha, giving a faint fill (0x30) and a
            // stronger border (0x70).
            Panel.round(g, x + 8, y + 10, 22, 22, (color & 0xFFFFFF) | 0x30000000, (color & 0xFFFFFF) | 0x70000000);
            if (Icons.has(icon)) Icons.draw(g, icon, x + 10, y + 12, 2, color);
            else {
                g.pose().pushPose();
                // Translates before scaling, so the 1.5x text stays centred on the middle of the
                // 22 px icon box.
                g.pose().translate(x + 19f, y + 16.5f, 0);
                g.pose().scale(1.5f, 1.5f, 1f);
                g.drawCenteredString(font, icon, 0, 0, color);
                g.pose().popPose();
            }
            g.drawString(font, name, x + 36, y + 11, 0xFFFFFFFF, false);
            Component badgeText = badge.get();
            if (badgeText != null) {
                // Badge text is cut to the width right of the icon, leaving 8 px at the edge (36 +
                // 8 = 44).
                g.drawString(font, font.plainSubstrByWidth(badgeText.getString(), w - 44),
                        x + 36, y + 22, (color & 0xFFFFFF) | 0xC0000000, false);
            }
            int wy = y + 38;
            for (var line : font.split(desc, w - 16)) {
                // Stops before a line would run into the 10 px bottom margin; extra description
                // lines are dropped.
                if (wy > y + h - 10) break;
                g.drawString(font, line, x + 8, wy, hov ? Panel.TEXT : Panel.MUTED, false);
                wy += 10;
            }
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    /** Curio slot: shows what the NPC has there; a click fills or empties it. */
    private class CurioRow extends AbstractButton {
        private final String slot;

        CurioRow(int x, int y, int w, String slot) {
            super(x, y, w, 22, Component.translatable("curios.identifier." + slot));
            this.slot = slot;
        }

        @Override public void onPress() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Slot", slot);
            // Only the first slot of each curio type is edited. The row also displays index 0
            // only.
            tag.putInt("Index", 0);
            // Empty-handed, or with shift, the slot is emptied; with an item in hand, it is filled.
            tag.putBoolean("Clear", Screen.hasShiftDown() || minecraft.player.getMainHandItem().isEmpty());
            CompoundTag payload = new CompoundTag();
            payload.put("Curio", tag);
            ClientNpcState.send(payload);
        }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            Panel.card(g, x, y, width, height, isHoveredOrFocused());
            Panel.slot(g, x + 3, y + 3);
            NpcEntity npc = ClientNpcState.selected();
            ItemStack stack = npc != null ? CuriosBridge.get(npc, slot, 0) : ItemStack.EMPTY;
            g.renderItem(stack, x + 3, y + 3);
            Panel.text(g, font, getMessage(), x + 24, y, x + width - 4, y + height,
                    stack.isEmpty() ? Panel.MUTED : Panel.TEXT, false);
            if (isHovered() && !stack.isEmpty()) g.renderTooltip(font, stack, mx, my);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    /** Equipment slot: shows what the NPC wears; a click opens the equipment screen. */
    private class SlotRow extends AbstractButton {
        private final EquipmentSlot slot;

        SlotRow(int x, int y, int w, EquipmentSlot slot) {
            super(x, y, w, 22, Component.translatable("gui.forbiddennpc.slot." + slot.getName()));
            this.slot = slot;
        }

        @Override public void onPress() { openEquip(); }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            Panel.card(g, x, y, width, height, isHoveredOrFocused());
            Panel.slot(g, x + 4, y + 3);
            NpcEntity npc = ClientNpcState.selected();
            ItemStack stack = npc != null ? npc.getItemBySlot(slot) : ItemStack.EMPTY;
            g.renderItem(stack, x + 4, y + 3);
            g.drawString(font, getMessage(), x + 28, y + 7, Panel.MUTED, false);
            Component value = stack.isEmpty()
                    ? Component.translatable("gui.forbiddennpc.equip.empty").withStyle(ChatFormatting.DARK_GRAY)
                    : stack.getHoverName();
            // The value column starts at least 60 px after the label start, or further when the
            // label is wider.
            int left = x + 28 + Math.max(60, font.width(getMessage()) + 8);
            Panel.text(g, font, value, left, y, x + width - 6, y + height, Panel.TEXT, false);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }

    /** Trade row: input → result, markers for condition, cooldown and craft time, drag to reorder. */
    private class TradeRow extends AbstractButton {
        private final int index;
        private boolean moved;

        TradeRow(int x, int y, int w, int index) {
            super(x, y, w, 22, Component.empty());
            this.index = index;
        }

        @Override public void onPress() {
            selectedTrade = index;
            rebuildWidgets();
        }

        /**
         * Does not press here: the press is put off until release, so that a drag does not also
         * select the row.
         */
        @Override public void onClick(double mx, double my) {
            moved = false;
        }

        /**
         * Any drag marks the gesture as a move, so the release will not select the row.
         */
        @Override protected void onDrag(double mx, double my, double dx, double dy) {
            moved = true;
            dragTrade = index;
            dragX = (int) mx;
            dragY = (int) my;
        }

        @Override public void onRelease(double mx, double my) {
            if (!moved) {
                // A click without drag selects the row, as a plain button press would.
                onPress();
                return;
            }
            // Cleared before looking for a target, so the row stops drawing as dragged even when
            // dropped on no other row.
            dragTrade = -1;
            for (AbstractWidget other : content) {
                // Only another visible row under the pointer can take the drop; dropping on itself
                // or on empty space sends nothing.
                if (other instanceof TradeRow row && row != this && row.visible
                        && row.isMouseOver(mx, my)) {
                    CompoundTag tag = new CompoundTag();
                    tag.putInt("From", index);
                    tag.putInt("To", row.index);
                    CompoundTag payload = new CompoundTag();
                    payload.put("MoveTrade", tag);
                    ClientNpcState.send(payload);
                    // The selection moves to the slot where the dragged trade will land.
                    selectedTrade = row.index;
                    rebuildOnData = true;
                    return;
                }
            }
        }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            ListTag trades = tradeRows();
            // The row can outlive a shorter trade list; an index past the end draws nothing.
            if (index >= trades.size()) return;
            CompoundTag tag = trades.getCompound(index);
            int x = getX();
            int y = getY();
            boolean selected = index == selectedTrade;
            // Lights up this row as the drop target while another row is dragged over it.
            boolean drop = dragTrade >= 0 && dragTrade != index && isMouseOver(dragX, dragY);
            // The dragged row is drawn only as an empty outlined placeholder.
            if (dragTrade == index) {
                Panel.round(g, x, y, width, height, Panel.SURFACE_OFF, Panel.ACCENT);
                return;
            }
            Panel.card(g, x, y, width, height, isHoveredOrFocused() || selected || drop);
            if (drop) Panel.outline(g, x - 1, y - 1, width + 2, height + 2, Panel.ACCENT);
            if (selected) g.fill(x, y, x + 2, y + height, Panel.ACCENT);
            // Input → result.
            ItemStack a = rowItem(tag, "A");
            ItemStack r = rowItem(tag, "R");
            g.renderItem(a, x + 4, y + 3);
            g.drawString(font, "→", x + 23, y + 7, Panel.MUTED, false);
            g.renderItem(r, x + 31, y + 3);
            g.renderItemDecorations(font, r, x + 31, y + 3);
            // Markers are laid out right to left, each 4 px wide plus a 2 px gap. With all three
            // present the name ends 18 px further left.
            int right = x + width - 6;
            if (!tag.getString("Cond").isEmpty()) {
                g.fill(right - 4, y + 9, right, y + 13, 0xFFB57BFF);
                right -= 6;
            }
            if (tag.getInt("Cooldown") > 0) {
                g.fill(right - 4, y + 9, right, y + 13, 0xFF4FC3F7);
                right -= 6;
            }
            if (tag.getInt("Craft") > 0) {
                g.fill(right - 4, y + 9, right, y + 13, 0xFFF0B030);
                right -= 6;
            }
            Panel.text(g, font, r.getHoverName(), x + 52, y, right - 2, y + height, Panel.TEXT, false);
            if (isHovered()) {
                List<Component> tip = new ArrayList<>();
                tip.add(r.getHoverName());
                if (tag.getInt("Craft") > 0)
                    tip.add(Component.translatable("gui.forbiddennpc.trades.craft", time(tag.getInt("Craft"))).withColor(0xF0B030));
                if (tag.getInt("Cooldown") > 0)
                    tip.add(Component.translatable("gui.forbiddennpc.trades.cooldown", time(tag.getInt("Cooldown"))).withColor(0x4FC3F7));
                if (!tag.getString("Cond").isEmpty())
                    tip.add(Component.literal(tag.getString("Cond")).withColor(0xB57BFF));
                // Handed to the screen rather than drawn here, so the tooltip is drawn above the
                // rows painted after this one.
                NpcScreen.this.setTooltipForNextRenderPass(tip.stream().map(Component::getVisualOrderText).toList());
            }
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput narrator) { defaultButtonNarrationText(narrator); }
    }
}
