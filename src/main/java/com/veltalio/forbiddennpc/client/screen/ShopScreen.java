/*
 * Client-side shop window for an NPC, built from the NBT that the server sends in a ShopPayload.
 * open() creates the screen only when the payload carries Open. Later payloads for the same entity
 * go through update(), which rebuilds the entry rows and picks a layout: a fixed-size ShopDesign
 * canvas drawn by ShopPainter in CUSTOM mode, or the built-in LIST, GRID or COMPACT list
 * otherwise. Each frame, render records the rectangles of the buy buttons it drew, and
 * mouseClicked hit-tests those rectangles to send a Buy action. Countdowns are measured in game
 * ticks from the moment the last payload arrived, so they keep running between packets.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.shop.ShopDesign;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;
import com.veltalio.forbiddennpc.client.theme.Theme;
import com.veltalio.forbiddennpc.client.theme.Themes;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.PlayerActionPayload;
import com.veltalio.forbiddennpc.network.ShopPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * NPC'nin dükkan ekranı.
 * Sunucunun yolladığı Open ile açılır; ekran açıkken liste gelince yenilenir.
 */
public class ShopScreen extends Screen {

    /**
     * One shop entry as received. index is the server's entry number that a Buy sends back, and it
     * need not equal the row's list position. cool is the cooldown in ticks left at receipt. A
     * stock or left of 0 blocks the entry, while a negative value is neither blocked nor shown as
     * a count. craft is in seconds and is turned into ticks by multiplying by 20.
     */
    private record Row(int index, ItemStack first, ItemStack second, ItemStack reward, boolean locked,
                       String lockText, long cool, int stock, int left, int craft, String note) {}

    /** Ekranin bagli oldugu NPC; o olunce ya da uzaklasinca ekran kapanir. */
    @Nullable
    public NpcEntity npcNow() {
        // This is the entity found in the client level when the screen opened, so it is null if
        // that id was not an NpcEntity at that moment.
        return npc;
    }

    /**
     * Kept separately from npc so that payload matching and the actions sent to the server work
     * even when npc is null.
     */
    private final int npcId;
    @Nullable
    private final NpcEntity npc;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Any value other than GRID, COMPACT or CUSTOM, including an empty string from a payload
     * without Layout, falls to the standard row in every layout switch.
     */
    private String layout = "LIST";
    private Theme theme;
    private String npcTitle = "";
    /**
     * Game-time tick, counted from received, at which a pending order finishes; every check is
     * order > 0, so both 0 and -1 mean no order.
     */
    private long order = -1L;
    /**
     * Game time at the last update(); since() subtracts it so that cool and order keep counting
     * down without new packets.
     */
    private long received;

    /**
     * Pixel offset into the list. mouseScrolled changes it freely, and it is clamped only when the
     * list is next rendered.
     */
    private double scroll;
    private int left, top, w, h;
    /**
     * Cleared and refilled during each list-mode render, so a click is tested against the buttons
     * drawn in the previous frame.
     */
    private final List<int[]> buttons = new ArrayList<>(); // {x1,y1,x2,y2,index} — sadece gorunur satirlar
    /**
     * Filled by ShopPainter.paint on each custom-mode render; both hit tests walk it from the end,
     * so the entry added last wins where buttons overlap.
     */
    private final List<ShopPainter.Btn> custom = new ArrayList<>(); // Custom modda tikanacak butonlar
    private record Pop(float x, float y, ItemStack stack, long start) {}

    /**
     * Flying reward icons; renderPops drops each one once it is older than POP_MILLIS.
     */
    private final List<Pop> pops = new ArrayList<>();
    @Nullable
    private ShopDesign design; // Custom modda dolu; yoksa klasik liste çiziliyor
    /**
     * Page of a custom design, starting at 1 and handed to ShopPainter before each paint; it
     * changes when a tab index is clicked.
     */
    private int page = 1;

    /**
     * update() runs here before the screen is initialised, so minecraft is still null and the
     * init() call inside update is skipped; init runs later when the screen is shown.
     */
    private ShopScreen(int npcId, @Nullable NpcEntity npc, CompoundTag data) {
        super(Component.translatable("gui.forbiddennpc.shop.title"));
        this.npcId = npcId;
        this.npc = npc;
        update(data);
    }

    /**
     * Routing order matters: StallScreen may claim the payload first. A payload for the NPC whose
     * shop is already open refreshes it whatever its Open flag says. Any other payload opens a new
     * screen only if Open is true, so plain list updates for other NPCs are dropped.
     */
    public static void open(ShopPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Tezgah ekranı paketi kendisi işlediyse burada bir şey yapma.
        if (StallScreen.handle(payload)) return;
        if (mc.screen instanceof ShopScreen ss && ss.npcId == payload.entityId()) {
            ss.update(payload.data()); // ekran acıkken liste geldi → uygula
        } else if (payload.data().getBoolean("Open")) {
            // The entity may be missing or of another type; the screen still opens, with npc set
            // to null.
            Entity e = mc.level.getEntity(payload.entityId());
            mc.setScreen(new ShopScreen(payload.entityId(), e instanceof NpcEntity n ? n : null, payload.data()));
        }
    }

    /**
     * Replaces all row data. The '&' to '§' swap lets server text use '&' colour codes, and note
     * that the title is stored unconverted and swapped only when drawn. A layout other than CUSTOM
     * resets design to null.
     */
    private void update(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        rows.clear();
        // getList with a type filter gives an empty list when Entries is absent or of another
        // type, so a payload without entries just shows the empty message.
        ListTag list = data.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            rows.add(new Row(
                    e.getInt("I"),
                    stackOf(mc, e, "A"),
                    stackOf(mc, e, "B"),
                    stackOf(mc, e, "R"),
                    e.getBoolean("Locked"),
                    e.getString("LockText").replace('&', '§'),
                    e.getLong("Cool"),
                    e.getInt("Stock"),
                    e.getInt("Left"),
                    e.getInt("Craft"),
                    e.getString("Note").replace('&', '§')));
        }
        layout = data.getString("Layout");
        design = null;
        if ("CUSTOM".equals(layout)) {
            // Design is only loaded in CUSTOM mode; on an empty design, auto builds one from the
            // entry indices so that each entry still gets a place on the canvas.
            design = ShopDesign.load(data.getCompound("Design"));
            // Tasarım boşsa satırlardan otomatik kur ki ekran boş açılmasın.
            if (design.els.isEmpty()) {
                List<Integer> indices = new ArrayList<>();
                for (Row r : rows) indices.add(r.index);
                design = ShopDesign.auto(indices);
            }
            // Ekran zaten açıksa boyutları yeni tasarıma göre yeniden hesapla.
            if (minecraft != null) init();
        }
        // received is reset on every update, so cool and order values from the new payload are
        // read as starting now; without a level it is 0.
        theme = Themes.get(data.getString("Theme"));
        npcTitle = data.getString("Title");
        order = data.getLong("Order");
        received = mc.level != null ? mc.level.getGameTime() : 0;
    }

    /**
     * A missing key reads as an empty compound, which parses to ItemStack.EMPTY; this is how an
     * entry with one price or no reward ends up with empty stacks.
     */
    private static ItemStack stackOf(Minecraft mc, CompoundTag e, String key) {
        return mc.level == null ? ItemStack.EMPTY
                : ItemStack.parseOptional(mc.level.registryAccess(), e.getCompound(key));
    }

    /**
     * Elapsed ticks since the last payload, or 0 before the screen is attached or without a level.
     */
    private long since() {
        return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() - received : 0;
    }

    /**
     * Ticks are rounded up to whole seconds, so a countdown never shows 0:00 while time is left: 1
     * tick gives (1+19)/20 = 1 s, "0:01". 74500 ticks give 3725 s, which passes 3600 and prints
     * "1:02:05". Negative input is clamped to 0.
     */
    private static String time(long ticks) {
        long s = Math.max(0, (ticks + 19) / 20);
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * When both prices are the same item, their counts are added: prices of 5 and 3 of one item
     * need 8 in the inventory, where two separate checks would accept 5. Inventory counts match by
     * item type only.
     */
    private boolean affordable(Row r) {
        Inventory inv = minecraft.player.getInventory();
        if (!r.first.isEmpty() && !r.second.isEmpty() && r.first.getItem() == r.second.getItem()) {
            return inv.countItem(r.first.getItem()) >= r.first.getCount() + r.second.getCount();
        }
        return (r.first.isEmpty() || inv.countItem(r.first.getItem()) >= r.first.getCount())
                && (r.second.isEmpty() || inv.countItem(r.second.getItem()) >= r.second.getCount());
    }

    /** Oyuncuda bu eşyadan yeterince var mı (yoksa fiyat kırmızı gösterilir). */
    private boolean has(ItemStack s) {
        // This tests each price stack on its own and does not add up two prices of the same item;
        // it only picks the red colour of a single price.
        return s.isEmpty() || minecraft.player.getInventory().countItem(s.getItem()) >= s.getCount();
    }

    /** Satın almayı engelleyen ilk durumun uyarısı; engel yoksa null. */
    @Nullable
    private Component blocker(Row r) {
        // Checks run in a fixed order: lock, cooldown, stock, limit and money. The first one that
        // holds is the reason shown, and a null result marks the entry as buyable and enables its
        // button.
        if (r.locked) return Component.literal("✖ " + (r.lockText.isEmpty() ? "?" : r.lockText));
        // Example: cool 200 and 50 ticks since the payload leave 150 ticks, shown as "0:08".
        long wait = r.cool - since();
        if (wait > 0) return Component.translatable("gui.forbiddennpc.shop.wait", time(wait));
        if (r.stock == 0) return Component.translatable("gui.forbiddennpc.shop.sold_out");
        if (r.left == 0) return Component.translatable("gui.forbiddennpc.shop.limit_done");
        if (!affordable(r)) return Component.translatable("gui.forbiddennpc.shop.no_money");
        return null;
    }

    /**
     * Status text for an entry with no blocker, in priority order: order time, then purchases
     * left, then stock, then ready.
     */
    private Component info(Row r) {
        if (r.craft > 0) return Component.translatable("gui.forbiddennpc.shop.order", time(r.craft * 20L));
        if (r.left > 0) return Component.translatable("gui.forbiddennpc.shop.left", r.left);
        if (r.stock > 0) return Component.translatable("gui.forbiddennpc.shop.stock", r.stock);
        return Component.translatable("gui.forbiddennpc.shop.ready");
    }

    /**
     * Runs on first show, on every resize, and from update() in custom mode. openedAt is set at
     * construction, so the sound only plays if the first init happens within a second of that.
     * sounded then stops any later call from replaying it.
     */
    @Override
    protected void init() {
        // Açılış sesi yalnızca ilk açılıştan sonraki bir saniye içinde bir kez çalar.
        if (!sounded && System.currentTimeMillis() - openedAt < 1000) UiFx.open();
        sounded = true;
        // Custom mod sabit tuval boyutu verir; yoksa klasik liste her ekrana göre sığar.
        if (design != null) {
            this.w = design.w;
            this.h = design.h;
        } else {
            // The list frame is capped at 500×300 and keeps a 10 px margin on each side of smaller
            // windows.
            this.w = Math.min(500, width - 20);
            this.h = Math.min(300, height - 20);
        }
        // The frame is centred; custom designs keep their fixed size even if that is larger than
        // the window.
        this.left = (width - w) / 2;
        this.top = (height - h) / 2;
    }

    @Override
    public void tick() {
        // A squared distance of 100 means 10 blocks. Closing goes through onClose, so the server
        // is told in this case too.
        if (npc != null && (!npc.isAlive() || npc.distanceToSqr(minecraft.player) > 100.0)) onClose();
    }

    @Override
    public void onClose() {
        // Ekranın kapandığını sunucuya bildir.
        CompoundTag c = new CompoundTag();
        // Every close path sends this, including the X tab, death of the NPC, moving away and
        // Escape.
        c.putBoolean("ShopClosed", true);
        PacketDistributor.sendToServer(new PlayerActionPayload(npcId, c));
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the shop is open.
        return false;
    }

    /**
     * ShopPainter.dim is asked first, even in list mode where design is null, and the vanilla
     * transparent background is drawn only when it returns false.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tasarım kendi karartmasını çizdiyse varsayılan karartma çizilmez.
        if (!ShopPainter.dim(g, design, width, height)) renderTransparentBackground(g);
    }

    /**
     * listX leaves 100 px for the preview column at left+10, 82 px wide; listW then leaves 10 px
     * on the right, where the scroll bar sits at lx+lw+3.
     */
    private int listX() { return left + 100; } // solda NPC önizlemesi için yer var
    /**
     * listY and listH keep 32 px above for the header and 10 px below.
     */
    private int listY() { return top + 32; }
    private int listW() { return w - 110; }
    private int listH() { return h - 42; }

    /**
     * Each row also gets a 5 px gap below it in contentH and in positioning.
     */
    private int rowH() {
        return switch (layout) {
            case "GRID" -> 104; // ikon + isim + fiyat + durum + buton
            case "COMPACT" -> 26; // ikon + isim + fiyat tek satırda
            default -> 48; // iki fiyat + durum etiketi sığsın diye
        };
    }

    /**
     * A card takes about 110 px plus a 6 px gap, hence (listW+6)/116: a 390 px list gives 396/116
     * = 3 columns, never fewer than 1.
     */
    private int cols() { return "GRID".equals(layout) ? Math.max(1, (listW() + 6) / 116) : 1; }

    /**
     * Rounds up to whole grid rows: 7 entries in 3 columns need 3 rows, 3×(104+5) = 327 px.
     */
    private int contentH() {
        int cols = cols();
        int rows = (this.rows.size() + cols - 1) / cols;
        return rows * (rowH() + 5);
    }

    /** Satırın kısa durum etiketi ve zemin rengi. */
    private record Pill(Component text, int bg) {}

    /**
     * Uses the same check order as blocker, so the label shows the reason that disables the
     * button. For buyable entries it falls back to the info order; the colour is the label's
     * background.
     */
    private Pill pill(Row r) {
        if (r.locked) {
            var t = Component.literal("✖ ").append(r.lockText.isEmpty() ? Component.literal("?") : Component.literal(r.lockText));
            return new Pill(t, 0xFF5B4A7A);
        }
        long wait = r.cool - since();
        if (wait > 0) return new Pill(Component.translatable("gui.forbiddennpc.shop.wait", time(wait)), 0xFF2D5BB0);
        if (r.stock == 0) return new Pill(Component.translatable("gui.forbiddennpc.shop.sold_out"), 0xFF555960);
        if (r.left == 0) return new Pill(Component.translatable("gui.forbiddennpc.shop.limit_done"), 0xFF555960);
        if (!affordable(r)) return new Pill(Component.translatable("gui.forbiddennpc.shop.no_money"), 0xFF8A2E31);
        if (r.craft > 0) return new Pill(Component.translatable("gui.forbiddennpc.shop.order", time((long) r.craft * 20L)), 0xFF9C6B10);
        if (r.left > 0) return new Pill(Component.translatable("gui.forbiddennpc.shop.left", r.left), 0xFF2E7D4F);
        if (r.stock > 0) return new Pill(Component.translatable("gui.forbiddennpc.shop.stock", r.stock), 0xFF2E7D4F);
        return new Pill(Component.translatable("gui.forbiddennpc.shop.ready"), 0xFF2E7D4F);
    }

    /**
     * 5 px of padding on each side of the text.
     */
    private int pillW(Pill p) { return font.width(p.text) + 10; }

    /** Zemin + metin; köşeleri zemin kesip yumuşatıyor. */
    private void drawPill(GuiGraphics g, Pill p, int x, int y) {
        int pw = pillW(p);
        // The first fill is one pixel narrower on each side at full height, the second is full
        // width but one pixel shorter at top and bottom; together they leave the four corner
        // pixels empty.
        g.fill(x + 1, y, x + pw - 1, y + 12, p.bg);
        g.fill(x, y + 1, x + pw, y + 11, p.bg);
        g.drawString(font, p.text, x + 5, y + 2, 0xFFFFFFFF, false);
    }

    /** Eşya için koyu yuva zemini. */
    private void slotBg(GuiGraphics g, int x, int y, int size) {
        // A dark square with a darker top edge and a lighter bottom edge, so the slot looks sunk
        // in.
        g.fill(x, y, x + size, y + size, 0x70000000);
        g.fill(x, y, x + size, y + 1, 0x40000000);
        g.fill(x, y + size - 1, x + size, y + size, 0x30FFFFFF);
    }

    /**
     * Eşyayı boyutlandirarak çizer; isaretçi altındaysa onu döndürür (tooltip).
     */
    private ItemStack bigItem(GuiGraphics g, ItemStack stack, int x, int y, float scale, int mx, int my) {
        // Only the item render is scaled; the hit box is 16×scale pixels, 32 px at scale 2. The
        // count text is drawn unscaled at the bottom-right of the scaled icon.
        if (stack.isEmpty()) return ItemStack.EMPTY;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
        int px = (int) (16 * scale);
        if (stack.getCount() > 1) {
            String c = String.valueOf(stack.getCount());
            g.pose().pushPose();
            g.pose().translate(0, 0, 200); // ikonun üstünde kalsın
            g.drawString(font, c, x + px - font.width(c), y + px - 7, 0xFFFFFFFF, true);
            g.pose().popPose();
        }
        return mx >= x && mx < x + px && my >= y && my < y + px ? stack : ItemStack.EMPTY;
    }

    /**
     * Fiyat eşyalarını ve miktarlarını çizer; yetmeyen miktar kırmızıdır.
     * İmlecin altındaki fiyat eşyasını döndürür.
     */
    private ItemStack price(GuiGraphics g, Row r, int x, int y, int mx, int my) {
        // Both prices are drawn side by side; when the cursor is over neither, an empty stack is
        // returned and the caller keeps its own tooltip candidate.
        ItemStack hover = ItemStack.EMPTY;
        for (ItemStack s : new ItemStack[]{r.first, r.second}) {
            if (s.isEmpty()) continue;
            g.renderItem(s, x, y);
            if (mx >= x && mx < x + 16 && my >= y && my < y + 16) hover = s;
            String t = "×" + s.getCount();
            g.drawString(font, t, x + 17, y + 5, has(s) ? theme.text : 0xFFFF6B60, theme.shadow);
            // The advance is 20 + text width + 4, the same 24 + text width per price that priceW
            // uses, so centred prices line up.
            x += 20 + font.width(t) + 4;
        }
        return hover;
    }

    /**
     * Example: two prices whose "×" labels are each 12 px wide take 2×(24+12) = 72 px.
     */
    private int priceW(Row r) {
        int w = 0;
        for (ItemStack s : new ItemStack[]{r.first, r.second}) {
            if (!s.isEmpty()) w += 24 + font.width("×" + s.getCount());
        }
        return w;
    }

    /**
     * Set at construction; it times the open animation and the one-second window for the open
     * sound.
     */
    private final long openedAt = System.currentTimeMillis();
    private boolean sounded;

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // List mode always uses the "pop" animation. The try/finally keeps UiFx's transform pushed
        // and popped in pairs even if drawing throws.
        String anim = design != null ? design.openAnim : "pop";
        UiFx.push(g, openedAt, width / 2f, height / 2f, anim);
        try { renderInner(g, mouseX, mouseY, partialTick); }
        finally { UiFx.pop(g); }
        // The fade veil is drawn after the pop, so it covers the screen without the open
        // transform.
        if (anim.equals("fade")) {
            UiFx.veil(g, openedAt, width, height);
        }
        // Fare altındaki butonu bildir.
        UiFx.hover(hoveredButton(mouseX, mouseY));
    }

    /**
     * Repeats the hit logic of mouseClicked without side effects, returning the index under the
     * cursor or null. In list mode it also requires the cursor inside the list viewport, because
     * rows scrolled partly out of view still record their buttons.
     */
    private Integer hoveredButton(double mx, double my) {
        if (design != null) {
            for (int i = custom.size() - 1; i >= 0; i--) if (custom.get(i).hit(mx, my)) return custom.get(i).index();
            return null;
        }
        for (int[] b : buttons) {
            if (mx >= b[0] && mx < b[2] && my >= b[1] && my < b[3] && my >= listY() && my < listY() + listH()) return b[4];
        }
        return null;
    }

    private void renderInner(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // In this screen version, super.render draws the background through renderBackground along
        // with any widgets.
        super.render(g, mouseX, mouseY, partialTick); // arka plan (dim vb)

        if (design != null) {
            custom.clear();
            // One view per entry, keyed by entry index, carrying the status label and colour,
            // whether the entry can be bought, whether it is an order, and whether each price
            // alone is covered.
            Map<Integer, ShopPainter.View> vis = new HashMap<>();
            for (Row r : rows) {
                Pill p = pill(r);
                vis.put(r.index, new ShopPainter.View(r.index, r.first, r.second, r.reward,
                        r.note.isEmpty() ? null : Component.literal(r.note), p.text, p.bg,
                        blocker(r) == null, r.craft > 0, has(r.first), has(r.second)));
            }
            // hoverOrder is shared static state: it is reset here, may be set during paint, and is
            // read right after to show the order tooltip with "?" as its argument.
            ShopPainter.hoverOrder = false;
            ShopPainter.page = page; // aktif sayfa
            var hovered = ShopPainter.paint(g, font, design, theme, left, top, vis, npc, npcTitle, mouseX, mouseY, custom, false);
            if (ShopPainter.hoverOrder) {
                setTooltipForNextRenderPass(Component.translatable("gui.forbiddennpc.shop.order_tip", "?"));
            }
            // A right-aligned order badge 6 px from the canvas's right edge, showing time left or
            // that the order is ready.
            if (order > 0) {
                long wait = order - since();
                var t = wait > 0
                        ? Component.translatable("gui.forbiddennpc.shop.your_order_short", time(wait))
                        : Component.translatable("gui.forbiddennpc.shop.order_ready_short");
                int tw = font.width(t) + 10;
                g.fill(left + this.w - tw - 6, top + this.h - 18, left + this.w - 6, top + this.h - 5, 0xC09C6B10);
                g.drawString(font, t, left + this.w - tw - 1, top + this.h - 15, 0xFFFFFFFF, false);
            }
            renderPops(g);
            ShopPainter.tooltip(g, font, hovered, mouseX, mouseY); // imlecin altındaki eşyanın tooltip'i
            return;
        }

        // List mode starts here; everything below uses the list geometry helpers.
        theme.frame(g, left, top, w, h);

        // Başlık — NPC'nin kendi adi, yanında dükkanin kisa basligi (varsa).
        Component head = npc != null ? npc.getName() : Component.literal("NPC");
        // The name is drawn 1.25 times larger around its own origin, so the title after it is
        // offset by 16 + 1.25 × the name's width.
        g.pose().pushPose();
        g.pose().translate(left + 12, top + 9, 0);
        g.pose().scale(1.25f, 1.25f, 1f); // adı 1.25 kat büyük çiz
        g.drawString(font, head, 0, 0, theme.title, theme.shadow);
        g.pose().popPose();
        if (!npcTitle.isEmpty()) {
            // The title is stored raw by update, so its colour codes are converted here.
            g.drawString(font, npcTitle.replace('&', '§'),
                    left + 16 + (int) (font.width(head) * 1.25f), top + 11, theme.muted, theme.shadow);
        }
        Component hint = Component.translatable("gui.forbiddennpc.shop.shift");
        g.drawString(font, hint, left + this.w - 10 - font.width(hint), top + 11, theme.muted, false);

        // Solda NPC önizlemesi
        int nx = left + 10, ny = top + 32, nw = 82, nh = order > 0 ? h - 74 : h - 42;
        Panel.preview(g, nx, ny, nw, nh, npc, mouseX, mouseY);

        // Sipariş varsa sol altta kalan süresi
        if (order > 0) {
            long wait = order - since();
            var t = wait > 0
                    ? Component.translatable("gui.forbiddennpc.shop.your_order_short", time(wait))
                    : Component.translatable("gui.forbiddennpc.shop.order_ready_short");
            g.fill(left + 10, top + this.h - 38, left + 92, top + this.h - 10, 0x709C6B10);
            g.drawWordWrap(font, t, left + 14, top + this.h - 35, 76, 0xFFFFFFFF);
        }

        // Liste — scissor'la kaydir
        buttons.clear();
        int lx = listX(), ly = listY(), lw = listW(), lh = listH();
        // Clamps to the range 0 to contentH-lh: content of 327 px in a 258 px viewport allows at
        // most 69 px of scroll.
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentH() - lh));
        g.enableScissor(lx, ly, lx + lw, ly + lh);
        int cols = cols();
        // Gaps of 6 px between columns: a 390 px list with 3 columns gives (390-12)/3 = 126 px
        // cards.
        int colW = (lw - (cols - 1) * 6) / cols;
        ItemStack tip = ItemStack.EMPTY;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int rx = lx + (i % cols) * (colW + 6);
            int ry = ly + (i / cols) * (rowH() + 5) - (int) scroll;
            // Only rows fully outside the viewport are skipped; rows partly inside are drawn,
            // clipped by the scissor, and still record their buttons.
            if (ry + rowH() < ly || ry > ly + lh) continue;
            boolean ok = blocker(r) == null;
            // Hover also needs the cursor inside the viewport, so a clipped part of a row never
            // lights up.
            boolean hover = mouseX >= rx && mouseX < rx + colW && mouseY >= ry && mouseY < ry + rowH()
                    && mouseY >= ly && mouseY < ly + lh;
            g.fill(rx, ry, rx + colW, ry + rowH(), hover ? 0x38FFFFFF : 0x40000000);
            g.fill(rx, ry, rx + 2, ry + rowH(), ok ? theme.accent : 0x40FFFFFF); // sol şerit durum
            ItemStack h = switch (layout) {
                case "GRID" -> drawCard(g, r, rx, ry, colW, ok, mouseX, mouseY);
                case "COMPACT" -> drawCompact(g, r, rx, ry, colW, ok, mouseX, mouseY);
                default -> drawRow(g, r, rx, ry, colW, ok, mouseX, mouseY);
            };
            // If several rows report an item under the cursor, the last one drawn supplies the
            // tooltip.
            if (!h.isEmpty()) {
                tip = h;
            }
        }
        // The scissor is turned off before the scroll bar, which lies outside the list rectangle.
        g.disableScissor();
        // Kayar çubuk
        if (contentH() > lh) {
            int track = contentH() - lh;
            // The thumb size is proportional to the visible share, at least 16 px: 258×258/327 =
            // 203 px. Its offset follows scroll/track.
            int bar = Math.max(16, lh * lh / contentH());
            int by = ly + (int) ((lh - bar) * (scroll / track));
            g.fill(lx + lw + 3, ly, lx + lw + 5, ly + lh, 0x40000000);
            g.fill(lx + lw + 3, by, lx + lw + 5, by + bar, theme.accent);
        }

        if (rows.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.shop.empty"),
                    lx + lw / 2, ly + 30, theme.muted);
        }

        // Pops and the tooltip are drawn last so they sit above the rows.
        renderPops(g);
        if (!tip.isEmpty()) g.renderTooltip(font, tip, mouseX, mouseY);
    }

    /**
     * Alınan eşyanin uçuşu: tıklanan yerden yukarı süzülür ve 900 ms içinde silinir.
     */
    private static final long POP_MILLIS = 900;

    /**
     * Expired pops are removed before drawing, so f stays between 0 and 1. Each icon rises 26 px,
     * shrinks from 1.3 to 1 times its size and fades. Its "+count" label is skipped once alpha
     * drops to 8 or less. The z offsets of 300 and 310 keep both above the item renders.
     */
    private void renderPops(GuiGraphics g) {
        long now = System.currentTimeMillis();
        pops.removeIf(p -> now - p.start > POP_MILLIS);
        for (Pop p : pops) {
            float f = (now - p.start) / (float) POP_MILLIS; // 0→1
            float y = p.y - 26 * f;                          // yukarı çıksin
            g.pose().pushPose();
            g.pose().translate(p.x - 8, y - 8, 300);
            float sc = 1f + 0.3f * (1 - f);
            g.pose().scale(sc, sc, 1f);
            g.renderItem(p.stack, 0, 0);
            g.pose().popPose();
            int a = (int) (255 * (1 - f));
            if (a > 8) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 310);
                // Miktar da ikonla birlikte süzülür ve solar
                g.drawString(font, "+" + p.stack.getCount(), (int) p.x + 8, (int) y - 4,
                        (a << 24) | 0x7CFF9C, true);
                g.pose().popPose();
            }
        }
    }

    /**
     * Satın alma geri bildirimi: butonun basılma animasyonunu başlatır, alınabilir satırda
     * ödül eşyası tıklanan yerden uçar ve ses çalar.
     */
    private void bought(int index, float fromX, float fromY) {
        // The press time is recorded even for a blocked entry, so its button still animates. The
        // flying reward and sound appear only when the client-side data says the entry was buyable
        // before this click.
        ShopPainter.PRESSED.put(index, System.currentTimeMillis());
        for (Row r : rows) {
            if (r.index != index || blocker(r) != null) continue;
            // The reward is copied so that changing the count for display does not alter the row's
            // stack.
            ItemStack s = r.reward.copy();
            // Shift ile 10 kat alınır; uçan miktar stack limitinin 4 katıyla sınırlı.
            if (hasShiftDown()) s.setCount(Math.min(s.getMaxStackSize() * 4, s.getCount() * 10));
            pops.add(new Pop(fromX, fromY, s, System.currentTimeMillis()));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.3f, 0.4f));
        }
    }

    /**
     * Hover highlight needs the button to be enabled, but the order tooltip appears on any hovered
     * order button. The rectangle is recorded only when ok, so disabled buttons never take clicks.
     */
    private void buyButton(GuiGraphics g, int bx, int by, int bw, int bh, boolean ok, Row r, int mouseX, int mouseY) {
        boolean hover = ok && mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
        if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh && r.craft > 0) {
            setTooltipForNextRenderPass(Component.translatable("gui.forbiddennpc.shop.order_tip", time((long) r.craft * 20L)));
        }
        // Basıldıktan sonraki 350 ms içinde buton önce küçülür sonra eski boyuna döner
        Long t0 = ShopPainter.PRESSED.get(r.index);
        // press runs from 0 to 1 over 350 ms after the click; with no recorded click it starts at
        // 1, so no animation is drawn.
        float press = t0 == null ? 1f : (System.currentTimeMillis() - t0) / 350f;
        g.pose().pushPose();
        // Ölçek butonun merkezine göre uygulanır.
        if (press < 1f) {
            // At 175 ms press is 0.5 and sin gives 1, so the button is at its smallest, 0.88 times
            // its size.
            float sc = 1f - 0.12f * Mth.sin(press * (float) Math.PI); // 1→0.88→1
            // Moving to the centre, scaling and moving back makes the button shrink around its
            // centre rather than its top-left corner.
            g.pose().translate(bx + bw / 2f, by + bh / 2f, 0);
            g.pose().scale(sc, sc, 1f);
            g.pose().translate(-(bx + bw / 2f), -(by + bh / 2f), 0);
        }
        if (ok) {
            // Düz temada düz dolgu ve alt gölge; diğer temalar kendi butonunu çizer.
            if (theme.flat()) {
                g.fill(bx, by, bx + bw, by + bh, hover ? 0xFF3FA36A : 0xFF2E7D4F);
                g.fill(bx, by + bh - 1, bx + bw, by + bh, 0xFF1E5434); // alta gölge
            } else {
                theme.button(g, bx, by, bw, bh, hover);
            }
        } else {
            g.fill(bx, by, bx + bw, by + bh, 0x50000000);
        }
        var btxt = Component.translatable(r.craft > 0 ? "gui.forbiddennpc.shop.order_button" : "gui.forbiddennpc.shop.buy");
        int fc = !ok ? 0xFF808080 : theme.flat() ? 0xFFFFFFFF : hover ? theme.accent : theme.text;
        g.drawCenteredString(font, btxt, bx + bw / 2, by + (bh - 8) / 2, fc);
        // Basıldıktan sonra buton üzerinde solan yeşil parlama.
        if (press < 1f) {
            // The glow's alpha falls from 160 to 0 as press goes to 1.
            g.fill(bx, by, bx + bw, by + bh, ((int) (160 * (1f - press)) << 24) | 0x7CFF9C);
        }
        g.pose().popPose();
        // The stored rectangle is the unscaled one, so clicks during the shrink still hit the full
        // button.
        if (ok) buttons.add(new int[]{bx, by, bx + bw, by + bh, r.index});
    }

    /** Standart satir: ikon | isim (büyük) | fiyatlar | durum etiketi | Al butonu. */
    private ItemStack drawRow(GuiGraphics g, Row r, int rx, int ry, int rw, boolean ok, int mouseX, int mouseY) {
        // A 2× icon (32 px) sits in a 36 px slot at a 2 px inset.
        slotBg(g, rx + 6, ry + 6, 36);
        ItemStack hit = bigItem(g, r.reward, rx + 8, ry + 8, 2f, mouseX, mouseY);

        int tx = rx + 50;
        int btnW = 64;
        int nameMax = rx + rw - btnW - 14;
        var special = pill(r);
        int bw = pillW(special);
        // The label is capped at rw-120 px; whatever is wider is cut off by the scissor below.
        int maxPw = rw - 120; // etiket isim alanına taşmasın diye genişliği sınırlı
        if (bw > maxPw) bw = maxPw;
        int px = rx + rw - 8 - bw;

        var name = r.reward.getHoverName().copy().withStyle(ChatFormatting.BOLD);
        // The name stops before whichever comes first, the buy button or the status label.
        Panel.text(g, font, name, tx, ry + 5, Math.min(nameMax, px - 4), ry + 15, r.locked ? theme.muted : theme.text, false);

        // İsteğe bağli kısa not — isim altinda soluk
        if (!r.note.isEmpty()) {
            Panel.text(g, font, Component.literal(r.note), tx, ry + 17, nameMax, ry + 27, theme.muted, false);
        }

        // Fiyat
        ItemStack ph = price(g, r, tx, ry + 29, mouseX, mouseY);
        if (!ph.isEmpty()) hit = ph;

        // Durum etiketi en sağda; sığmazsa kırpılır
        g.enableScissor(px, ry + 4, rx + rw - 7, ry + 18);
        drawPill(g, special, px, ry + 5);
        g.disableScissor();

        buyButton(g, rx + rw - btnW - 8, ry + 22, btnW, 20, ok, r, mouseX, mouseY);
        return hit;
    }

    /** Kart: büyük ikon üstte, ürün adı hemen altında, sonra fiyat, sonra durum, altta geniş buton. */
    private ItemStack drawCard(GuiGraphics g, Row r, int rx, int ry, int rw, boolean ok, int mouseX, int mouseY) {
        // The slot is 40 px and the 2× icon 32 px, both centred horizontally.
        slotBg(g, rx + (rw - 40) / 2, ry + 5, 40);
        ItemStack hit = bigItem(g, r.reward, rx + (rw - 32) / 2, ry + 9, 2f, mouseX, mouseY);

        // İsim eşyanin hemen altında, ortalı.
        Panel.text(g, font, r.reward.getHoverName(), rx + 4, ry + 48, rx + rw - 4, ry + 58, r.locked ? theme.muted : theme.text, true);

        // Fiyat kartın ortasına hizalı.
        int px = rx + Math.max(4, (rw - priceW(r)) / 2);
        ItemStack ph = price(g, r, px, ry + 59, mouseX, mouseY);
        if (!ph.isEmpty()) hit = ph;

        var special = pill(r);
        int pw = pillW(special);
        // Capping the width only affects centring; a very wide label still draws at its full
        // width.
        drawPill(g, special, rx + (rw - Math.min(pw, rw - 8)) / 2, ry + 76);

        // The button fills the card width minus 6 px margins and sits 14 px above the card's
        // bottom.
        buyButton(g, rx + 6, ry + rowH() - 14, rw - 12, 12, ok, r, mouseX, mouseY);
        return hit;
    }

    /** Kompakt: tek satir - ikon, isim, fiyatlar, küçük Al butonu; durum tooltip'te. */
    private ItemStack drawCompact(GuiGraphics g, Row r, int rx, int ry, int rw, boolean ok, int mouseX, int mouseY) {
        // The icon is drawn at normal size, and the prices sit right-aligned just before the 48 px
        // button.
        ItemStack hit = bigItem(g, r.reward, rx + 6, ry + 5, 1f, mouseX, mouseY);
        int pw = priceW(r);
        int btnW = 48;
        int nameMax = rx + rw - btnW - pw - 18;
        // İsim fiyatın soluna sığdırılır.
        Panel.text(g, font, r.reward.getHoverName(), rx + 26, ry, nameMax, ry + rowH(), ok ? theme.text : theme.muted, false);
        ItemStack ph = price(g, r, rx + rw - btnW - pw - 12, ry + 5, mouseX, mouseY);
        if (!ph.isEmpty()) hit = ph;
        buyButton(g, rx + rw - btnW - 4, ry + 4, btnW, 18, ok, r, mouseX, mouseY);
        // satır üzerine gelinince durum etiketini tooltip sunar (sıkışık olduğu için)
        if (mouseX >= rx && mouseX < rx + rw - btnW - pw - 18 && mouseY >= ry && mouseY < ry + rowH() && hit.isEmpty()) {
            setTooltipForNextRenderPass(pill(r).text);
        }
        return hit;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // -1 means nothing was hit. Other values are tab indices at or below TAB_BASE,
        // CLOSE_INDEX, or entry indices from 0 upward.
        int hit = -1;
        // Basılan noktayı da yakala: alınan eşya orada doğsun.
        float hx = (float) mouseX, hy = (float) mouseY;
        if (design != null) {
            for (int i = custom.size() - 1; i >= 0; i--) {
                var b = custom.get(i);
                if (b.hit(mouseX, mouseY)) {
                    hit = b.index();
                    float[] c = b.center();
                    hx = c[0]; hy = c[1];
                    break;
                }
            }
        } else {
            for (int[] b : buttons) {
                if (mouseX >= b[0] && mouseX < b[2] && mouseY >= b[1] && mouseY < b[3]
                        && mouseY >= listY() && mouseY < listY() + listH()) {
                    hit = b[4];
                    // In list mode the pop starts at the top-centre of the button; in custom mode
                    // at the centre given by the button.
                    hx = (b[0] + b[2]) / 2f; hy = b[1];
                    break;
                }
            }
        }
        // Sayfa sekmeleri -100 - sayfa olarak gelir
        if (hit <= ShopPainter.TAB_BASE) {
            // A hit of TAB_BASE-3 selects page 3; clicking the current page plays no sound but
            // still consumes the click.
            int p = ShopPainter.TAB_BASE - hit;
            if (p != page) { page = p; UiFx.click(); }
            return true;
        }
        if (hit == ShopPainter.CLOSE_INDEX) { UiFx.click(); onClose(); return true; } // X
        if (hit >= 0) {
            CompoundTag ct = new CompoundTag();
            ct.putInt("Buy", hit);
            // The server receives the count and decides the outcome; the pop and sound that follow
            // are client-side feedback only.
            int times = hasShiftDown() ? 10 : 1; // shift + Al = 10 kez
            ct.putInt("Times", times);
            PacketDistributor.sendToServer(new PlayerActionPayload(npcId, ct));
            UiFx.click();
            bought(hit, hx, hy);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel step moves 20 px, and scrolling up reduces the offset. The event is always
        // consumed, and the range is fixed at the next render.
        scroll -= scrollY * 20;
        return true;
    }
}
