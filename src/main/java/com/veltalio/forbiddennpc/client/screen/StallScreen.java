/*
 * Shows an NPC's market booth as an overlay on the live world, where the player picks goods, then
 * buys, baskets, haggles or tries them on. Server shop data enters through handle(), and update()
 * turns its entries into rows keyed by trade index. order() builds the visible goods from
 * StallRender.goods(npc), keeping only those with a row, grouped by shelf and sorted across the
 * player's view. Each frame render() rereads display settings from the NPC's stall tag, publishes
 * StallParts.now, draws the mini, full, side-card or custom panel in scaled space, and records the
 * click areas that mouseClicked and mouseScrolled test afterwards. Static helpers let camera code
 * query the open instance for shot keys, poses and intro stops. In design mode an extra scrolling
 * column edits settings through apply(), which writes the editor copy, the server and the NPC's
 * local stall tag together.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.CineCam;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.StallRec;
import com.veltalio.forbiddennpc.client.shop.BuyAnim;
import com.veltalio.forbiddennpc.client.shop.ShopDesign;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;
import com.veltalio.forbiddennpc.client.shop.StallParts;
import com.veltalio.forbiddennpc.client.shop.StallRender;
import com.veltalio.forbiddennpc.client.theme.PackGui;
import com.veltalio.forbiddennpc.client.theme.Theme;
import com.veltalio.forbiddennpc.client.theme.Themes;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import com.veltalio.forbiddennpc.network.PlayerActionPayload;
import com.veltalio.forbiddennpc.network.ShopPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/** NPC market stall screen: browse and buy the goods of a booth in the world. */
public class StallScreen extends Screen {
    /**
     * Entity id sent with every action payload; handle() also matches it against incoming shop
     * data to decide whether to refresh this screen.
     */
    private final int npcId;

    /**
     * Seller entity captured at construction; tick() closes the screen as soon as it is null, dead
     * or out of range.
     */
    @Nullable
    private final NpcEntity npc;

    /**
     * True when built without server rows (editor preview or design mode): buying is blocked,
     * hidden goods are listed and no ShopClosed message is sent.
     */
    private final boolean preview;

    /**
     * Screen restored by onClose(); null for stalls opened from the world, so closing returns
     * straight to the game view.
     */
    @Nullable
    private final Screen back;

    /**
     * One trade entry as last received. cool and craft are tick and second counts measured from
     * received; stock and left block the sale only at exactly 0 and cap quantity only when
     * positive, so preview rows use -1 for left to mean no limit. pct is the player-specific price
     * change, why a comma-separated list of translation suffixes.
     */
    private record Row(int index, ItemStack costA, ItemStack costB, ItemStack result, boolean locked,
                       String lockText, long cool, int stock, int left, int craft, String note, int pct, String why) {}

    /**
     * Keyed by Row.index, which is the same number as StallRender.Good.entry(), so goods and rows
     * are joined through it.
     */
    private final Map<Integer, Row> rows = new HashMap<>();
    /**
     * Goods shown in this stall, in navigation order; sel, hover and the dot row all index into
     * this list.
     */
    private final List<StallRender.Good> goods = new ArrayList<>();
    /**
     * Index into goods of the current good; go() wraps it, select() ignores out-of-range values,
     * and order() resets it toward the player's view.
     */
    private int sel;
    /**
     * Game time at the last update(); since() measures row cooldowns and the order countdown from
     * it, so they tick down without new data.
     */
    private long received;
    /**
     * Start of the panel slide-in; every layout eases over 320 ms from this.
     */
    private long openedAt = System.currentTimeMillis();
    /**
     * Last selection change; drives the 260 ms item swap slide and the 220 ms settle delay before
     * tick() reports the new bay.
     */
    private long switchedAt;
    private int dir = 1;  // slide direction of the last switch
    /**
     * Ticks left on a pending order at the moment of the last update; orderLine() hides when this
     * is zero or below.
     */
    private long order = -1;

    /**
     * A bought stack drawn rising from the panel; each pop is removed 900 ms after its start.
     */
    private record Pop(ItemStack stack, long start) {}

    private final List<Pop> pops = new ArrayList<>();
    /**
     * Panel and buy-button rectangles from the last frame, in scaled panel coordinates, so mouse
     * positions are divided by ui before testing them; buyW 0 means no buy button this frame.
     */
    private int bx, by, bw, bh, buyX, buyY, buyW, buyH;
    /**
     * hover is the good under the cursor or -1; lastHit and lastClick detect double clicks;
     * selMx/selMy remember where hover-picking last selected so it needs at least 4 px of movement
     * before switching again.
     */
    private int hover = -1, lastHit = -1, selMx = -100, selMy = -100;
    /**
     * hoverSince starts the 140 ms dwell that hover-picking waits before selecting.
     */
    private long hoverSince, lastClick;

    /** Display settings, refreshed from the NPC's stall data every frame. */
    private String panel = "full";
    /**
     * "hover" selects by resting the cursor on a good; any other value leaves selection to keys,
     * arrows and clicks.
     */
    private String pick = "keys";
    /**
     * "click" buys on a single click at a good, "double" on a second click within 380 ms, "button"
     * only via the panel button or keys; it also picks the hint text.
     */
    private String buyMode = "button";
    /**
     * Requested quantity; every read goes through qtyNow(), which clamps it to the current cap,
     * and it resets to 1 when the selection changes or after a buy.
     */
    private int qty = 1;
    /**
     * Quantity box rectangle in scaled space, set by qtyBox(); qw 0 means no box this frame, so
     * clicks and scrolling skip it.
     */
    private int qx, qy, qw, qh;
    /**
     * side is only true for the full panel at a left or right position; top moves the panel,
     * vignette and shelf row to the opposite edges.
     */
    private boolean qtyOn = true, top, side, sideRight;
    private boolean showArrows = true, showDots = true, showInfo = true;
    /**
     * corner -1 means a radius of 2 in box(); aLx -1 means the arrows were not drawn, which
     * disables their click test.
     */
    private int border = 1, corner = -1, aLx = -1, aLy, aRx = -1, aRy;
    /**
     * Panel scale, clamped to 0.6–1.6 when read; panel drawing is scaled by it, so its stored
     * rectangles are in scaled units.
     */
    private float ui = 1;
    private Look look = Look.of("dark", 1);
    /**
     * RGB accent without alpha; -1 means use the selected good's own color.
     */
    private int accent = -1;
    private String buyText = "";
    /**
     * haggleOn and the loyalty fields come from the server; tryOn is the local first-person
     * fitting state.
     */
    private boolean haggleOn, loyal, tryOn;
    /**
     * loyalLeft is -1 when the server sent no count; sentSel is the last selection reported with
     * StallLook, so each selection is reported once.
     */
    private int loyalLeft = -1, loyalPct, sentSel = -1;
    /**
     * Extra yaw in degrees, changed by 25 per scroll notch during try-on, that swings the try-on
     * camera around the player.
     */
    private float tryYaw;
    /**
     * Basket lines as {row index, times}; toCart() merges repeats, caps a line at 64 and refuses a
     * 13th line.
     */
    private final List<int[]> cart = new ArrayList<>();
    /**
     * Click area collected during rendering; mouseClicked runs the first one containing the
     * cursor.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Distinct shelf names in goods order; emptied when only one exists, so shelf chips, Tab jumps
     * and shelf shots need two or more.
     */
    private final List<String> shelves = new ArrayList<>();
    private String shelfNow = "";
    /**
     * Time of the last shelf jump; shelfShot() keeps the wide shelf camera for 1100 ms after it.
     */
    private long shelfAt;
    @Nullable
    private ShopDesign barDesign, cartDesign;
    @Nullable
    private CompoundTag barSrc, cartSrc;
    /**
     * Whether the basket uses cartDesign instead of the classic cart panel.
     */
    private boolean cartOwn;
    /**
     * When set and PackGui reports a changed GUI, the pack look replaces the chosen panel style.
     */
    private boolean packAuto = true;
    private Theme theme = Themes.get("");
    /**
     * Buttons reported by ShopPainter this frame: dBtns for the bar in scaled space, cBtns for the
     * cart design in screen space.
     */
    private final List<ShopPainter.Btn> dBtns = new ArrayList<>();
    private final List<ShopPainter.Btn> cBtns = new ArrayList<>();
    /**
     * Cart design rectangle in screen space; cW 0 when no cart design was drawn, so overUi()
     * ignores it.
     */
    private int cX, cY, cW, cH;
    /**
     * Design mode: the stall renders in the left area and the settings column takes the right DW
     * pixels.
     */
    private boolean design;

    /** Panel colors for a style. */
    private record Look(int bg, int line, int text, int muted, int shade, boolean pack) {
        /**
         * Shorthand for non-pack looks. A line color of 0 makes box(), the quantity box and the
         * panels use the accent color as outline instead.
         */
        Look(int bg, int line, int text, int muted, int shade) {
            this(bg, line, text, muted, shade, false);
        }

        /**
         * alpha scales the background and line opacity factors given to Smooth.alpha; text colors
         * stay opaque. Unknown style names fall to the default dark look.
         */
        static Look of(String style, float alpha) {
            return switch (style) {
                // glass: half transparent, fine white border
                case "glass" -> new Look(Smooth.alpha(0x0E1116, 0.50f * alpha), Smooth.alpha(0xFFFFFF, 0.28f * alpha), 0xFFFFFFFF,
                        0xFFC8CDD6, 0x60000000);
                // paper: warm, inked brown border
                case "paper" -> new Look(Smooth.alpha(0xF2E6C8, 0.96f * alpha), Smooth.alpha(0x8A6B3F, alpha), 0xFF3B2A14,
                        0xFF6B5A40, 0x40000000);
                case "gold" -> new Look(Smooth.alpha(0x1A1408, 0.92f * alpha), Smooth.alpha(0xD4A537, alpha), 0xFFFFE7A0,
                        0xFFC9B27A, 0x90000000);
                // Neon has no line color, so its outline always follows the accent.
                case "neon" -> new Look(Smooth.alpha(0x06080C, 0.88f * alpha), 0, 0xFFFFFFFF, 0xFF9AA0AA, 0x90000000);
                // The pack look draws through PackGui; box() then ignores the bg and line values.
                case "pack" -> new Look(0, 0, PackGui.text(),
                        PackGui.muted(), 0x50000000, true);
                default -> new Look(Smooth.alpha(0x181B22, 0.91f * alpha), Panel.LINE, 0xFFFFFFFF, 0xFF9AA0AA, 0x90000000);
            };
        }
    }

    /**
     * 0xFFFFFFFF is -1 as an int, so any unlisted name such as "none" yields -1, which render()
     * stores as "use the good's color".
     */
    private static int accentOf(String name) {
        return switch (name) {
            case "red" -> 0xE5484D;
            case "green" -> 0x3FA36A;
            case "blue" -> 0x3B82F6;
            case "purple" -> 0x9B5CF6;
            case "gold" -> 0xD4A537;
            case "white" -> 0xE8E8E8;
            default -> 0xFFFFFFFF; // none → item color
        };
    }

    /**
     * Rows must be filled before order(), because order() only keeps goods that have a row.
     */
    private StallScreen(int npcId, @Nullable NpcEntity npc, @Nullable CompoundTag rowsTag, @Nullable Screen back) {
        super(Component.translatable("gui.forbiddennpc.stall.title"));
        this.npcId = npcId;
        this.npc = npc;
        this.preview = rowsTag == null;
        this.back = back;
        if (rowsTag != null) {
            update(rowsTag);
        } else {
            previewRows();
        }
        order();
    }

    /**
     * Seller of this screen, or null.
     */
    @Nullable public NpcEntity npcNow() { return npc; }

    @Nullable
    private static StallScreen now() {
        // The open StallScreen, or null; every static query below goes through it.
        return Minecraft.getInstance().screen instanceof StallScreen s ? s : null;
    }

    /** Routes shop data to the open stall, or opens a stall for world-layout shops. */
    public static boolean handle(ShopPayload payload) {
        // Returns true when the payload was consumed, either by refreshing an open stall or by
        // opening a new one.
        Minecraft mc = Minecraft.getInstance();
        StallScreen now = now();
        // Same NPC already open: only the rows are replaced, the goods list and selection stay as
        // they are.
        if (now != null && now.npcId == payload.entityId()) {
            now.update(payload.data());
            return true;
        }
        // Only world-layout shops open the stall screen.
        if (!payload.data().getBoolean("Open") || !"WORLD".equals(payload.data().getString("Layout"))
                || mc.level == null) {
            // Closed shops, other layouts or no loaded level leave the payload to other handlers.
            return false;
        }
        if (!(mc.level.getEntity(payload.entityId()) instanceof NpcEntity sellerNpc)
                || StallRender.goods(sellerNpc).isEmpty()) {
            // The NPC must exist client-side and have booth goods in the world.
            return false;
        }
        StallScreen opened = new StallScreen(payload.entityId(), sellerNpc, payload.data(), null);
        // The goods list can still be empty when no world good matches a received row.
        if (opened.goods.isEmpty()) return false;
        // Focus picks the good whose entry matches; without a match the selection order() chose
        // stays.
        if (payload.data().contains("Focus")) {
            int focus = payload.data().getInt("Focus");
            for (int i = 0; i < opened.goods.size(); i++) {
                if (opened.goods.get(i).entry() == focus) opened.sel = i;
            }
        }
        mc.setScreen(opened);
        return true;
    }

    /** Editor preview of the real booth. */
    public static void preview(NpcEntity npc, Screen back) {
        // Preview with no server rows; nothing opens when the booth has no goods.
        StallScreen screen = new StallScreen(npc.getId(), npc, null, back);
        if (screen.goods.isEmpty()) return;
        Minecraft.getInstance().setScreen(screen);
    }

    /** Stall visual designer: StallScreen directly as preview target. */
    public static void design(NpcEntity npc, Screen back) {
        // Same as the preview, plus the settings column built by init().
        StallScreen screen = new StallScreen(npc.getId(), npc, null, back);
        if (screen.goods.isEmpty()) return;
        screen.design = true;
        Minecraft.getInstance().setScreen(screen);
    }

    // Design mode
    private final Map<AbstractWidget, Integer> dBase = new LinkedHashMap<>();
    /**
     * Widgets outside the scroll area, such as Done; dBase holds the scrolled widgets with their
     * unscrolled y in build order.
     */
    private final List<AbstractWidget> dFixed = new ArrayList<>();
    /**
     * Unscrolled y of each section heading, matched by index with dHeadKeys.
     */
    private final List<int[]> dHeads = new ArrayList<>();
    private final List<String> dHeadKeys = new ArrayList<>();

    /**
     * Scroll offset in pixels and its maximum; dMax 0 hides the scrollbar.
     */
    private double dScroll, dMax;
    private int dLeft, dTop, dBottom;
    @Nullable private EditBox dText;
    /**
     * Width of the design settings column in pixels.
     */
    private static final int DW = 236;

    private int areaW() {
        // Width left for the stall UI; with a 480 px screen in design mode it is 480 - 236 - 6 =
        // 238, and centered rows use half of that.
        return design ? width - DW - 6 : width;
    }

    /** Editor keys mapped to the NPC's stall display keys. */
    private static final Map<String, String> SYNC = Map.ofEntries(
            Map.entry("StallPanel", "Panel"), Map.entry("StallPick", "Pick"), Map.entry("StallBuy", "Buy"),
            Map.entry("StallBubble", "Bubble"), Map.entry("BubbleStyle", "BStyle"),
            Map.entry("BubbleSize", "BSize"), Map.entry("BubbleY", "BY"), Map.entry("BubbleName", "BName"),
            Map.entry("BuyAnim", "Anim"), Map.entry("BuySound", "Sound"), Map.entry("StallFx", "Fx"),
            Map.entry("StallQty", "Qty"), Map.entry("PanelStyle", "PStyle"),
            Map.entry("StallPackAuto", "PAuto"), Map.entry("StallOutStyle", "OSty"),
            Map.entry("PanelPos", "PPos"), Map.entry("PanelAccent", "PAccent"),
            Map.entry("PanelScale", "PScale"), Map.entry("PanelAlpha", "PAlpha"),
            Map.entry("BuyText", "BuyText"), Map.entry("StallIntro", "Intro"),
            Map.entry("BStats", "BStats"), Map.entry("StockPile", "Pile"),
            Map.entry("BubbleBold", "BBold"), Map.entry("BubbleShadow", "BShadow"),
            Map.entry("BubbleFill", "BFill"), Map.entry("BubbleFill2", "BFill2"),
            Map.entry("BubbleBorder", "BBord"), Map.entry("BubbleTextC", "BTextC"),
            Map.entry("BubblePriceC", "BPriceC"), Map.entry("BubbleRound", "BRound"),
            Map.entry("BubbleAlpha", "BAlpha"),
            Map.entry("PanelBg", "PBg"), Map.entry("PanelAccentC", "PAccentC"),
            Map.entry("StallGlide", "Glide"), Map.entry("BubblePos", "BPos"),
            Map.entry("BubbleAnim", "BAnimIn"), Map.entry("HoverFx", "HoverFx"),
            Map.entry("AnimGest", "AGest"), Map.entry("BubbleTail", "BTail"),
            Map.entry("PanelArrows", "PArrows"), Map.entry("PanelDots", "PDots"),
            Map.entry("PanelInfo", "PInfo"), Map.entry("AnimCam", "ACam"),
            Map.entry("PanelBorder", "PBord"), Map.entry("PanelRound", "PRound"),
            Map.entry("AnimSpeed", "ASpeed"));

    /**
     * Writes one editor setting three times: a copy into ClientNpcState.data, a one-key change
     * sent with ClientNpcState.send, and, when SYNC has a short key for it, into a copy of the
     * NPC's stall tag stored back with setStallLocal. That last write is what render() reads each
     * frame, so the panel updates at once. Keys without a SYNC entry, such as StallCartOwn, only
     * reach editor data and the server.
     */
    private void apply(String key, Tag value) {
        CompoundTag change = new CompoundTag();
        change.put(key, value.copy());
        ClientNpcState.data.put(key, value.copy());
        ClientNpcState.send(npcId, change);
        String field = SYNC.get(key);
        if (field != null && npc != null) {
            CompoundTag stall = npc.getStall().copy();
            stall.put(field, value.copy());
            npc.setStallLocal(stall);
        }
    }

    /**
     * Editor data shared with the editor screens; the design widgets read their starting values
     * from it.
     */
    private CompoundTag ed() { return ClientNpcState.data; }

    private <T extends AbstractWidget> T dAdd(T widget) {
        // Registered as a child for input only; designRender() draws these widgets itself inside
        // the scissor.
        addWidget(widget);
        // Base y before scrolling; dScrollApply() subtracts the offset from it.
        dBase.put(widget, widget.getY());
        return widget;
    }

    private int dHead(int y, String name) {
        dHeads.add(new int[] {y});
        dHeadKeys.add(name);
        // Headings take 14 px, so the next row starts below the label.
        return y + 14;
    }

    private FlatCycle<String> dCycle(int x, int y, int w, String key, String[] options, String name) {
        // A missing or unknown stored value shows as the first option rather than failing.
        String current = ed().getString(key);
        if (!List.of(options).contains(current)) current = options[0];
        FlatCycle<String> fc = FlatCycle
                .<String>builder(v -> Component.translatable("gui.forbiddennpc.stall." + name + "." + v))
                .withValues(List.of(options)).withInitialValue(current)
                .create(x, y, w, 20, Component.translatable("gui.forbiddennpc.stall." + name),
                        (b, v) -> apply(key, StringTag.valueOf(v)));
        fc.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + name + "_hint")));
        return dAdd(fc);
    }

    private FlatCycle<Boolean> dToggle(int x, int y, int w, String key, String name, boolean def) {
        // An absent key shows the given default, matching how render() treats absent stall keys.
        boolean current = ed().contains(key) ? ed().getBoolean(key) : def;
        FlatCycle<Boolean> fc = FlatCycle.onOffBuilder(current)
                .create(x, y, w, 20, Component.translatable("gui.forbiddennpc.stall." + name),
                        (b, v) -> apply(key, ByteTag.valueOf(v)));
        fc.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + name + "_hint")));
        return dAdd(fc);
    }

    private ValueSlider dSlider(int x, int y, int w, String key, double min, double max, double step,
                                double def, DoubleFunction<Component> label) {
        // Reads the stored float, or the default when the key is absent.
        double v = ed().contains(key) ? ed().getFloat(key) : def;
        // The commit callback goes through apply(), reaching editor data, the server and the local
        // stall tag.
        ValueSlider slider = new ValueSlider(x, y, w, min, max, step, v, label, nv -> apply(key, FloatTag.valueOf((float) nv)));
        // The live callback only writes the local stall tag, so the booth follows the slider while
        // it moves.
        slider.live(nv -> {
            String field = SYNC.get(key);
            if (field == null || npc == null) return;
            CompoundTag stall = npc.getStall().copy();
            stall.putFloat(field, (float) nv);
            npc.setStallLocal(stall);
        });
        return dAdd(slider);
    }

    private ColorRow dColor(int x, int y, int w, String key, String name, int fallback) {
        // Colors are stored as RGB with -1 for unset; the row shows unset as 0 and set values with
        // full alpha.
        int current = ed().contains(key) ? ed().getInt(key) : -1;
        ColorRow row = new ColorRow(x, y, w, 20, Component.translatable("gui.forbiddennpc.stall." + name),
                current == -1 ? 0 : 0xFF000000 | current, true,
                () -> minecraft.setScreen(new ColorPickerScreen(this,
                        current == -1 ? fallback : 0xFF000000 | current, false,
                        argb -> apply(key, IntTag.valueOf(argb == -1 ? -1 : argb & 0xFFFFFF)))),
                () -> { apply(key, IntTag.valueOf(-1)); rebuildWidgets(); });
        row.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.color_free_hint")));
        return dAdd(row);
    }

    @Override
    protected void init() {
        // A normal stall has no widgets; all its controls are drawn and hit-tested by hand.
        if (!design) return;
        buildDesign();
    }

    private void buildDesign() {
        // Runs on every rebuild (resize or color reset), so pending text is saved first and all
        // widget lists are cleared before refilling.
        saveText();
        dBase.clear();
        dFixed.clear();
        dHeads.clear();
        dHeadKeys.clear();
        dLeft = width - DW - 4;
        dTop = 28;
        dBottom = height - 32;
        // Two-column grid: with DW 236, w = 216 and each half h2 = (216 - 4) / 2 = 106, with a 4
        // px gap.
        int x = dLeft + 10, w = DW - 20, h2 = (w - 4) / 2;

        int y = dTop + 2;
        String[] behaviors = NpcTrades.STALL_FXS;

        // Panel and custom designs
        y = dHead(y, "bar");
        dCycle(x, y, h2, "StallPanel", NpcTrades.STALL_PANELS, "panel");
        dCycle(x + h2 + 4, y, h2, "PanelStyle", NpcTrades.PANEL_STYLES, "pstyle");
        y += 23;
        // Saving the text before leaving keeps an unsent buy label when the shop designer opens.
        dAdd(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.own_bar"),
                        b -> { saveText(); minecraft.setScreen(new ShopDesignerScreen(this,
                                ShopDesignerScreen.Mode.STALL)); })
                .bounds(x, y, h2, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.own_bar_hint"))).build());
        dAdd(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.own_cart"),
                        b -> { saveText(); minecraft.setScreen(new ShopDesignerScreen(this,
                                ShopDesignerScreen.Mode.CART)); })
                .bounds(x + h2 + 4, y, h2, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.own_cart_hint"))).build());
        y += 23;
        dToggle(x, y, h2, "StallCartOwn", "cartown", false);
        dToggle(x + h2 + 4, y, h2, "StallPackAuto", "packauto", true);
        y += 23;
        dCycle(x, y, h2, "PanelAccent", NpcTrades.PANEL_ACCENTS, "paccent");
        dCycle(x + h2 + 4, y, h2, "PanelPos", NpcTrades.PANEL_POSES, "ppos");
        y += 23;
        dColor(x, y, h2, "PanelBg", "pbg", 0xFF181B22);
        dColor(x + h2 + 4, y, h2, "PanelAccentC", "paccentc", 0xFF3FA36A);
        y += 23;
        dSlider(x, y, h2, "PanelScale", 0.6, 1.6, 0.05, 1.0, v -> Component.translatable("gui.forbiddennpc.stall.pscale", Math.round(v * 100)));
        dSlider(x + h2 + 4, y, h2, "PanelAlpha", 0.25, 1.0, 0.05, 1.0, v -> Component.translatable("gui.forbiddennpc.stall.palpha", Math.round(v * 100)));
        y += 23;
        // The buy label is committed by saveText() on unfocus, Enter-type keys, clicks elsewhere
        // or screen removal, not per keystroke.
        dText = dAdd(new FlatEdit(font, x, y, w, 18, Component.translatable("gui.forbiddennpc.stall.buy_text")));
        dText.setMaxLength(24);
        dText.setHint(Component.translatable("gui.forbiddennpc.stall.buy_text_hint"));
        dText.setValue(ed().getString("BuyText"));
        y += 22;
        dToggle(x, y, h2, "StallQty", "qty", true);
        dCycle(x + h2 + 4, y, h2, "StallBuy", NpcTrades.STALL_BUYS, "buy");
        y += 23;
        dSlider(x, y, h2, "PanelBorder", 0, 3, 1, 1, v -> Component.translatable("gui.forbiddennpc.stall.pborder", (int) Math.round(v)));
        dSlider(x + h2 + 4, y, h2, "PanelRound", -1, 5, 1, -1, v -> v < -0.5
                ? Component.translatable("gui.forbiddennpc.stall.bround_auto")
                : Component.translatable("gui.forbiddennpc.stall.bround", (int) Math.round(v)));
        y += 23;
        dToggle(x, y, h2, "PanelArrows", "parrows", true);
        dToggle(x + h2 + 4, y, h2, "PanelDots", "pdots", true);
        y += 23;
        dToggle(x, y, h2, "PanelInfo", "pinfo", true);
        y += 27;

        // Bubbles
        y = dHead(y, "bubble");
        dToggle(x, y, h2, "StallBubble", "bubble", true);
        dCycle(x + h2 + 4, y, h2, "BubbleStyle", NpcTrades.BUBBLE_STYLES, "bstyle");
        y += 23;
        dCycle(x, y, h2, "BubblePos", NpcTrades.BUBBLE_POSES, "bpos");
        dCycle(x + h2 + 4, y, h2, "BubbleAnim", NpcTrades.BUBBLE_ANIMS, "banim");
        y += 23;
        dToggle(x, y, h2, "BubbleTail", "btail", true);
        y += 23;
        dToggle(x, y, h2, "BubbleName", "bname", true);
        dToggle(x + h2 + 4, y, h2, "BStats", "bstats", true);
        y += 23;
        dSlider(x, y, h2, "BubbleSize", 0.5, 2.5, 0.05, 1.0, v -> Component.translatable("gui.forbiddennpc.stall.bsize", String.format(Locale.ROOT, "%.2f", v)));
        dSlider(x + h2 + 4, y, h2, "BubbleY", -0.5, 2.0, 0.05, 0.0, v -> Component.translatable("gui.forbiddennpc.stall.by", String.format(Locale.ROOT, "%+.2f", v)));
        y += 23;
        dToggle(x, y, h2, "BubbleBold", "bbold", false);
        dToggle(x + h2 + 4, y, h2, "BubbleShadow", "bshadow", false);
        y += 23;
        dColor(x, y, h2, "BubbleFill", "bfill", 0xFF101318);
        dColor(x + h2 + 4, y, h2, "BubbleFill2", "bfill2", 0xFF2A3140);
        y += 23;
        dColor(x, y, h2, "BubbleBorder", "bborder", 0xFFFFFFFF);
        dColor(x + h2 + 4, y, h2, "BubbleTextC", "btextc", 0xFFFFFFFF);
        y += 23;
        dColor(x, y, h2, "BubblePriceC", "bpricec", 0xFFFFD27F);
        // Opacity: "auto" = style default
        double bad = ed().contains("BubbleAlpha") ? ed().getFloat("BubbleAlpha") : -1.0;
        dAdd(new ValueSlider(x + h2 + 4, y, h2, 0, 1, 0.05, bad < 0 ? 0 : bad,
                v -> v < 0.025 ? Component.translatable("gui.forbiddennpc.stall.balpha_auto")
                        : Component.translatable("gui.forbiddennpc.stall.balpha", Math.round(v * 100)),
                v -> apply("BubbleAlpha", FloatTag.valueOf(v < 0.025 ? -1f : (float) v))).live(v -> {
            if (npc == null) return;
            CompoundTag stall = npc.getStall().copy();
            stall.putFloat("BAlpha", v < 0.025 ? -1f : (float) v);
            npc.setStallLocal(stall);
        }));
        y += 23;
        // -1 is the automatic radius; the slider runs from -1 to 5 in whole steps.
        int bround = ed().contains("BubbleRound") ? ed().getInt("BubbleRound") : -1;
        dAdd(new ValueSlider(x, y, w, -1, 5, 1, bround, v -> v < -0.5
                        ? Component.translatable("gui.forbiddennpc.stall.bround_auto")
                        : Component.translatable("gui.forbiddennpc.stall.bround", (int) Math.round(v)),
                v -> apply("BubbleRound", IntTag.valueOf((int) Math.round(v)))).live(v -> {
            if (npc == null) return;
            CompoundTag stall = npc.getStall().copy();
            stall.putInt("BRound", (int) Math.round(v));
            npc.setStallLocal(stall);
        }));
        y += 27;

        // Behavior FX and animations and camera
        y = dHead(y, "fx");
        dCycle(x, y, h2, "StallFx", behaviors, "fx");
        dToggle(x + h2 + 4, y, h2, "StockPile", "pile", true);
        y += 23;
        dCycle(x, y, w, "StallOutStyle", NpcTrades.Stand.OUT_STYLES, "ostyle");
        y += 23;
        dCycle(x, y, h2, "StallIntro", NpcTrades.STALL_INTROS, "sintro");
        dSlider(x + h2 + 4, y, h2, "StallGlide", 0.2, 5.0, 0.1, 1.2, v -> Component.translatable("gui.forbiddennpc.stall.glide", String.format(Locale.ROOT, "%.1f", v)));
        y += 23;
        dCycle(x, y, h2, "BuyAnim", NpcTrades.BUY_ANIMS, "anim");
        dCycle(x + h2 + 4, y, h2, "BuySound", NpcTrades.BUY_SOUNDS, "sound");
        y += 23;
        dSlider(x, y, h2, "AnimSpeed", 0.5, 2.0, 0.05, 1.0, v -> Component.translatable("gui.forbiddennpc.stall.aspeed", Math.round(v * 100)));
        dCycle(x + h2 + 4, y, h2, "AnimGest", NpcTrades.ANIM_GESTS, "agest");
        y += 23;
        dToggle(x, y, h2, "AnimCam", "acam", true);
        dCycle(x + h2 + 4, y, h2, "HoverFx", NpcTrades.HOVER_FXS, "hoverfx");
        y += 26;

        // Content height beyond the visible column; content ending at y 700 with dBottom 448 gives
        // 252 px of scroll. The offset is clamped again because a rebuild may shrink it.
        dMax = Math.max(0, y - dBottom);
        dScroll = Mth.clamp(dScroll, 0, dMax);

        // Done sits in the footer, registered separately so scrolling never moves it.
        var doneButton = FlatButton.of(Component.translatable("gui.done"), b -> onClose()).bounds(dLeft + DW / 2 - 50, height - 26, 100, 18).style(FlatButton.Style.PRIMARY).build(); addWidget(doneButton); dFixed.add(doneButton);
        dScrollApply();
    }

    /**
     * Moves every scrolled widget to its base y minus the offset; a widget stays visible if any
     * part overlaps the area between dTop and dBottom.
     */
    private void dScrollApply() {
        for (Map.Entry<AbstractWidget, Integer> entry : dBase.entrySet()) {
            AbstractWidget widget = entry.getKey();
            int y = entry.getValue() - (int) Math.round(dScroll);
            widget.setY(y);
            widget.visible = y + widget.getHeight() > dTop && y < dBottom;
        }
    }

    private void saveText() {
        if (dText == null) return;
        // Unchanged text sends nothing.
        if (dText.getValue().equals(ed().getString("BuyText"))) return;
        apply("BuyText", StringTag.valueOf(dText.getValue()));
    }

    private void designRender(GuiGraphics g, int mx, int my, float partial) {
        Panel.frame(g, dLeft, 4, DW, height - 8);
        g.drawString(font, Component.translatable("gui.forbiddennpc.stall.design_title"),
                dLeft + 10, 12, Panel.TITLE, true);

        boolean overArea = mx >= dLeft && my >= dTop && my < dBottom;
        // The scissor clips widgets and headings to the scroll area between header and footer.
        g.enableScissor(dLeft + 2, dTop, dLeft + DW - 2, dBottom);
        for (int i = 0; i < dHeads.size(); i++) {
            int hy = dHeads.get(i)[0] - (int) Math.round(dScroll);
            if (hy > dTop - 12 && hy < dBottom) {
                Panel.section(g, font, Component.translatable(
                        "gui.forbiddennpc.stall.dsec_" + dHeadKeys.get(i)), dLeft + 10, hy, DW - 20);
            }
        }
        for (AbstractWidget w : dBase.keySet()) {
            // Outside the column the mouse is passed as -1000, so hidden-area widgets never show
            // hover.
            if (w.visible) w.render(g, overArea ? mx : -1000, overArea ? my : -1000, partial);
        }
        g.disableScissor();

        if (dMax > 0) {
            int sx = dLeft + DW - 5;
            int visible = dBottom - dTop;
            // Thumb length is proportional to the visible share with a 16 px minimum: 400 px
            // visible and 200 px overflow give 400 * 400 / 600 = 266.
            int thumb = Math.max(16, (int) (visible * visible / (visible + dMax)));
            int ty = dTop + (int) ((visible - thumb) * (dScroll / dMax));
            g.fill(sx, dTop, sx + 2, dBottom, 0x40000000);
            g.fill(sx, ty, sx + 2, ty + thumb, Panel.ACCENT_DIM);
        }
        for (AbstractWidget w : dFixed) w.render(g, mx, my, partial);
    }

    /** Slot of the good selected in the open stall of this NPC, or -1. */
    public static int markedFor(NpcEntity npc) {
        // Lets world rendering mark the selected good's slot; -1 for any other NPC.
        StallScreen now = now();
        if (now == null || now.npcId != npc.getId() || now.goods.isEmpty()) return -1;
        return now.goods.get(now.sel).slot();
    }

    /**
     * Slot of the good under the cursor for this NPC, or -1 when nothing is hovered.
     */
    public static int hoverFor(NpcEntity npc) {
        StallScreen now = now();
        if (now == null || now.npcId != npc.getId() || now.hover < 0
                || now.hover >= now.goods.size()) {
            return -1;
        }
        return now.goods.get(now.hover).slot();
    }

    /** True while a stall screen or the stall editor's camera view is open. */
    public static boolean stallView() {
        // Also true for the stall editor while its camera view is active.
        return now() != null || Minecraft.getInstance().screen instanceof StallEditScreen e && e.camView();
    }

    /** Camera shot key for the current stall view. */
    public static String shotKey() {
        // Checked in priority: editor screen, try-on, active shelf shot, selected good's slot, and
        // "ots" when there is nothing to show.
        if (now() == null && Minecraft.getInstance().screen instanceof StallEditScreen) {
            return StallEditScreen.shotKey();
        }
        StallScreen now = now();
        if (now != null && now.tryOn) return "stall:try";
        if (now != null && now.shelfShot()) return "stall:shelf:" + now.shelfNow;
        return now == null || now.goods.isEmpty() ? "ots" : "stall:" + now.goods.get(now.sel).slot();
    }

    /** Camera glide duration in ticks. */
    public static int glideTicks() {
        // Glide seconds become ticks at 20 per second with a floor of 4: 1.2 s gives 24 ticks, 0.1
        // s would give 2 and becomes 4.
        StallScreen now = now();
        float seconds = now == null || now.npc == null ? 1.2f : StallRender.glide(now.npc);
        return Math.max(4, Math.round(seconds * 20f));
    }

    /** Cinematic shot for the open booth or the live editor segment. */
    @Nullable
    public static Vec3[] pose(Vec3 npcPos) {
        // Returns {camera position, look target}. With no stall open the editor supplies the pose.
        if (now() == null) return StallEditScreen.pose(npcPos);
        StallScreen now = now();
        if (now == null || now.goods.isEmpty() || now.npc == null) return null;
        Minecraft mc = Minecraft.getInstance();
        // Try-on: the camera sits 2.6 blocks from the player's eye toward the NPC, turned by
        // tryYaw and 0.25 higher, looking back at the eye so the worn piece is visible.
        if (now.tryOn && mc.player != null) {
            Vec3 eye = mc.player.position().add(0, 1.0, 0);
            Vec3 toward = now.npc.position().subtract(mc.player.position());
            float yaw = (float) (Mth.atan2(toward.z, toward.x) * Mth.RAD_TO_DEG) - 90 + now.tryYaw;
            return new Vec3[] {eye.add(Vec3.directionFromRotation(0, yaw).scale(2.6)).add(0, 0.25, 0), eye};
        }
        // During a shelf shot the camera frames the union of that shelf's boxes.
        if (now.shelfShot()) {
            AABB shelfBounds = null;
            for (StallRender.Good good : now.goods) {
                if (good.shelf().equals(now.shelfNow)) shelfBounds = shelfBounds == null ? good.bounds() : shelfBounds.minmax(good.bounds());
            }
            if (shelfBounds != null) return wide(shelfBounds, npcPos);
        }
        int marked = now.goods.get(now.sel).slot();
        // Prefers the current world good with the same slot, adjusted through
        // StallEditScreen.shown, over the copy cached in goods.
        for (StallRender.Good good : StallRender.goods(now.npc)) {
            if (good.slot() == marked) return StallEditScreen.shown(now.npc, good).shot(npcPos);
        }
        return now.goods.get(now.sel).shot(npcPos);
    }

    private boolean shelfShot() {
        // True for 1100 ms after a shelf jump.
        return shelfAt > 0 && System.currentTimeMillis() - shelfAt < 1100;
    }

    /** Wide shot over a whole shelf. */
    private static Vec3[] wide(AABB b, Vec3 npcPos) {
        // Placed on the NPC's side of the shelf, farther and higher for wider shelves: a span of 2
        // gives 3.0 blocks out and 1.6 up. If the NPC stands right over the center, +Z is used.
        Vec3 center = b.getCenter();
        double span = Math.max(0.6, Math.max(b.getXsize(), b.getZsize()));
        Vec3 side = new Vec3(npcPos.x - center.x, 0, npcPos.z - center.z);
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(0, 0, 1);
        else side = side.normalize();
        Vec3 position = center.add(side.scale(span * 0.85 + 1.3)).add(0, span * 0.4 + 0.8, 0);
        return new Vec3[] {position, center};
    }

    /** StallIntro mode currently driving CineCam. */
    public static String intro() {
        // Empty string in design mode or for any mode other than "auto" and "path".
        StallScreen now = now();
        if (now == null || now.npc == null || now.design) { return ""; }
        String mode = now.npc.getStall().getString("Intro");
        return "auto".equals(mode) || "path".equals(mode) ? mode : "";
    }

    /** Two sweeping CineCam stops around the booth for the intro. */
    public static List<Vec3[]> introFlight(Vec3 npcPos) {
        // Returns no stops without goods; otherwise frames the union of all good boxes.
        StallScreen now = now();
        List<Vec3[]> shots = new ArrayList<>();
        if (now == null || now.goods.isEmpty()) { return shots; }
        AABB outer = null;
        for (StallRender.Good good : now.goods) {
            outer = outer == null ? good.bounds() : outer.minmax(good.bounds());
        }
        Vec3 center = outer.getCenter();
        // Span has a floor of 1.5, so small booths still get a distant sweep.
        double span = Math.max(1.5, Math.max(outer.getXsize(), outer.getZsize()));
        Vec3 side = new Vec3(npcPos.x - center.x, 0, npcPos.z - center.z);
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(0, 0, 1);
        else side = side.normalize();
        // Horizontal perpendicular of side; the two stops sit on opposite sides of the booth along
        // it.
        Vec3 across = new Vec3(-side.z, 0, side.x);
        // With a span of 2, the first stop is 3.8 blocks toward the NPC, 2.6 across and 3.4 up;
        // the second is 3.2 toward, 2.2 the other way and 2.0 up.
        shots.add(new Vec3[] {center.add(side.scale(span * 0.9 + 2.0)).add(across.scale(span * 0.8 + 1.0))
                .add(0, span * 0.6 + 2.2, 0),
                center, new Vec3(34.0, 0.0, 0.0)});
        shots.add(new Vec3[] {center.add(side.scale(span * 0.8 + 1.6)).subtract(across.scale(span * 0.7 + 0.8))
                .add(0, span * 0.35 + 1.3, 0),
                center, new Vec3(44.0, 0.0, 0.0)});
        return shots;
    }

    /** Armor piece shown on the player while trying it on. */
    @Nullable
    public static ItemStack tryStack() {
        // Null unless try-on is active and the selected good has a row.
        StallScreen now = now();
        if (now == null || !now.tryOn) return null;
        Row row = now.row();
        return row == null ? null : row.result;
    }

    private boolean canTry(@Nullable Row row) {
        // Only goods whose result goes into a humanoid armor slot can be tried on.
        return row != null && minecraft.player != null
                && minecraft.player.getEquipmentSlotForItem(row.result).getType()
                == EquipmentSlot.Type.HUMANOID_ARMOR;
    }

    private void update(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        // Rows are replaced wholesale; goods are not reordered here, so row() may find no row for
        // the selection until the next order().
        rows.clear();
        ListTag list = data.getList("Entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            // & in lock text and notes becomes the section sign, the game's formatting-code
            // prefix.
            rows.put(tag.getInt("I"), new Row(tag.getInt("I"), item(mc, tag, "A"), item(mc, tag, "B"),
                    item(mc, tag, "R"), tag.getBoolean("Locked"), tag.getString("LockText").replace('&', '\u00A7'),
                    tag.getLong("Cool"), tag.getInt("Stock"), tag.getInt("Left"), tag.getInt("Craft"),
                    tag.getString("Note").replace('&', '\u00A7'), tag.getInt("Pct"), tag.getString("Why")));
        }
        this.order = data.getLong("Order");
        this.haggleOn = data.getBoolean("Haggle");
        this.loyal = data.getBoolean("Loyal");
        this.loyalLeft = data.contains("LoyalLeft") ? data.getInt("LoyalLeft") : -1;
        this.loyalPct = data.getInt("LoyalPct");
        // Cooldowns and order times in this update are measured from this game time.
        this.received = mc.level != null ? mc.level.getGameTime() : 0;
        this.theme = Themes.get(data.getString("Theme"));
        CompoundTag designTag = data.getCompound("StallDesign");
        CompoundTag cartTag = data.getCompound("CartDesign");
        // An empty element list counts as no custom design.
        barDesign = designTag.getList("Elements", 10).isEmpty()
                ? null : ShopDesign.load(designTag);
        cartDesign = cartTag.getList("Elements", 10).isEmpty()
                ? null : ShopDesign.load(cartTag);
        // Server data shows the custom cart whenever a cart design exists.
        cartOwn = cartDesign != null;
    }

    private void previewRows() {
        // Preview rows copy each world good unlocked, with no cooldown and left -1, so blocker()
        // reports only the preview.
        if (npc == null) return;
        for (StallRender.Good good : StallRender.goods(npc)) {
            rows.put(good.entry(), new Row(good.entry(), good.a(), good.b(), good.item(),
                    false, "", 0, good.stock(), -1, 0, "", good.pct(), ""));
        }
    }

    private static ItemStack item(Minecraft mc, CompoundTag tag, String key) {
        // Without a level there is no registry access, so every item reads as empty; parseOptional
        // yields an empty stack for an empty tag.
        return mc.level == null ? ItemStack.EMPTY
                : ItemStack.parseOptional(mc.level.registryAccess(), tag.getCompound(key));
    }

    private void order() {
        // Rebuilds the list, the shelf list and the selection from the current world goods.
        goods.clear();
        Minecraft mc = Minecraft.getInstance();
        if (npc == null || mc.player == null) return;
        for (StallRender.Good good : StallRender.goods(npc)) {
            // hidden goods only show in the editor preview
            if (rows.containsKey(good.entry()) && (!good.hidden() || preview)) goods.add(good);
        }
        Vec3 eye = mc.player.getEyePosition();
        // Horizontal direction at 90 degrees to the player's facing, so the sort orders goods
        // across the view from one side to the other.
        Vec3 look = Vec3.directionFromRotation(0, mc.player.getYRot() + 90);
        goods.sort(Comparator.comparingDouble(good -> good.center().subtract(eye).dot(look)));
        shelves.clear();
        for (StallRender.Good good : goods) {
            if (!shelves.contains(good.shelf())) shelves.add(good.shelf());
        }
        if (shelves.size() > 1) {
            // List.sort is stable, so within each shelf the side-to-side order from the previous
            // sort is kept.
            goods.sort(Comparator.comparingInt(good -> shelves.indexOf(good.shelf())));
        } else shelves.clear(); // a single shelf keeps the plain layout
        Vec3 aim = mc.player.getLookAngle();
        double best = -2;
        for (int i = 0; i < goods.size(); i++) { // initially select what you look toward
            // The good whose direction is closest to the view ray, largest cosine, becomes the
            // initial selection.
            double dot = goods.get(i).center().subtract(eye).normalize().dot(aim);
            if (dot > best) {
                best = dot;
                sel = i;
            }
        }
    }

    @Nullable
    private Row row() {
        // Null when there are no goods or the selected entry has no row.
        return goods.isEmpty() ? null : rows.get(goods.get(sel).entry());
    }

    private long since() {
        // Ticks since the last update; 0 when no level is loaded.
        return minecraft == null || minecraft.level == null ? 0 : minecraft.level.getGameTime() - received;
    }

    private static String time(long ticks) {
        // Rounds up to whole seconds: 1 tick shows 0:01, 1250 ticks is 63 s and shows 1:03, 72000
        // ticks is 3600 s and shows 1:00:00.
        long seconds = Math.max(0, (ticks + 19) / 20);
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private boolean has(ItemStack stack) {
        // An empty cost counts as paid; otherwise the player needs at least the stack count of
        // that item anywhere in the inventory.
        return stack.isEmpty() || minecraft.player.getInventory().countItem(stack.getItem()) >= stack.getCount();
    }

    /** Two costs of the same item are paid from one combined count. */
    private boolean affordable(Row row) {
        // For costs of 5 and 3 of the same item the player needs 8 in total, not 5 and 3 checked
        // separately.
        var inv = minecraft.player.getInventory();
        if (!row.costA.isEmpty() && !row.costB.isEmpty()
                && row.costA.getItem() == row.costB.getItem()) {
            return inv.countItem(row.costA.getItem())
                    >= row.costA.getCount() + row.costB.getCount();
        }
        return has(row.costA) && has(row.costB);
    }

    /** How many times the player can pay for this row. */
    private int affordTimes(Row row) {
        // Same-item costs divide by their sum: 20 items with costs 5 + 3 allow 2 purchases.
        // Different items take the smaller quotient, starting from 64.
        var inv = minecraft.player.getInventory();
        if (!row.costA.isEmpty() && !row.costB.isEmpty()
                && row.costA.getItem() == row.costB.getItem()) {
            int per = Math.max(1, row.costA.getCount() + row.costB.getCount());
            return inv.countItem(row.costA.getItem()) / per;
        }
        int times = 64;
        if (!row.costA.isEmpty()) times = Math.min(times, inv.countItem(row.costA.getItem())
                / Math.max(1, row.costA.getCount()));
        if (!row.costB.isEmpty()) times = Math.min(times, inv.countItem(row.costB.getItem())
                / Math.max(1, row.costB.getCount()));
        return times;
    }

    /** Quantity cap: orders stay at one, otherwise limited by stack, stock, limit and funds. */
    private int qtyCap(@Nullable Row row) {
        // Orders and a disabled quantity stay at one.
        if (row == null || !qtyOn || row.craft > 0) return 1;
        // A result of 4 per trade with a stack limit of 64 allows 16 repeats; stock, limit and
        // funds can only lower that.
        int cap = Math.max(1, row.result.getMaxStackSize()
                / Math.max(1, row.result.getCount()));
        if (row.stock > 0) cap = Math.min(cap, row.stock);
        if (row.left > 0) cap = Math.min(cap, row.left);
        if (!preview) {
            int affordable = affordTimes(row);
            // Zero affordable purchases do not lower the cap to 0; blocker() reports the missing
            // funds instead.
            if (affordable > 0) cap = Math.min(cap, affordable);
        }
        return Mth.clamp(cap, 1, 64);
    }

    private int qtyNow(@Nullable Row row) {
        // Clamps the stored quantity on every read, so a stale value from another good never
        // exceeds the current cap.
        return Mth.clamp(qty, 1, qtyCap(row));
    }

    private void addQty(int delta) {
        Row row = row();
        int top = qtyCap(row);
        // No change when only one purchase is possible; the click sound plays only when the value
        // moved.
        if (top <= 1) return;
        int before = qtyNow(row);
        qty = Mth.clamp(before + delta, 1, top);
        if (qty != before) UiFx.click();
    }

    /** Reason the booth cannot sell the current good to this player. */
    @Nullable
    private Component blocker(Row row) {
        // The first matching reason wins: preview, lock, cooldown, sold out, limit reached, then
        // funds.
        if (preview) return Component.translatable("gui.forbiddennpc.stall.preview");
        if (row.locked) return Component.literal("✖ " + (row.lockText.isEmpty() ? "?" : row.lockText));
        // Remaining cooldown is the received value minus ticks passed since the update.
        long wait = row.cool - since();
        if (wait > 0) return Component.translatable("gui.forbiddennpc.shop.wait", time(wait));
        if (row.stock == 0) return Component.translatable("gui.forbiddennpc.shop.sold_out");
        if (row.left == 0) return Component.translatable("gui.forbiddennpc.shop.limit_done");
        if (!affordable(row)) return Component.translatable("gui.forbiddennpc.shop.no_money");
        return null;
    }

    private Component info(Row row) {
        // Orders show their crafting time, which is in seconds and converted to ticks for time().
        if (row.craft > 0) return Component.translatable("gui.forbiddennpc.shop.order", time(row.craft * 20L));
        if (row.left > 0) return Component.translatable("gui.forbiddennpc.shop.left", row.left);
        if (row.stock > 0) return Component.translatable("gui.forbiddennpc.shop.stock", row.stock);
        return Component.translatable("gui.forbiddennpc.shop.ready");
    }

    private void go(int step) {
        // Fewer than two goods leaves the selection alone.
        if (goods.size() < 2) return;
        // Wraps both ways: with 5 goods, step 1 from index 4 gives 0 and step -1 from 0 gives 4.
        sel = Math.floorMod(sel + step, goods.size());
        this.qty = 1; // quantity belongs to the good, not to the selection
        this.tryOn = false; // fitting belongs to this good only
        CineCam.skipIntro(); // refocus wants the new bay now, not the journey
        // The step's sign sets the slide direction of the item swap.
        dir = step;
        switchedAt = System.currentTimeMillis();
        UiFx.click();
    }

    /** Jump to the next or previous shelf. */
    private void shelf(int direction) {
        // Cycles through shelves with wraparound; a shelf not found counts as the first.
        if (shelves.size() < 2) return;
        int current = Math.max(0, shelves.indexOf(goods.get(sel).shelf()));
        jumpShelf(shelves.get(Math.floorMod(current + direction, shelves.size())));
    }

    /**
     * Selects the first good on the shelf; the shelf shot starts even if that good was already
     * selected.
     */
    private void jumpShelf(String shelf) {
        for (int i = 0; i < goods.size(); i++) {
            if (goods.get(i).shelf().equals(shelf)) {
                select(i);
                this.shelfNow = shelf;
                shelfAt = System.currentTimeMillis();
                return;
            }
        }
    }

    /** Add to list (merge duplicate). */
    private void toCart() {
        Row row = row();
        // Orders and preview stalls cannot go into the basket.
        if (row == null || preview || row.craft > 0) return;
        int times = qtyNow(row);
        for (int[] line : cart) { // same good again = more of it
            if (line[0] == row.index) {
                // Repeats add to the existing line, capped at 64, and keep the current quantity.
                line[1] = Math.min(64, line[1] + times);
                UiFx.click();
                return;
            }
        }
        // New lines stop at 12; a refused add makes no sound.
        if (cart.size() >= 12) return;
        cart.add(new int[] {row.index, times});
        this.qty = 1;
        UiFx.click();
    }

    /** Summed buy price across all basket lines (dup items add up). */
    private Map<Item, Integer> cartCost() {
        // Sums costs per item across lines: two lines costing 4 of one item, taken 2 and 3 times,
        // total 20. Lines whose row has vanished are skipped.
        Map<Item, Integer> total = new LinkedHashMap<>();
        for (int[] line : cart) {
            Row row = rows.get(line[0]);
            if (row == null) continue;
            if (!row.costA.isEmpty()) total.merge(row.costA.getItem(), row.costA.getCount() * line[1], Integer::sum);
            if (!row.costB.isEmpty()) total.merge(row.costB.getItem(), row.costB.getCount() * line[1], Integer::sum);
        }
        return total;
    }

    private boolean cartPaid() {
        for (Map.Entry<Item, Integer> entry : cartCost().entrySet()) {
            // Fails on the first cost item the inventory cannot cover.
            if (minecraft.player.getInventory().countItem(entry.getKey()) < entry.getValue()) return false;
        }
        return true;
    }

    private void payCart() {
        // An empty or unaffordable basket, or a busy buy animation, only makes a click.
        if (cart.isEmpty() || !cartPaid() || npc != null && BuyAnim.busyFor(npc)) {
            UiFx.click();
            return;
        }
        var lines = new ListTag();
        ItemStack activeOffer = ItemStack.EMPTY;
        for (int[] line : cart) {
            var tag = new CompoundTag();
            tag.putInt("I", line[0]);
            tag.putInt("N", line[1]);
            lines.add(tag);
            Row row = rows.get(line[0]);
            // The animation shows the first line's main cost scaled by its count and capped at 99,
            // with a bundle as the result.
            if (activeOffer.isEmpty() && row != null) {
                activeOffer = row.costA.copyWithCount(Math.min(99, row.costA.getCount() * line[1]));
            }
        }
        // Anim "none" plays only the configured sound.
        if (npc != null && !"none".equals(npc.getStall().getString("Anim"))) {
            BuyAnim.start(npc, activeOffer, new ItemStack(Items.BUNDLE));
        } else if (npc != null) BuyAnim.playSound(npc.getStall().getString("Sound"));
        var tag = new CompoundTag();
        tag.put("BuyCart", lines);
        // The server gets the whole basket as {I, N} pairs; the local basket and the pop do not
        // wait for a reply.
        PacketDistributor.sendToServer(new PlayerActionPayload(npcId, tag));
        pops.add(new Pop(new ItemStack(Items.BUNDLE), System.currentTimeMillis()));
        cart.clear();
    }

    private void haggle() {
        Row row = row();
        // Haggling needs the server flag and a normal sale; only the row index is sent.
        if (row == null || preview || !haggleOn || row.craft > 0) return;
        CompoundTag tag = new CompoundTag();
        tag.putInt("Haggle", row.index);
        PacketDistributor.sendToServer(new PlayerActionPayload(npcId, tag));
        UiFx.click();
    }

    /** First-person wear preview. */
    private void toggleTry() {
        // Only wearable goods toggle; tryYaw resets each time.
        if (!canTry(row())) return;
        tryOn = !tryOn;
        tryYaw = 0;
        if (tryOn && npc != null && minecraft.player != null) {
            Vec3 toward = npc.position().subtract(minecraft.player.position());
            // Yaw facing the NPC, computed as in pose(), so the first-person shot starts from the
            // booth.
            float yaw = (float) (Mth.atan2(toward.z, toward.x) * Mth.RAD_TO_DEG) - 90;
            minecraft.player.setYRot(yaw);
            minecraft.player.setYBodyRot(yaw);
            minecraft.player.setYHeadRot(yaw);
            // Previous-frame rotations are set too, so the turn is not interpolated from the old
            // angle.
            minecraft.player.yBodyRotO = yaw;
            minecraft.player.yRotO = yaw;
        }
        CineCam.skipIntro(); // the first-person shot starts right away
        UiFx.click();
    }

    private Component why(Row row) {
        var out = Component.empty();
        // Empty reasons produce an empty component, and callers then show only info().
        if (row.why.isEmpty()) return out;
        String[] parts = row.why.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(" · ");
            out.append(Component.translatable("gui.forbiddennpc.stall.why." + parts[i]));
        }
        return out;
    }

    private void buy() {
        Row good = row();
        // Blocked goods, including every preview good, only click.
        if (good == null || blocker(good) != null) {
            UiFx.click(); // blocked → dull, no shake
            return;
        }
        if (npc != null && BuyAnim.busyFor(npc)) {
            UiFx.click(); // mid-animation = block, no queue
            return;
        }
        int count = qtyNow(good);
        // Animation stacks are capped at 99 items; the server receives the real count through
        // Times.
        ItemStack costFx = good.costA.copyWithCount(Math.min(99, good.costA.getCount() * count));
        ItemStack resultFx = good.result.copyWithCount(Math.min(99, good.result.getCount() * count));
        if (npc != null && !"none".equals(npc.getStall().getString("Anim"))) {
            BuyAnim.start(npc, costFx, resultFx);
        } else if (npc != null) BuyAnim.playSound(npc.getStall().getString("Sound"));
        CompoundTag tag = new CompoundTag();
        tag.putInt("Buy", good.index);
        tag.putInt("Times", count);
        PacketDistributor.sendToServer(new PlayerActionPayload(npcId, tag));
        // The pop appears immediately, before any server reply.
        pops.add(new Pop(resultFx, System.currentTimeMillis()));
        this.qty = 1; // reset for the next buy
    }

    @Override
    public void tick() {
        // 144 is 12 squared, so the stall closes once the NPC is more than 12 blocks away or gone.
        if (npc == null || !npc.isAlive() || minecraft.player == null
                || npc.distanceToSqr(minecraft.player) > 144) {
            onClose();
            return;
        }
        // Each new selection is reported once, after 220 ms of rest and never during a camera
        // flight, so rapid browsing sends nothing for skipped goods.
        if (!preview && !goods.isEmpty() && sel != sentSel
                && System.currentTimeMillis() - switchedAt > 220
                && !CineCam.flying()) {
            sentSel = sel; // trigger view-follow to the selected bay
            CompoundTag tag = new CompoundTag();
            tag.putInt("StallLook", goods.get(sel).entry());
            PacketDistributor.sendToServer(new PlayerActionPayload(npcId, tag));
        }
        // Try-on ends once the current good can no longer be worn.
        if (tryOn && !canTry(row())) tryOn = false;
        // If the selected good disappears, reorder; close when nothing is left.
        var list = StallRender.goods(npc);
        if (!goods.isEmpty()) {
            // A good counts as gone when no world good has its slot; the list is then rebuilt and
            // the screen closes if nothing remains.
            int marked = goods.get(sel).slot();
            boolean gone = true;
            for (StallRender.Good good : list) {
                if (good.slot() == marked) gone = false;
            }
            if (gone) {
                order();
                if (goods.isEmpty()) onClose();
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running behind the stall.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Only a vignette at the panel edge, so the booth itself stays visible.
        int h = 90;
        // A 90 px gradient at the panel's edge, dark at the edge and transparent inward.
        if (top) g.fillGradient(0, 0, width, h, look.shade, 0);
        else g.fillGradient(0, height - h, width, height, 0, look.shade);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Nothing is drawn without goods; the static queries also treat this as no stall.
        if (goods.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (npc != null) {
            // Settings are reread every frame, so editor changes to the local stall tag show
            // immediately; absent keys fall back to the defaults here.
            CompoundTag stall = npc.getStall();
            panel = stall.contains("Panel") ? stall.getString("Panel") : "full";
            pick = stall.contains("Pick") ? stall.getString("Pick") : "keys";
            buyMode = stall.contains("Buy") ? stall.getString("Buy") : "button";
            qtyOn = !stall.contains("Qty") || stall.getBoolean("Qty");
            top = "top".equals(stall.getString("PPos"));
            side = ("left".equals(stall.getString("PPos")) || "right".equals(stall.getString("PPos")))
                    && "full".equals(panel);
            sideRight = "right".equals(stall.getString("PPos"));
            showArrows = !stall.contains("PArrows") || stall.getBoolean("PArrows");
            showDots = !stall.contains("PDots") || stall.getBoolean("PDots");
            showInfo = !stall.contains("PInfo") || stall.getBoolean("PInfo");
            border = stall.contains("PBord") ? stall.getInt("PBord") : 1;
            corner = stall.contains("PRound") ? stall.getInt("PRound") : -1;
            ui = stall.contains("PScale") ? Mth.clamp(stall.getFloat("PScale"), 0.6f, 1.6f) : 1;
            packAuto = !stall.contains("PAuto") || stall.getBoolean("PAuto");
            // Pack style is used automatically once a resource pack changes the GUI.
            String style = packAuto && PackGui.changed()
                    ? "pack" : stall.getString("PStyle");
            look = Look.of(style, stall.contains("PAlpha") ? stall.getFloat("PAlpha") : 1f);
            // Custom background color: bright panel = dark label.
            if (stall.contains("PBg") && stall.getInt("PBg") != -1) {
                int rgb = stall.getInt("PBg") & 0xFFFFFF;
                // Weighted brightness decides the label colors: 0xF2E6C8 gives 242*0.3 + 230*0.59
                // + 200*0.11 ≈ 230, above 150, so text turns dark.
                boolean bright = ((rgb >> 16 & 255) * 0.3 + (rgb >> 8 & 255) * 0.59 + (rgb & 255) * 0.11) > 150;
                // The style's alpha is kept and only the RGB is replaced.
                look = new Look(look.bg & 0xFF000000 | rgb, look.line, bright ? 0xFF1A1A1A : 0xFFFFFFFF,
                        bright ? 0xFF4A4A4A : 0xFF9AA0AA, look.shade);
            }
            accent = stall.contains("PAccentC") && stall.getInt("PAccentC") != -1
                    ? stall.getInt("PAccentC") & 0xFFFFFF
                    : accentOf(stall.getString("PAccent"));
            buyText = stall.getString("BuyText").replace('&', '\u00A7');
        }

        // Must run before customBar is computed, since preview designs come from editor data.
        designsFromEditor();
        boolean customBar = "custom".equals(panel) && barDesign != null;
        dBtns.clear();
        cBtns.clear();
        // StallParts.now is built before any custom design is painted this frame.
        fillParts();

        // Hover over goods in the world, except where UI is under the cursor.
        if (!"none".equals(panel)) renderBackground(g, mx, my, partial);
        // Cursor over UI counts as no hover, so goods behind the panel are not picked.
        int want = overUi(mx, my) ? -1 : pickAt(mx, my);
        if (want != hover) {
            hover = want;
            hoverSince = now;
        }
        // Hover-picking needs 140 ms of dwell and cursor movement since the last hover selection.
        if ("hover".equals(pick) && hover >= 0 && hover != sel && now - hoverSince > 140
                && Math.abs(mx - selMx) + Math.abs(my - selMy) > 3) {
            select(hover);
            selMx = mx;
            selMy = my;
        }

        // While the buy animation runs, panel, actions, shelves and cart are hidden.
        boolean animating = npc != null && BuyAnim.busyFor(npc);

        hits.clear();
        ItemStack custom = ItemStack.EMPTY;
        int actionY; // reference point for actions and label above it
        if (!"none".equals(panel) && !animating) {
            // Panel is drawn in scaled space.
            int sw = Math.round(areaW() / ui), sh = Math.round(height / ui);
            int smx = Math.round(mx / ui), smy = Math.round(my / ui);
            g.pose().pushPose();
            g.pose().scale(ui, ui, 1);
            if ("mini".equals(panel)) mini(g, smx, smy, now, sw, sh);
            else if (customBar) custom = custom(g, smx, smy, now, sw, sh);
            else full(g, smx, smy, now, sw, sh);
            g.pose().popPose();
            // Action row y converted back to screen pixels: below the panel when on top, above it
            // otherwise, and near the bottom for the side card.
            actionY = side && !customBar
                    ? height - 46 : top
                    ? Math.round((by + bh) * ui) + 14 : Math.round(by * ui) - ("mini".equals(panel) ? 26 : 30);
        } else actionY = top ? 30 : height - 46;

        hint(g);

        // Reset so a cart design not drawn this frame leaves no stale rectangle for overUi().
        cW = 0;
        if (!animating) {
            // A custom bar with a visible "sacts" element draws its own actions, so the classic
            // chip row is skipped.
            if (!customBar || !hasKind(barDesign, "sacts")) actions(g, mx, my, actionY);
            shelfRow(g, mx, my);
            if (cartOwn && cartDesign != null) {
                ItemStack own = customCart(g, mx, my);
                if (!own.isEmpty()) custom = own;
            } else cartPanel(g, mx, my);
        }
        // The order countdown goes below the action row when on top and above it otherwise.
        orderLine(g, top ? actionY + 20 : actionY - 12);
        editButton(g, mx, my);

        super.render(g, mx, my, partial); // action buttons and design controls
        // Tooltip of whatever item a custom design reported under the cursor.
        if (!custom.isEmpty() && (!design || mx < dLeft)) { // no item tooltip over the design panel
            g.renderTooltip(font, custom, mx, my);
        }
        if (design) designRender(g, mx, my, partial);
    }

    // Clickable areas, collected every frame.

    private void hit(int x, int y, int w, int h, Runnable run) {
        // Screen-space click area, valid until the hit list is cleared at the next frame.
        hits.add(new Hit(x, y, w, h, run));
    }

    private boolean onHit(double mx, double my) {
        // True when any collected click area contains the point.
        for (Hit hit : hits) {
            if (mx >= hit.x && mx < hit.x + hit.w && my >= hit.y && my < hit.y + hit.h) return true;
        }
        return false;
    }

    /** Chip button, highlighted when on or hovered. Returns its width. */
    private int chip(GuiGraphics g, int x, int y, Component label, boolean on, int mx, int my, Runnable run) {
        // Width is the label plus 6 px padding each side; chips are 16 px tall.
        int w = font.width(label) + 12;
        int h = 16;
        boolean hovered = mx >= x && mx < x + w && my >= y && my < y + h;
        if (look.pack) {
            PackGui.button(g, x, y, w, h, hovered || on, true);
            g.drawString(font, label, x + 6, y + 4, PackGui.buttonText(hovered || on, true), true);
        } else {
            Panel.round(g, x, y, w, h, on ? 0xF02E5A3E : hovered ? 0xF0303644 : 0xD0181B22,
                    on ? 0xFF3FA36A : Panel.LINE);
            g.drawString(font, label, x + 6, y + 4, hovered || on ? 0xFFFFFFFF : 0xFFC8CDD6, false);
        }
        hit(x, y, w, h, run);
        return w;
    }

    /** Action chips (cart, haggle, try on) and the loyalty status. */
    private void actions(GuiGraphics g, int mx, int my, int y) {
        Row row = row();
        // No action chips without a row or in the preview.
        if (row == null || preview) return;
        List<Object[]> chips = new ArrayList<>();
        if (row.craft == 0) {
            chips.add(new Object[] {Component.translatable("gui.forbiddennpc.stall.act_cart"), false, (Runnable) this::toCart});
        }
        if (haggleOn && row.craft == 0) {
            chips.add(new Object[] {Component.translatable("gui.forbiddennpc.stall.act_haggle"), false, (Runnable) this::haggle});
        }
        if (canTry(row)) {
            chips.add(new Object[] {Component.translatable(tryOn ? "gui.forbiddennpc.stall.act_untry" : "gui.forbiddennpc.stall.act_try"), tryOn, (Runnable) this::toggleTry});
        }
        // Centering width: each chip adds its text plus 16 (12 padding and 4 gap), starting at -4
        // to drop the last gap; loyalty text adds its width plus 10.
        int width = -4;
        for (Object[] chip : chips) width += font.width((Component) chip[0]) + 16;
        Component star = null; // loyalty status
        if (loyal) star = Component.translatable("gui.forbiddennpc.stall.loyal_on", loyalPct);
        else if (loyalLeft > 0) star = Component.translatable("gui.forbiddennpc.stall.loyal_left", loyalLeft, loyalPct);
        if (star != null) width += font.width(star) + 10;
        int x = areaW() / 2 - width / 2;
        for (Object[] chip : chips) {
            // Each chip returns its width, so x advances by width plus the 4 px gap.
            x += chip(g, x, y, (Component) chip[0], (Boolean) chip[1], mx, my, (Runnable) chip[2]) + 4;
        }
        if (star != null) {
            g.drawString(font, star, x + 6, y + 4, loyal ? 0xFFFFD27F : 0xFF9AA0AA, true);
        }
    }

    /** Shelf chips, shown when there are at least two shelves. */
    private void shelfRow(GuiGraphics g, int mx, int my) {
        // Chips sit at the top edge, or at the bottom when the panel is on top, so they never
        // overlap it.
        if (shelves.size() < 2 || goods.isEmpty()) return;
        String current = goods.get(sel).shelf();
        int width = -4;
        for (String shelf : shelves) width += font.width(shelfName(shelf)) + 16;
        int x = areaW() / 2 - width / 2;
        int y = top ? height - 46 : 8;
        for (String shelf : shelves) {
            x += chip(g, x, y, shelfName(shelf), shelf.equals(current), mx, my,
                    () -> jumpShelf(shelf)) + 4;
        }
    }

    private static Component shelfName(String shelf) {
        // An empty shelf name shows a generic translated label; other names keep & formatting.
        return shelf.isEmpty()
                ? Component.translatable("gui.forbiddennpc.stall.shelf_other")
                : Component.literal(shelf.replace('&', '\u00A7'));
    }

    /** Basket panel: list, summed cost, pay. Hidden while empty. */
    private void cartPanel(GuiGraphics g, int mx, int my) {
        if (cart.isEmpty()) return;
        int w = 168;
        int x = 8;
        // Drops below the shelf row when that row is at the top.
        int y = shelves.size() > 1 && !top ? 30 : 8; // below the shelf row
        // Header 20, 18 per line and 40 for the cost row and buttons: three lines give 114 px.
        int h = 20 + cart.size() * 18 + 40;
        if (look.pack) PackGui.panel(g, x, y, w, h);
        else Panel.round(g, x, y, w, h, 0xE8181B22, Panel.LINE);
        boolean pack = look.pack;
        g.drawString(font, Component.translatable("gui.forbiddennpc.stall.cart", cart.size()),
                x + 6, y + 6, pack ? PackGui.text() : 0xFFFFD27F, !pack);

        int rowY = y + 18;
        for (int i = 0; i < cart.size(); i++) {
            int[] taken = cart.get(i);
            Row row = rows.get(taken[0]);
            if (row == null) continue;
            g.renderItem(row.result, x + 4, rowY);
            String label = font.plainSubstrByWidth(row.result.getCount() * taken[1] + "× "
                    + row.result.getHoverName().getString(), w - 42);
            g.drawString(font, label, x + 22, rowY + 4, pack ? PackGui.text() : 0xFFFFFFFF, false);
            // Captures the line index; hits are rebuilt every frame, and a click runs only one
            // hit, so the index matches what is drawn.
            final int take = i;
            boolean inX = mx >= x + w - 16 && mx < x + w - 4 && my >= rowY + 2 && my < rowY + 14;
            g.drawString(font, "✖", x + w - 14, rowY + 4, inX ? 0xFFFF6B6B : 0xFF808080, false);
            hit(x + w - 16, rowY + 2, 12, 12, () -> {
                cart.remove(take);
                UiFx.click();
            });
            rowY += 18;
        }

        int costX = x + 6;
        boolean paid = cartPaid();
        for (Map.Entry<Item, Integer> cost : cartCost().entrySet()) {
            // Cost items stop once x passes 40 px before the right edge.
            if (costX > x + w - 40) break; // no room for more cost items
            g.renderItem(new ItemStack(cost.getKey()), costX, rowY);
            String amount = "×" + cost.getValue();
            g.drawString(font, amount, costX + 17, rowY + 4, minecraft.player.getInventory()
                    .countItem(cost.getKey()) >= cost.getValue() ? pack ? PackGui.price() : 0xFFFFD27F : 0xFFE5534B, !pack);
            costX += 22 + font.width(amount);
        }
        rowY += 20;
        int bw = (w - 16) / 2;
        boolean payHover = mx >= x + 6 && mx < x + 6 + bw && my >= rowY && my < rowY + 16;
        if (pack) {
            PackGui.button(g, x + 6, rowY, bw, 16, payHover, paid);
        } else {
            Panel.round(g, x + 6, rowY, bw, 16, paid ? payHover ? 0xFF3FA36A : 0xFF2E7D4F : 0x50000000,
                    paid ? 0xFF1E5434 : Panel.LINE);
        }
        g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.stall.cart_pay"),
                x + 6 + bw / 2, rowY + 4, pack ? PackGui.buttonText(payHover, paid)
                        : paid ? 0xFFFFFFFF : 0xFF808080);
        // Pay is always clickable; payCart() itself refuses when the basket is not covered.
        hit(x + 6, rowY, bw, 16, this::payCart);
        int by2 = rowY;
        int cx = x + 10 + bw;
        boolean clearHover = mx >= cx && mx < cx + bw && my >= by2 && my < by2 + 16;
        if (pack) PackGui.button(g, cx, by2, bw, 16, clearHover, true);
        else Panel.round(g, cx, by2, bw, 16, clearHover ? 0xF0303644 : 0xD0181B22, Panel.LINE);
        g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.stall.cart_clear"),
                cx + bw / 2, by2 + 4, pack ? PackGui.buttonText(clearHover, true) : 0xFFC8CDD6);
        hit(cx, by2, bw, 16, () -> {
            cart.clear();
            UiFx.click();
        });
    }

    /** Panel frame with stepped rounded corners and a border of the set width. */
    private void box(GuiGraphics g, int x, int y, int w, int h, int bg, int outline) {
        // The pack look draws its own frame and skips the rounding below.
        if (look.pack) {
            PackGui.panel(g, x, y, w, h);
            return;
        }
        // Stepped corners: each of the top and bottom radius rows is inset by radius minus row, so
        // radius 3 gives insets of 3, 2 and 1.
        int radius = corner < 0 ? 2 : corner;
        int stroke = Math.max(0, border);
        // With border 0 the ring uses the fill, so no outline shows.
        int ring = stroke == 0 ? bg : outline; // 0 border = fill reaches the rim clean
        for (int i = 0; i < radius; i++) { // outer rounded corners
            int pad = radius - i;
            g.fill(x + pad, y + i, x + w - pad, y + i + 1, ring);
            g.fill(x + pad, y + h - 1 - i, x + w - pad, y + h - i, ring);
        }
        g.fill(x, y + radius, x + w, y + h - radius, ring);
        // Inner face
        int inner = Math.max(0, radius - stroke);
        for (int i = 0; i < inner; i++) {
            int pad = inner - i;
            g.fill(x + stroke + pad, y + stroke + i, x + w - stroke - pad, y + stroke + i + 1, bg);
            g.fill(x + stroke + pad, y + h - stroke - 1 - i, x + w - stroke - pad, y + h - stroke - i, bg);
        }
        g.fill(x + stroke, y + stroke + inner, x + w - stroke, y + h - stroke - inner, bg);
    }

    /** Side layout: vertical card at the left or right screen edge instead of a bottom panel. */
    private void card(GuiGraphics g, int mx, int my, long now, int sw, int sh) {
        // Vertical card at a screen edge; every y below builds on the one before it, and the same
        // sums give the card height bh.
        float in = ease((now - openedAt) / 320f);
        Row row = row();
        StallRender.Good go = goods.get(sel);
        ItemStack shown = row == null ? go.item() : row.result;
        int accentColor = accent < 0 ? go.color() : accent;
        int limit = qtyCap(row);
        int carry = qtyNow(row);

        bw = 156;
        List<FormattedCharSequence> title = font.split(shown.getHoverName(), bw - 16);
        // Titles longer than two wrapped lines are cut to two.
        if (title.size() > 2) title = title.subList(0, 2);
        Component block = row == null ? null : blocker(row);
        Component sub = row == null ? Component.empty()
                : block != null ? block
                : row.why.isEmpty() ? info(row) : info(row).copy().append(" · ").append(why(row));
        // With info hidden only blocking reasons are shown.
        List<FormattedCharSequence> desc = !showInfo && block == null
                ? List.of() : font.split(sub, bw - 16);
        // Height adds item 58, title lines, cost row 18, description lines, the 22 px quantity row
        // when shown and 36 for the button and padding.
        bh = 58 + title.size() * 10 + 4 + 18 + desc.size() * 10 + 6
                + (limit > 1 && !preview ? 22 : 0) + 28 + 8;

        // Slides in from the screen edge.
        int off = Math.round((1 - in) * (bw + 20));
        bx = sideRight ? sw - bw - 12 + off : 12 - off;
        by = Math.max(30, sh / 2 - bh / 2);
        box(g, bx, by, bw, bh, look.bg, look.line == 0 ? 0xFF000000 | accentColor : look.line);
        if (!look.pack) g.fill(bx + 2, by + 1, bx + bw - 2, by + 3, 0xFF000000 | accentColor);

        // The item starts 14 px off in the direction of the last switch and eases back over 260
        // ms.
        int swap = Math.round((1 - ease((now - switchedAt) / 260f)) * 14 * dir);
        int y = by + 12;
        int igx = bx + bw / 2 - 20; // item slot, centered in the card
        if (look.pack) PackGui.slot(g, igx - 4, y - 4, 48);
        else g.fill(igx - 4, y - 4, igx + 44, y + 44, 0x50000000);
        g.pose().pushPose();
        g.pose().translate(igx + swap, y, 0);
        g.pose().scale(2.5f, 2.5f, 1);
        g.renderItem(shown, 0, 0);
        g.renderItemDecorations(font, shown, 0, 0);
        g.pose().popPose();
        y += 46;

        for (FormattedCharSequence line : title) {
            g.drawString(font, line, bx + bw / 2 - font.width(line) / 2, y, look.text, look.text == 0xFFFFFFFF);
            y += 10;
        }
        if (carry > 1) g.drawCenteredString(font, "×" + shown.getCount() * carry,
                bx + bw / 2, y, 0xFF000000 | accentColor);
        y += 4;
        if (row != null) {
            // Widths mirror what cost() returns (18 icon, text, 4 gap) plus 10 for the plus sign,
            // so the cost row is centered.
            int wa = 18 + font.width("×" + row.costA.getCount() * carry) + 4;
            int wb = row.costB.isEmpty() ? 0 : 28 + font.width("×" + row.costB.getCount() * carry) + 4;
            int cx = bx + bw / 2 - (wa + wb) / 2;
            cx = cost(g, row.costA, cx, y, carry);
            if (!row.costB.isEmpty()) {
                g.drawString(font, "+", cx + 2, y + 4, look.muted, false);
                cx = cost(g, row.costB, cx + 10, y, carry);
            }
            if (row.pct != 0) {
                // Negative percentages, which are discounts, show green; increases show red.
                g.drawString(font, (row.pct > 0 ? "+" : "") + row.pct + "%", cx + 2, y + 4,
                        row.pct < 0 ? 0xFF5FD38A : 0xFFFF6B6B, true);
            }
        }
        y += 18;
        for (FormattedCharSequence line : desc) {
            g.drawString(font, line, bx + bw / 2 - font.width(line) / 2, y,
                    block != null ? 0xFFE5534B : 0xFF8FD18F, false);
            y += 10;
        }
        y += 6;

        qw = 0;
        if (limit > 1 && !preview) {
            qtyBox(g, bx + bw / 2 - 30, y, 60, 18, carry, limit, mx, my, accentColor);
            y += 22;
        }
        buyW = bw - 20;
        buyH = 22;
        buyX = bx + 10;
        buyY = y;
        boolean ok = row != null && blocker(row) == null;
        buyButton(g, ok, ok && mx >= buyX && mx < buyX + buyW && my >= buyY && my < buyY + buyH,
                accentColor, row != null && row.craft > 0, 7);

        aRx = -1;
        aLx = -1;
        // The card's arrows sit inside its top corners, unlike the full bar, whose arrows sit
        // outside.
        if (showArrows && goods.size() > 1) { // arrows in the card's top corners
            aLx = bx + 4;
            aLy = by + 8;
            aRx = bx + bw - 22;
            aRy = by + 8;
            arrow(g, aLx, aLy, "◀", mx, my);
            arrow(g, aRx, aRy, "▶", mx, my);
        }
        if (showDots) {
            int n = goods.size();
            int total = n * 8;
            for (int i = 0; i < n; i++) {
                int dotX = bx + bw / 2 - total / 2 + i * 8;
                g.fill(dotX, by + bh + 4, dotX + 5, by + bh + 7,
                        i == sel ? 0xFF000000 | accentColor : 0x80FFFFFF);
            }
        }
        // Expired pops are removed here; the rest rise up to 40 px over 900 ms.
        pops.removeIf(pop -> now - pop.start > 900);
        for (Pop pop : pops) {
            float t = (now - pop.start) / 900f;
            g.pose().pushPose();
            g.pose().translate(igx + 12, by + 8 - t * 40, 200);
            g.renderItem(pop.stack, 0, 0);
            g.pose().popPose();
        }
    }

    private void full(GuiGraphics g, int mx, int my, long now, int sw, int sh) {
        // Side positions use the card; all other full layouts draw the bar below.
        if (side) {
            card(g, mx, my, now, sw, sh);
            return;
        }
        float in = ease((now - openedAt) / 320f);
        Row row = row();
        StallRender.Good go = goods.get(sel);
        ItemStack shown = row == null ? go.item() : row.result;
        int accentColor = accent < 0 ? go.color() : accent;
        int limit = qtyCap(row);
        int carry = qtyNow(row);

        // Bar width is 380 px, plus 40 when a quantity box is needed, but never wider than the
        // area minus 60.
        bw = Math.min(380 + (limit > 1 ? 40 : 0), sw - 60);
        bh = 58;
        bx = (sw - bw) / 2;
        by = top ? 24 - Math.round((1 - in) * 90)
                : sh - bh - 22 + Math.round((1 - in) * 70);
        box(g, bx, by, bw, bh, look.bg, look.line == 0 ? 0xFF000000 | accentColor : look.line);
        if (!look.pack) g.fill(bx + 2, top ? by + bh - 3 : by + 1, bx + bw - 2,
                top ? by + bh - 1 : by + 3, 0xFF000000 | accentColor);

        int swap = Math.round((1 - ease((now - switchedAt) / 260f)) * 18 * dir);
        // The swap offset applies to the item, name and cost lines; the button, quantity box and
        // arrows stay still.
        g.pose().pushPose();
        g.pose().translate(swap, 0, 0);
        int igx = bx + 10;
        int igy = by + 12;
        if (look.pack) PackGui.slot(g, igx - 2, igy - 2, 36);
        else g.fill(igx - 2, igy - 2, igx + 34, igy + 34, 0x60000000);
        g.pose().pushPose();
        g.pose().translate(igx, igy, 0);
        g.pose().scale(2.0f, 2.0f, 1);
        g.renderItem(shown, 0, 0);
        g.renderItemDecorations(font, shown, 0, 0);
        g.pose().popPose();

        int tx = igx + 42;
        // Text room after item, buy button and quantity box: a 380 px bar leaves 230 px.
        int tw = bw - 150 - (limit > 1 ? 64 : 0);
        String name = font.plainSubstrByWidth(shown.getHoverName().getString(), tw - (carry > 1 ? 30 : 0));
        g.drawString(font, name, tx, by + 10, look.text, look.text == 0xFFFFFFFF);
        if (carry > 1) g.drawString(font, "×" + shown.getCount() * carry,
                tx + font.width(name) + 4, by + 10, 0xFF000000 | accentColor, true);

        int cx = tx;
        if (row != null) { // second line: cost and info
            cx = cost(g, row.costA, cx, by + 22, carry);
            if (!row.costB.isEmpty()) {
                g.drawString(font, "+", cx + 2, by + 26, look.muted, false);
                cx = cost(g, row.costB, cx + 10, by + 22, carry);
            }
            if (row.pct != 0) { // player-specific price change
                g.drawString(font, (row.pct > 0 ? "+" : "") + row.pct + "%", cx + 2,
                        by + 26, row.pct < 0 ? 0xFF5FD38A : 0xFFFF6B6B, true);
            }
            // The blocking reason replaces the info text and is shown even when info is hidden.
            Component sub = blocker(row) != null ? blocker(row) : row.why.isEmpty() ? info(row)
                    : info(row).copy().append("  ·  ").append(why(row));
            if (showInfo || blocker(row) != null) {
                g.drawString(font, font.plainSubstrByWidth(sub.getString(), tw), tx, by + 42,
                        blocker(row) != null ? 0xFFE5534B : 0xFF8FD18F, false);
            }
        }
        g.pose().popPose();

        buyW = 84;
        buyH = 26;
        buyX = bx + bw - buyW - 10;
        // Buy button is vertically centered at the bar's right edge.
        buyY = by + (bh - buyH) / 2;
        boolean ok = row != null && blocker(row) == null;
        buyButton(g, ok, ok && mx >= buyX && mx < buyX + buyW && my >= buyY && my < buyY + buyH,
                accentColor, row != null && row.craft > 0, 9);

        qw = 0;
        // The quantity box sits just left of the buy button.
        if (limit > 1 && !preview) qtyBox(g, buyX - 62, by + (bh - 18) / 2, 56, 18, carry, limit, mx, my, accentColor);

        aRx = -1;
        aLx = -1;
        if (showArrows && goods.size() > 1) {
            // Arrows sit outside the bar's left and right edges, vertically centered.
            aLx = bx - 22;
            aRx = bx + bw + 4;
            aLy = aRy = by + bh / 2 - 9;
            arrow(g, aLx, aLy, "◀", mx, my);
            arrow(g, aRx, aRy, "▶", mx, my);
        }
        int n = showDots ? goods.size() : 0;
        int total = n * 8;
        for (int i = 0; i < n; i++) {
            int dot = sw / 2 - total / 2 + i * 8;
            // Dots go above the bar, or below it when the bar is on top.
            int dy = top ? by + bh + 4 : by - 7;
            g.fill(dot, dy, dot + 5, dy + 3, i == sel ? 0xFF000000 | accentColor : 0x80FFFFFF);
        }

        pops.removeIf(pop -> now - pop.start > 900);
        for (Pop pop : pops) {
            float t = (now - pop.start) / 900f;
            g.pose().pushPose();
            g.pose().translate(igx + 8, igy - 4 - t * 50, 200);
            // Pops shrink from 1.5 to 1.0 scale while rising 50 px; their +count label fades with
            // the same time value.
            float scale = 1.5f - t * 0.5f;
            g.pose().scale(scale, scale, 1);
            g.renderItem(pop.stack, 0, 0);
            g.pose().popPose();
            g.drawString(font, "+" + pop.stack.getCount(), igx + 30, Math.round(igy - t * 50),
                    Smooth.alpha(0x8FD18F, 1 - t), true);
        }
    }

    /**
     * Shared by all layouts; the caller sets the button rectangle first, and ty is the label's y
     * offset within it.
     */
    private void buyButton(GuiGraphics g, boolean ok, boolean hovered, int accentColor, boolean order, int ty) {
        if (look.pack) {
            PackGui.button(g, buyX, buyY, buyW, buyH, hovered, ok);
            // Orders always use the translated order label; a custom buy text replaces only the
            // normal label.
            Component label = !buyText.isEmpty() && !order
                    ? Component.literal(buyText) : Component.translatable(order
                    ? "gui.forbiddennpc.shop.order_button" : "gui.forbiddennpc.shop.buy");
            String lbl = font.plainSubstrByWidth(label.getString(), buyW - 6);
            g.drawString(font, lbl, buyX + (buyW - font.width(lbl)) / 2, buyY + ty,
                    PackGui.buttonText(hovered, ok), true);
            return;
        }
        // Without an accent the button keeps its default green instead of taking the good's color.
        int accentBase = accent < 0 ? 0x2E7D4F : accentColor;
        int fill = !ok ? 0x50000000 : 0xFF000000 | (hovered ? lighten(accentBase) : accentBase);
        Panel.round(g, buyX, buyY, buyW, buyH, fill, ok ? 0xFF000000 | darken(accentBase) : Panel.LINE);
        Component label = !buyText.isEmpty() && !order ? Component.literal(buyText)
                : Component.translatable(order ? "gui.forbiddennpc.shop.order_button" : "gui.forbiddennpc.shop.buy");
        // Luminance-aware text contrast.
        boolean light = ((accentBase >> 16 & 255) + (accentBase >> 8 & 255) + (accentBase & 255)) > 560;
        int textColor = !ok ? 0xFF808080 : light ? 0xFF1A1A1A : 0xFFFFFFFF;
        String lbl = font.plainSubstrByWidth(label.getString(), buyW - 6);
        g.drawString(font, lbl, buyX + (buyW - font.width(lbl)) / 2, buyY + ty, textColor, !light && ok);
    }

    private void qtyBox(GuiGraphics g, int zx, int zy, int zw, int zh, int cur, int max, int mx, int my, int acc) {
        // The rectangle is stored for qtyClick() and mouseScrolled(); the outer 14 px at each end
        // act as minus and plus.
        qx = zx;
        qy = zy;
        qw = zw;
        qh = zh;
        if (look.pack) PackGui.field(g, zx, zy, zw, zh);
        else Panel.round(g, zx, zy, zw, zh, 0x60000000, look.line == 0 ? 0xFF000000 | acc : look.line);
        boolean row = my >= zy && my < zy + zh;
        boolean lo = row && mx >= zx && mx < zx + 14;
        boolean hi = row && mx >= zx + zw - 14 && mx < zx + zw;
        g.drawCenteredString(font, "−", zx + 7, zy + (zh - 8) / 2, cur > 1 ? (lo ? 0xFFFFFFFF : 0xFFB8BEC9) : 0xFF5A5F68);
        g.drawCenteredString(font, "+", zx + zw - 7, zy + (zh - 8) / 2, cur < max ? (hi ? 0xFFFFFFFF : 0xFFB8BEC9) : 0xFF5A5F68);
        g.drawCenteredString(font, "×" + cur, zx + zw / 2, zy + (zh - 8) / 2, look.pack ? 0xFFFFFFFF : 0xFF000000 | acc);
    }

    private static int lighten(int rgb) {
        // Adds 30 to each channel, capped at 255, for the hovered button.
        int r = Math.min(255, (rgb >> 16 & 255) + 30);
        int gh = Math.min(255, (rgb >> 8 & 255) + 30);
        int b = Math.min(255, (rgb & 255) + 30);
        return r << 16 | gh << 8 | b;
    }

    private static int darken(int rgb) {
        // Two thirds of each channel: 0x3FA36A becomes 0x2A6C46 for the button's outline.
        return (rgb >> 16 & 255) * 2 / 3 << 16 | (rgb >> 8 & 255) * 2 / 3 << 8 | (rgb & 255) * 2 / 3;
    }

    private boolean qtyClick(double mx, double my) {
        // Coordinates are already in scaled panel space.
        if (qw <= 0 || my < qy || my >= qy + qh || mx < qx || mx >= qx + qw) return false;
        // cap from the current row, not from the previous render (may be stale)
        Row row = row();
        int max = qtyCap(row);
        int cur = qtyNow(row);
        if (mx < qx + 14) addQty(-1);
        else if (mx >= qx + qw - 14) addQty(1);
        else {
            // The middle toggles between the cap and 1: below the cap it jumps to the cap, at the
            // cap back to 1.
            qty = cur >= max ? 1 : max; // middle = Max ↔ 1
            UiFx.click();
        }
        return true;
    }

    /** Countdown line for a pending order. */
    private void orderLine(GuiGraphics g, int y) {
        // Hidden without a pending order and in the preview.
        if (order <= 0 || preview) return;
        // Counts down from the server value by the ticks since update; once it reaches zero the
        // ready text shows instead.
        long wait = order - since();
        Component text = wait > 0
                ? Component.translatable("gui.forbiddennpc.shop.your_order_short", time(wait))
                : Component.translatable("gui.forbiddennpc.shop.order_ready_short");
        g.drawCenteredString(font, text, areaW() / 2, y, 0xFFFFD27F);
    }

    private void hint(GuiGraphics g) {
        List<Component> keys = new ArrayList<>();
        keys.add(Component.translatable("hover".equals(pick)
                ? "gui.forbiddennpc.stall.hint_hover" : "gui.forbiddennpc.stall.hint_keys"));
        // The buy hint is chosen by buy mode; the quantity hint only appears when more than one
        // purchase is possible.
        if (!preview) keys.add(Component.translatable("gui.forbiddennpc.stall.hint_buy_" + buyMode));
        if (!preview && qtyCap(row()) > 1) keys.add(Component.translatable("gui.forbiddennpc.stall.hint_qty"));
        keys.add(Component.translatable(preview ? "gui.forbiddennpc.stall.hint_back" : "gui.forbiddennpc.stall.hint_esc"));
        var all = Component.empty();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) all.append("  ·  ");
            all.append(keys.get(i));
        }
        int tw = font.width(all);
        // Shrinks only to fit the area minus 16 px: 600 px of text in a 480 px area scales to
        // 0.773; it never grows.
        float scale = Math.min(1f, (areaW() - 16f) / Math.max(1, tw));
        g.pose().pushPose();
        g.pose().translate(areaW() / 2f, height - 13, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, all, -tw / 2, 0, 0xFF9AA0AA, true);
        g.pose().popPose();
    }

    private void mini(GuiGraphics g, int mx, int my, long now, int sw, int sh) {
        // One-line bar: width is the icon 26, the name cut to 140 px, a 10 px gap, the costs and
        // percentage, then 52 for a quantity box and 60 for a buy button, or 4 without.
        Row row = row();
        StallRender.Good go = goods.get(sel);
        ItemStack shown = row == null ? go.item() : row.result;
        int accentColor = accent < 0 ? go.color() : accent;
        int limit = qtyCap(row);
        int carry = qtyNow(row);
        float in = ease((now - openedAt) / 320f);
        var baseItem = font.plainSubstrByWidth(shown.getHoverName().getString(), 140);
        int cw = 0;
        if (row != null) {
            cw = 18 + font.width("×" + row.costA.getCount() * carry) + 4;
            if (!row.costB.isEmpty()) cw += 28 + font.width("×" + row.costB.getCount() * carry) + 4;
        }
        // The mini bar shows a buy button only in "button" mode and never in the preview.
        boolean withBuy = !preview && "button".equals(buyMode);
        boolean withQty = limit > 1 && !preview;
        if (row != null && row.pct != 0) cw += font.width((row.pct > 0 ? "+" : "") + row.pct + "%") + 4;
        bw = 26 + font.width(baseItem) + 10 + cw + (withQty ? 52 : 0) + (withBuy ? 60 : 4);
        bh = 24;
        bx = (sw - bw) / 2;
        // Slides in from the top or bottom edge.
        by = top ? 24 - Math.round((1 - in) * 60) : sh - bh - 22 + Math.round((1 - in) * 50);
        box(g, bx, by, bw, bh, look.bg, look.line == 0 ? 0xFF000000 | accentColor : look.line);
        if (!look.pack) g.fill(bx + 2, top ? by + bh - 2 : by + 1, bx + bw - 2,
                top ? by + bh - 1 : by + 2, 0xFF000000 | accentColor);
        g.renderItem(shown, bx + 4, by + 4);
        g.drawString(font, baseItem, bx + 24, by + 8, look.text, look.text == 0xFFFFFFFF);
        int cx = bx + 24 + font.width(baseItem) + 10;
        if (row != null) {
            cx = cost(g, row.costA, cx, by + 4, carry);
            if (!row.costB.isEmpty()) {
                g.drawString(font, "+", cx + 2, by + 8, look.muted, false);
                cx = cost(g, row.costB, cx + 10, by + 4, carry);
            }
            if (row.pct != 0) { // in the line, not on top of the Buy button
                g.drawString(font, (row.pct > 0 ? "+" : "") + row.pct + "%", cx, by + 8,
                        row.pct < 0 ? 0xFF5FD38A : 0xFFFF6B6B, true);
            }
        }

        // Reset so a mini bar without a button leaves no stale click area from another layout.
        buyW = 0; // no buy button area unless drawn below
        qw = 0;
        int right = bx + bw - 3;
        if (withBuy) {
            buyW = 54;
            buyH = 18;
            buyX = right - buyW;
            buyY = by + 3;
            right = buyX - 4;
            boolean ok = row != null && blocker(row) == null;
            buyButton(g, ok, ok && mx >= buyX && mx < buyX + buyW && my >= buyY && my < buyY + buyH,
                    accentColor, row != null && row.craft > 0, 5);
        }
        if (withQty) qtyBox(g, right - 48, by + 3, 48, 18, carry, limit, mx, my, accentColor);
        // The blocking reason is drawn outside the bar, above it or below when on top.
        if (row != null && blocker(row) != null) {
            Component sub = blocker(row);
            g.drawCenteredString(font, sub, sw / 2, top ? by + bh + 4 : by - 11, 0xFFE5534B);
        }
    }

    /** StallDesign/CartDesign fresh from ed() (after item editor). */
    private void designsFromEditor() {
        // Live stalls keep the designs from update(); the preview reloads them from editor data.
        if (!preview) return; // live stalls get their designs from the server
        CompoundTag data = ClientNpcState.data;
        CompoundTag designTag = data.getCompound("StallDesign");
        CompoundTag cartTag = data.getCompound("CartDesign");
        if (designTag != barSrc) {
            barSrc = designTag;
            barDesign = designTag.getList("Elements", 10).isEmpty()
                    ? null : ShopDesign.load(designTag);
        }
        if (cartTag != cartSrc) {
            cartSrc = cartTag;
            cartDesign = cartTag.getList("Elements", 10).isEmpty()
                    ? null : ShopDesign.load(cartTag);
        }
        // In the preview the custom cart also needs the StallCartOwn toggle.
        cartOwn = cartDesign != null && data.getBoolean("StallCartOwn");
        theme = Themes.get(
                data.getCompound("Behavior").getString("Theme"));
    }

    private static boolean hasKind(@Nullable ShopDesign design, String kind) {
        if (design == null) return false;
        // Hidden elements do not count.
        for (var el : design.els) if (kind.equals(el.kind) && !el.hidden) return true;
        return false;
    }

    private static int[] place(ShopDesign design, int areaW, int areaH, String fallback) {
        // Suffix "left"/"right" sets x, prefix "top"/"bottom" sets y, anything else centers; then
        // the design's own offsets apply. "bottom" with a 200×60 design in a 400×300 area gives
        // 100, 240.
        String anchor = design.anchor.isEmpty() ? fallback : design.anchor;
        int ax = anchor.endsWith("left") ? 0 : anchor.endsWith("right") ? areaW - design.w
                : (areaW - design.w) / 2;
        int ay = anchor.startsWith("top") ? 0 : anchor.startsWith("bottom") ? areaH - design.h
                : (areaH - design.h) / 2;
        return new int[] {ax + design.ax, ay + design.ay};
    }

    /** Fill StallParts.now per frame from the open booth (once, not per design). */
    private void fillParts() {
        // Builds one state per frame and publishes it in the static StallParts.now; partView()
        // reads it back.
        var s = new StallParts.State();
        Row row = row();
        StallRender.Good going = goods.get(sel);
        int carry = qtyNow(row);
        s.item = row == null ? going.item() : row.result;
        s.qty = carry;
        // Preview state reports a cap of 1.
        s.cap = preview ? 1 : qtyCap(row);
        s.goods = goods.size();
        s.sel = sel;
        s.name = s.item.getHoverName();
        if (row != null) {
            // Costs are scaled by the chosen quantity, and the ok flags check those totals.
            s.a = row.costA.isEmpty() ? ItemStack.EMPTY : row.costA.copyWithCount(row.costA.getCount() * carry);
            s.b = row.costB.isEmpty() ? ItemStack.EMPTY : row.costB.copyWithCount(row.costB.getCount() * carry);
            s.okA = preview || has(s.a);
            s.okB = preview || has(s.b);
            s.pct = row.pct;
            s.order = row.craft > 0;
            Component block = blocker(row);
            s.bad = block != null;
            s.can = block == null;
            s.info = block != null ? block : row.why.isEmpty() ? info(row)
                    : info(row).copy().append("  ·  ").append(why(row));
        }
        s.buyLabel = !buyText.isEmpty() && !s.order ? Component.literal(buyText) : Component.translatable(
                s.order ? "gui.forbiddennpc.shop.order_button" : "gui.forbiddennpc.shop.buy");
        // Action entries carry StallParts ids that press() handles when a design button is
        // clicked.
        if (row != null && !preview) {
            // Action elements: cart, haggle, try on.
            if (row.craft == 0) s.acts.add(new Object[] {Component.translatable("gui.forbiddennpc.stall.act_cart"), false, StallParts.CART});
            if (haggleOn && row.craft == 0) s.acts.add(new Object[] {Component.translatable("gui.forbiddennpc.stall.act_haggle"), false, StallParts.HAGGLE});
            if (canTry(row)) s.acts.add(new Object[] {Component.translatable(tryOn
                    ? "gui.forbiddennpc.stall.act_untry" : "gui.forbiddennpc.stall.act_try"), tryOn, StallParts.TRY});
            if (loyal) s.star = Component.translatable("gui.forbiddennpc.stall.loyal_on", loyalPct);
            else if (loyalLeft > 0) s.star = Component.translatable("gui.forbiddennpc.stall.loyal_left", loyalLeft, loyalPct);
            s.starOn = loyal;
        }
        // Basket lines hold result stacks multiplied by their times.
        for (int[] taken : cart) { // basket for the cart element
            Row ln = rows.get(taken[0]);
            if (ln != null) s.lines.add(ln.result.copyWithCount(ln.result.getCount() * taken[1]));
        }
        if (minecraft.player != null) {
            for (var cost : cartCost().entrySet()) {
                s.total.add(new ItemStack(cost.getKey(), cost.getValue()));
                s.totalOk.add(minecraft.player.getInventory().countItem(cost.getKey()) >= cost.getValue());
            }
            s.paid = !cart.isEmpty() && cartPaid();
        }
        StallParts.now = s;
    }

    private ShopPainter.View partView() {
        // View for ShopPainter built from the published state: result scaled by quantity, the row
        // note as extra text, and the color red when blocked, amber for orders and green
        // otherwise.
        var s = StallParts.now;
        Row row = row();
        MutableComponent extra = row == null || row.note.isEmpty() ? null : Component.literal(row.note);
        return new ShopPainter.View(0, s.a, s.b,
                s.item.copyWithCount(Math.max(1, s.item.getCount() * s.qty)), extra, s.info,
                s.bad ? 0xFF8B2A2A : s.order ? 0xFF9C6B10 : 0xFF2E7D4F, s.can, s.order, s.okA, s.okB);
    }

    private ItemStack custom(GuiGraphics g, int mx, int my, long now, int sw, int sh) {
        // Only called when barDesign is non-null; render() checks that first.
        var bar = barDesign;
        // An openAnim of "none" skips the slide-in.
        float in = "none".equals(bar.openAnim) ? 1f : ease((now - openedAt) / 320f);
        int[] spot = place(bar, sw, sh, "bottom");
        String anchor = bar.anchor.isEmpty() ? "bottom" : bar.anchor;
        int x = spot[0];
        int y = spot[1];
        // Slide in from the anchored edge.
        if (anchor.startsWith("top")) y -= Math.round((1 - in) * 90);
        else if (anchor.startsWith("bottom")) y += Math.round((1 - in) * 70);
        else if (anchor.equals("left")) x -= Math.round((1 - in) * 120);
        else if (anchor.equals("right")) x += Math.round((1 - in) * 120);
        bx = x;
        by = y;
        bw = bar.w;
        bh = bar.h;
        buyW = 0;
        // The classic quantity box, buy button and arrows are disabled so their click tests do not
        // fire on the custom bar.
        qw = 0; // classic layout quantity widget is not part of custom style
        aRx = -1;
        aLx = -1;
        // top follows the anchor, which also places the action row and the order line.
        top = anchor.startsWith("top");
        ShopPainter.page = 1; // a stall shows a single page
        ShopPainter.missions = Map.of();
        // Pack look is forced only while the pack auto style is active.
        boolean packed = bar.pack;
        // The pack flag is set only for this paint and restored after, so the stored design is not
        // changed.
        if (packAuto && PackGui.changed()) bar.pack = true;
        ItemStack tip = ShopPainter.paint(g, font, bar, theme, x, y,
                Map.of(0, partView()), npc, "", mx, my, dBtns, false);
        bar.pack = packed;
        pops.removeIf(p -> now - p.start > 900); // purchase pops
        int igx = x + bar.w / 2 - 8;
        // Pops rise from the bar's inner edge toward the screen center.
        int igy = top ? y + bar.h + 6 : y - 6; // pops rise from the bar's edge
        for (Pop p : pops) {
            float t = (now - p.start) / 900f;
            g.pose().pushPose();
            g.pose().translate(igx, igy - t * 50, 200);
            float s = 1.5f - t * 0.5f;
            g.pose().scale(s, s, 1);
            g.renderItem(p.stack, 0, 0);
            g.pose().popPose();
        }
        return tip;
    }

    /** Cart design: own rectangle instead of the classic panel. */
    private ItemStack customCart(GuiGraphics g, int mx, int my) {
        // The cart design appears only while the basket has lines.
        cW = 0;
        if (cart.isEmpty() || cartDesign == null) return ItemStack.EMPTY;
        var design = cartDesign;
        // Placed in screen space, by default at the top left of the stall area.
        int[] spot = place(design, areaW(), height, "top_left");
        cX = spot[0];
        cY = spot[1];
        cW = design.w;
        cH = design.h;
        ShopPainter.page = 1;
        boolean packed = design.pack;
        if (packAuto && PackGui.changed()) design.pack = true;
        ItemStack tip = ShopPainter.paint(g, font, design, theme, cX, cY,
                Map.of(0, partView()), npc, "", mx, my, cBtns, false);
        design.pack = packed;
        return tip;
    }

    private void press(int id) {
        switch (id) {
            // 0 is also the buy id, as is the fixed partView index.
            case 0, StallParts.BUY -> buy();
            case StallParts.MAX -> {
                Row row = row();
                int top = qtyCap(row);
                int cur = qtyNow(row);
                if (top <= 1) return;
                // Same toggle as the classic quantity box: below the cap it jumps to the cap, at
                // the cap back to 1.
                qty = cur >= top ? 1 : top; // like the classic toggle
                UiFx.click();
            }
            case StallParts.MINUS -> addQty(-1);
            case StallParts.PLUS -> addQty(1);
            case StallParts.NEXT -> go(1);
            case StallParts.PREV -> go(-1);
            case StallParts.CLEAR -> {
                cart.clear();
                UiFx.click();
            }
            case StallParts.PAY -> payCart();
            case StallParts.TRY -> toggleTry();
            case StallParts.HAGGLE -> haggle();
            case StallParts.CART -> toCart();
            default -> { // cart line removal: -70 → line 0, -71 → line 1, ...
                // Any other id is a basket line removal; out-of-range ids are ignored.
                int take = StallParts.DROP - id;
                if (take >= 0 && take < cart.size()) {
                    cart.remove(take);
                    UiFx.click();
                }
            }
        }
    }

    /** Bar buttons are in scaled space, cart buttons in screen space. */
    @Nullable
    private ShopPainter.Btn btnAt(double mx, double my) {
        // Bar buttons are checked first, so they win over cart buttons where both overlap.
        double px = mx / ui;
        double py = my / ui;
        for (var button : dBtns) if (button.hit(px,py)) return button;
        for (var button : cBtns) if (button.hit(mx, my)) return button;
        return null;
    }

    private boolean overUi(double mx, double my) {
        // Anything here blocks world picking and hover, so clicks on UI never select goods behind
        // it.
        if (btnAt(mx, my) != null) return true;
        if (cW > 0 && mx >= cX && mx < cX + cW && my >= cY && my < cY + cH) return true;
        if (design && mx >= dLeft) return true;
        if (onHit(mx, my)) return true;
        double px = mx / ui;
        double py = my / ui; // the whole panel area counts as UI, not just its buttons
        // The whole panel rectangle, padded 24 px sideways and 10 px vertically for the arrows and
        // dots, counts as UI.
        if (!"none".equals(panel) && px >= bx - 24 && px < bx + bw + 24 && py >= by - 10 && py < by + bh + 10) return true;
        return onEdit(mx, my);
    }

    private void select(int index) {
        // Out-of-range indexes and the current selection change nothing.
        if (index < 0 || index >= goods.size() || index == sel) return;
        // The slide comes from the side the new good lies on in the list.
        dir = index > sel ? 1 : -1;
        sel = index;
        this.qty = 1; // quantity belongs to the good, not to the selection
        this.tryOn = false; // fitting belongs to this good only
        CineCam.skipIntro(); // refocus wants the new bay now, not the journey
        switchedAt = System.currentTimeMillis();
        UiFx.click();
    }

    /** "Edit" button in the corner: opens this stall in the editor (creative only). */
    private void editButton(GuiGraphics g, int mx, int my) {
        // Geometry must match onEdit(), which repeats it for the click test.
        if (!canEdit()) return;
        Component label = Component.translatable("gui.forbiddennpc.stall.edit_btn");
        int bw = font.width(label) + 14;
        int bx = width - bw - 8;
        int by = 8;
        boolean on = mx >= bx && mx < bx + bw && my >= by && my < by + 18;
        Panel.round(g, bx, by, bw, 18, on ? 0xF0303644 : 0xC0181B22, Panel.LINE);
        g.drawCenteredString(font, label, bx + bw / 2, by + 5, on ? 0xFFFFD27F : 0xFFB8BEC9);
    }

    private boolean canEdit() {
        // Only for creative players and never inside design mode.
        return !design && minecraft != null && minecraft.player != null
                && minecraft.player.isCreative() && npc != null;
    }

    private boolean onEdit(double mx, double my) {
        if (!canEdit()) return false;
        int bw = font.width(Component.translatable("gui.forbiddennpc.stall.edit_btn")) + 14;
        int bx = width - bw - 8;
        return mx >= bx && mx < bx + bw && my >= 8 && my < 26;
    }

    /** Cost item with amount, red when the player lacks it. Returns new end x. */
    private int cost(GuiGraphics g, ItemStack stack, int x, int y, int qty) {
        // Empty costs draw nothing and keep x; otherwise x advances past the icon, text and a 4 px
        // gap.
        if (stack.isEmpty()) return x;
        g.renderItem(stack, x, y);
        int need = stack.getCount() * qty;
        String text = "×" + need;
        // Amounts are quantity times cost; preview amounts never show red.
        boolean ok = preview || minecraft.player.getInventory().countItem(stack.getItem()) >= need;
        g.drawString(font, text, x + 18, y + 4, ok ? look.pack ? PackGui.price() : 0xFFFFD27F : 0xFFE5534B,
                !look.pack || !PackGui.light());
        return x + 18 + font.width(text) + 4;
    }

    /** Arrow with Pack-style button or Frame color / Hover brightness. */
    private void arrow(GuiGraphics g, int x, int y, String txt, int mx, int my) {
        // Square 18 px button used by the full bar and the side card.
        boolean hover = mx >= x && mx < x + 18 && my >= y && my < y + 18;
        if (look.pack) {
            PackGui.button(g, x, y, 18, 18, hover, true);
            g.drawCenteredString(font, txt, x + 9, y + 5,
                    PackGui.buttonText(hover, true));
            return;
        }
        Panel.round(g, x, y, 18, 18, hover ? 0xF0303644 : 0xD0181B22, Panel.LINE);
        g.drawCenteredString(font, txt, x + 9, y + 5, hover ? 0xFFFFFFFF : 0xFFB8BEC9);
    }

    /** Ease-out cubic. */
    private static float ease(float x) {
        // Clamps to 0–1, then 1 - (1 - t)³: half the time gives 0.875, so motions slow toward the
        // end.
        float t = Mth.clamp(x, 0, 1);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * Tests run in order: design column, text focus, design buttons, drawn click areas, edit
     * button, quantity box, buy button, arrows, world goods, then default handling.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Design panel: only its own widgets react.
        if (design && mx >= dLeft) {
            for (AbstractWidget w : dFixed) {
                if (w.isMouseOver(mx, my)) return w.mouseClicked(mx, my, button);
            }
            // Clicks in the column's header or footer are swallowed.
            if (my < dTop || my >= dBottom) return true;
            super.mouseClicked(mx, my, button);
            if (dText != null && !dText.isMouseOver(mx, my)) {
                dText.setFocused(false);
                saveText();
            }
            return true;
        }
        if (design && dText != null && dText.isFocused()) {
            dText.setFocused(false);
            saveText();
        }
        // Any click cuts the intro flight short.
        CineCam.skipIntro();
        if (button == 0) {
            var pressed = btnAt(mx, my);
            if (pressed != null) {
                press(pressed.index());
                return true;
            }
            // Runs over a copy because a handler may change the basket; the first matching area
            // wins.
            for (Hit hit : new ArrayList<>(hits)) { // cart remove/clear etc.
                if (mx >= hit.x && mx < hit.x + hit.w && my >= hit.y && my < hit.y + hit.h) {
                    hit.run.run();
                    return true;
                }
            }
        }
        if (button == 0 && onEdit(mx, my)) {
            NpcEntity target = npc;
            // A live stall tells the server the shop closed before StallRec.start takes over.
            if (!preview) {
                CompoundTag closed = new CompoundTag();
                closed.putBoolean("ShopClosed", true);
                PacketDistributor.sendToServer(new PlayerActionPayload(npcId, closed));
            }
            StallRec.start(target, back);
            return true;
        }
        // Panel hit tests use scaled coordinates.
        double px = mx / ui;
        double py = my / ui;
        if (button == 0 && !"none".equals(panel) && qtyClick(px, py)) return true;
        if (button == 0 && buyW > 0 && !"none".equals(panel) && px >= buyX && px < buyX + buyW && py >= buyY && py < buyY + buyH) {
            buy();
            return true;
        }
        if ("full".equals(panel) && aLx >= 0) {
            if (px >= aLx && px < aLx + 18 && py >= aLy && py < aLy + 18) {
                go(-1);
                return true;
            }
            if (px >= aRx && px < aRx + 18 && py >= aRy && py < aRy + 18) {
                go(1);
                return true;
            }
        }
        // World picking needs the camera to be initialized.
        if (button == 0 && !overUi(mx, my) && minecraft.gameRenderer.getMainCamera().isInitialized() && npc != null) {
            int picked = pickAt(mx, my);
            if (picked >= 0) {
                long now = System.currentTimeMillis();
                // A second click on the same good within 380 ms counts as a double click.
                boolean doubled = picked == lastHit && now - lastClick < 380;
                select(picked);
                lastHit = picked;
                lastClick = now;
                if ("click".equals(buyMode) || "double".equals(buyMode) && doubled) {
                    buy();
                    // After a buy the double-click chain resets, so a third click does not buy
                    // again.
                    lastHit = -1;
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Point under the cursor into world: mouse ray vs goods boxes (hover and click). */
    private int pickAt(double mx, double my) {
        // Builds a ray from the camera through the cursor using the FOV setting; at the screen
        // center it equals the look vector.
        Camera cam = minecraft.gameRenderer.getMainCamera();
        double fovRadians = Math.toRadians(minecraft.options.fov().get());
        // Cursor in normalized coordinates from -1 to 1, y upward.
        double xn = mx / width * 2 - 1;
        double yn = 1 - my / height * 2;
        double aspect = (double) width / height;
        double tan = Math.tan(fovRadians / 2);
        Vector3f forward = cam.getLookVector();
        Vector3f up = cam.getUpVector();
        Vector3f left = cam.getLeftVector();
        Vec3 dir = new Vec3(forward.x(), forward.y(), forward.z())
                .add(new Vec3(left.x(), left.y(), left.z()).scale(-xn * tan * aspect))
                .add(new Vec3(up.x(), up.y(), up.z()).scale(yn * tan)).normalize();
        Vec3 eye = cam.getPosition();
        int hit = StallRender.pick(goods, eye, dir, 24);
        if (hit >= 0) return hit;
        // No box hit: fall back to the good nearest to the ray.
        double bestDist = 0.22;
        int best = hit;
        for (int i = 0; i < goods.size(); i++) {
            Vec3 toward = goods.get(i).center().subtract(eye);
            double along = toward.dot(dir);
            // Goods behind the camera are skipped.
            if (along <= 0) continue;
            double off = toward.subtract(dir.scale(along)).length() / Math.max(0.5, along * 0.35);
            if (off < bestDist) {
                bestDist = off;
                best = i;
            }
        }
        return best;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Horizontal-only scrolling is consumed without effect.
        if (sy == 0) return true;
        if (design && mx >= dLeft) { // settings panel: normal scrolling
            // 18 px per notch in the settings column.
            dScroll = Mth.clamp(dScroll - sy * 18, 0, dMax);
            dScrollApply();
            return true;
        }
        CineCam.skipIntro();
        if (tryOn) { // scroll spins you for a front look, not the booth
            // During try-on the wheel turns the camera around the player by 25 degrees a notch.
            tryYaw += (float) (sy > 0 ? 25 : -25);
            return true;
        }
        // Mouse wheel = quantity when over qty widget, custom buttons or with Ctrl.
        double px = mx / ui;
        double py = my / ui;
        boolean onQty = qw > 0 && px >= qx && px < qx + qw && py >= qy && py < qy + qh;
        var button = btnAt(mx, my);
        if (button != null && (button.index() == StallParts.MINUS || button.index() == StallParts.PLUS || button.index() == StallParts.MAX)) onQty = true;
        // Over the quantity box, over a design quantity button, or with Ctrl the wheel changes
        // quantity, and Shift makes each notch 8; otherwise scrolling up moves to the previous
        // good.
        if (onQty || hasControlDown()) {
            addQty((sy > 0 ? 1 : -1) * (hasShiftDown() ? 8 : 1)); // Shift ×8
        } else go(sy > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While the label field has focus, it takes all keys; Esc and two confirm keys unfocus it
        // and commit the text.
        if (design && dText != null && dText.isFocused()) {
            if (key == 257 || key == 335 || key == 256) {
                dText.setFocused(false);
                saveText();
                return true;
            }
            return dText.keyPressed(key, scan, mods);
        }
        // Esc does not skip the intro, since it closes the stall.
        if (key != 256) CineCam.skipIntro(); // only skip keys that still have a meaning
        if (key == 256 && tryOn) { // Esc steps out of the try-on first, not off the booth
            tryOn = false;
            return true;
        }
        switch (key) {
            case 87, 265 -> {
                // Shift jumps straight to the cap or back to 1; plain presses step by one.
                if (hasShiftDown()) qty = qtyCap(row()); // W/Up Max
                else addQty(1);
                return true;
            }
            case 83, 264 -> {
                if (hasShiftDown()) qty = 1;
                else addQty(-1);
                return true;
            }
            case 32, 69, 335, 257 -> {
                // In the preview E does nothing here and goes to the default key handling.
                if (key != 69 || !preview) { // E does not buy in the preview
                    buy();
                    return true;
                }
            }
            case 263, 65 -> {
                go(-1);
                return true;
            }
            case 262, 68 -> { // D/Right next bay
                go(1);
                return true;
            }
            case 67 -> {
                toCart();
                return true;
            }
            case 72 -> {
                haggle();
                return true;
            }
            case 80 -> {
                payCart();
                return true;
            }
            case 84 -> {
                toggleTry();
                return true;
            }
            case 258 -> {
                // Shift moves to the previous shelf instead of the next.
                shelf(hasShiftDown() ? -1 : 1);
                return true;
            }
            default -> {
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void removed() {
        // Commits the label when the design screen is left by any route.
        if (design) saveText();
        super.removed();
    }

    @Override
    public void onClose() {
        // Live stalls tell the server the shop closed; the previous screen, or the game view when
        // null, returns.
        if (!preview) {
            CompoundTag closed = new CompoundTag();
            closed.putBoolean("ShopClosed", true);
            PacketDistributor.sendToServer(new PlayerActionPayload(npcId, closed));
        }
        minecraft.setScreen(back);
    }
}
