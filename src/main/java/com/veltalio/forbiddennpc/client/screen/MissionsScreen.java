/*
 * Client panel listing an NPC's missions from a server-sent NBT snapshot. open() refreshes a panel
 * that is already showing for the same NPC, or creates a new one only when the snapshot is flagged
 * Open. update() turns each mission compound into a painter view keyed by list position, picks a
 * theme and either the sent design or an automatic layout, then rebuilds widgets. Painting hands
 * the views to ShopPainter through its static fields for one paint call and collects the clickable
 * buttons, which mouseClicked then walks; mission buttons send an accept or turn-in request to the
 * server. The panel closes itself when its NPC dies or moves out of range.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.TextFx;
import com.veltalio.forbiddennpc.client.shop.ShopDesign;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;
import com.veltalio.forbiddennpc.client.theme.Theme;
import com.veltalio.forbiddennpc.client.theme.Themes;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.PlayerActionPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public class MissionsScreen extends Screen {
    private final int npcId;
    /**
     * Null when the entity id does not resolve on the client; tick then skips the distance check.
     */
    private final @Nullable NpcEntity npc;

    public @Nullable NpcEntity npcNow() {
        return npc;
    }

    /**
     * Keyed by position in the Missions list; the matching painter button carries index 1000 +
     * key.
     */
    private final Map<Integer, ShopPainter.MissionView> views = new HashMap<>();
    private ShopDesign design;
    private Theme theme;
    private String title = "";
    /**
     * Refilled by every paint, so mouseClicked always tests the buttons from the last frame.
     */
    private final List<ShopPainter.Btn> buttons = new ArrayList<>();
    private int left, top;

    private MissionsScreen(int npcId, @Nullable NpcEntity npc, CompoundTag data) {
        super(Component.translatable("gui.forbiddennpc.missions.title"));
        this.npcId = npcId;
        this.npc = npc;
        update(data);
    }

    /** Opens a server snapshot or updates the already open missions panel. */
    public static void open(int npcId, CompoundTag data) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // A panel already open for this NPC is updated even when the snapshot's Open flag is
        // false; the flag only gates creating a new panel.
        if (mc.screen instanceof MissionsScreen ms && ms.npcId == npcId) {
            ms.update(data);
            return;
        }
        if (!data.getBoolean("Open")) return;
        var e = mc.level.getEntity(npcId);
        mc.setScreen(new MissionsScreen(npcId, e instanceof NpcEntity he ? he : null, data));
    }

    /** Builds the painter view of one mission entry. */
    public static ShopPainter.MissionView view(int npcId, CompoundTag m, HolderLookup.Provider reg) {
        String target = m.getString("Target");
        boolean kill = "KILL".equals(m.getString("Type"));
        boolean talk = "TALK".equals(m.getString("Type"));
        // Kill missions use a sword icon. Talk missions use a book, or the item to deliver when
        // one is named. Every other type parses Target as an item.
        ItemStack icon = kill
            ? new ItemStack(Items.IRON_SWORD)
            : talk
            ? (
                m.getString("Item").isEmpty()
                    ? new ItemStack(Items.WRITABLE_BOOK)
                    : ShopPainter.item(m.getString("Item"))
            )
            : ShopPainter.item(target);
        String name;
        if (talk) {
            name = m.getString("TargetName");
        } else if (kill) {
            var rl = ResourceLocation.tryParse(target);
            // "monster" is a wildcard for any monster; an id that is not a registered entity type
            // is shown as the raw string.
            name = "monster".equals(target)
                ? Component.translatable("gui.forbiddennpc.quest.any_monster").getString()
                : (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl))
                    ? BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription().getString()
                    : target;
        } else {
            // A target that resolved to no item (empty icon) falls back to the raw target text.
            name = icon.isEmpty() ? target : icon.getHoverName().getString();
        }
        String title = m.getString("Title").isEmpty()
            ? m.getString("Id")
            : m.getString("Title");
        // A non-empty Desc is parsed as styled text and wins. Otherwise a line is generated per
        // type: talk with no item uses a count of 1, delivery uses Count and the item's name, and
        // kill or bring use Count and the target name.
        var desc =
            m.getString("Desc").isEmpty()
                ? (talk
                    ? (m.getString("Item").isEmpty()
                        ? Component.translatable(
                            "gui.forbiddennpc.quest.line.talk", 1, name)
                        : Component.translatable(
                            "gui.forbiddennpc.quest.line.deliver", m.getInt("Count"),
                            ShopPainter.item(m.getString("Item")).getHoverName(),
                            name))
                    : Component.translatable(
                        "gui.forbiddennpc.quest.line." + (kill ? "kill" : "bring"),
                        m.getInt("Count"), name))
                : TextFx.parse(m.getString("Desc"));
        String state = m.contains("State") ? m.getString("State") : "NONE";
        // A locked mission's description is replaced by its Lock text.
        if ("LOCKED".equals(state)) {
            desc = Component.literal("⛔ ").append(
                Component.literal(m.getString("Lock")));
        }
        // Writes into the passed-in tag so that a talk mission is always shown against a required
        // count of 1 when Count is read below.
        if (talk) m.putInt("Count", 1);
        // E.g. Line "Ch1" and title "Start" become "Ch1 · Start".
        if (!m.getString("Line").isEmpty()) title = m.getString("Line") + " · " + title;
        return new ShopPainter.MissionView(npcId, m.getString("Id"), TextFx.parse(title),
            desc, icon, m.getInt("Have"), m.getInt("Count"),
            state, ItemStack.parseOptional(reg, m.getCompound("Reward")), m.getInt("Xp"),
            m.getBoolean("Daily"));
    }

    /**
     * Reads registries from mc.level. open() returns early when there is no level, and the
     * constructor is reached only through open.
     */
    private void update(CompoundTag data) {
        var mc = Minecraft.getInstance();
        views.clear();
        // 10 is the NBT compound tag type, so non-compound entries are not returned.
        var list = data.getList("Missions", 10);
        var all = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++) {
            views.put(
                i,
                view(i, list.getCompound(i), mc.level.registryAccess())
            );
            all.add(i);
        }
        theme = Themes.get(data.getString("Theme"));
        title = data.getString("Title");
        // A design with no elements falls back to the automatic missions layout.
        design = data.contains("Design") && !data.getCompound("Design").getList("Elements", 10).isEmpty()
            ? ShopDesign.load(data.getCompound("Design"))
            : ShopDesign.autoMissions(all);
        // themeFrame is forced on only when no Design key was sent. A sent design that has no
        // elements gets the automatic layout but keeps that layout's own flag.
        design.themeFrame = design.themeFrame || !data.contains("Design");
        // Updates can arrive while the panel is already open, so widgets are rebuilt.
        if (minecraft != null) rebuildWidgets();
    }

    @Override
    protected void init() {
        // Plays the opening sound at most once, and only within the first second. The sounded flag
        // keeps later init calls, from resizes or snapshot updates, silent.
        if (!sounded && System.currentTimeMillis() - openedAt < 1000) UiFx.open();
        sounded = true;
        // Centers the design's fixed size on the screen.
        left = (width - design.w) / 2;
        top = (height - design.h) / 2;
    // Quest HUD settings button, placed below the panel's bottom-right corner.
    int bw = font.width(Component.translatable("gui.forbiddennpc.qhud.open")) + 24;
    // The label width plus 24 px of padding sets the width. The vertical position is clamped to
    // stay 22 px above the screen bottom, and the button opens the quest HUD screen with this
    // panel as its parent.
    addRenderableWidget(FlatButton.of(Component.literal("⚙ ").append(Component.translatable("gui.forbiddennpc.qhud.open")),
        b -> minecraft.setScreen(new QuestHudScreen(this)))
        .bounds(left + design.w - bw, Math.min(height - 22, top + design.h + 4), bw, 18)
        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.qhud.open_hint"))).build());
    }

    /**
     * The limit is squared: 100 means 10 blocks.
     */
    @Override
    public void tick() {
        // Panel without entity of origin (opened remotely) doesn't track distance.
        if (npc != null && (!npc.isAlive() || npc.distanceToSqr(minecraft.player) > 100)) onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Falls back to the vanilla dimmed background when the design doesn't paint one.
        if (!ShopPainter.dim(g, design, width, height)) renderTransparentBackground(g);
    }
    private final long openedAt = System.currentTimeMillis();
    private boolean sounded;

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // pop runs in finally so the pushed transform is undone even when painting throws.
        UiFx.push(g, openedAt, width / 2f, height / 2f);
        try { renderInner(g, mx, my, pt); } finally { UiFx.pop(g); }
        Integer hot = null;
        // Only mission buttons (index 1000 and up) report hover; when several overlap, the last
        // one in the list wins.
        for (var b : buttons) if (b.index() >= 1000 && b.hit(mx, my)) hot = b.index();
        UiFx.hover(hot);
    }

    private void renderInner(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        buttons.clear();
        // Static hand-off to the painter, cleared right after painting so other screens don't see
        // these views.
        ShopPainter.missions = views;
        ShopPainter.page = 1; // avoid default elements of other pages
        ItemStack hit = ShopPainter.paint(
            g,
            font,
            design,
            theme,
            left,
            top,
            Map.of(),
            npc,
            title,
            mx,
            my,
            buttons,
            false
        );
        ShopPainter.missions = Map.of();
        if (views.isEmpty()) {
            g.drawCenteredString(
                font,
                Component.translatable("gui.forbiddennpc.missions.empty"),
                left + design.w / 2,
                top + design.h / 2,
                theme.muted
            );
        }
        ShopPainter.tooltip(g, font, hit, mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Walks backwards so the button painted last, which sits on top, takes the click.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            var b = buttons.get(i);
            // Index -2 is the close button.
            if (b.index() == -2 && b.hit(mx, my)) {
                UiFx.click();
                onClose();
                return true;
            }
            // Index 1000+i: accept or turn in the mission.
            if (b.index() >= 1000 && b.hit(mx, my)) {
                var view = views.get(b.index() - 1000);
                // A button with no matching view, e.g. after an update shrank the list, still
                // consumes the click but sends nothing.
                if (view == null) return true;
                CompoundTag t = new CompoundTag();
                t.putString("Mission", view.id());
                // READY asks the server to turn the mission in; any other state asks to accept it.
                t.putBoolean("TurnIn", "READY".equals(view.state()));
                PacketDistributor.sendToServer(new PlayerActionPayload(npcId, t));
                // Records the press time under the button's index in the painter's shared map.
                ShopPainter.PRESSED.put(b.index(), System.currentTimeMillis());
                UiFx.click();
                return true;
            }
        }
        // Clicks that hit no painted button fall through to the regular widgets.
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
