package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcSkins;
import com.veltalio.forbiddennpc.client.ReadyNpcs;
import com.veltalio.forbiddennpc.client.TestMode;
import com.veltalio.forbiddennpc.client.UiPrefs;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class NpcScreen extends Screen {

    private static final String[] TABS = {
            "general", "look", "model", "equipment", "pose",
            "path", "behavior", "life",
            "dialog", "trade", "missions", "tools", "code", "help",
            "scripts", "studio",
            "anims", "stall"
    };

    private boolean home;
    private int tab;
    private int cx;
    private int cw;
    /** 控件 → 未滚动时的相对 Y */
    private final Map<AbstractWidget, Integer> baseY = new HashMap<>();
    private double scroll;
    private int flashRel = -1;
    private long flashUntil;
    private static int lookSub;
    /** 已选择“空白开始”、不再显示预置向导的 NPC 实体 id */
    private static final Set<Integer> NO_WIZARD;

    /** 二级分页 */
    private record Sub(String id, int tab, int look, boolean adv) { }

    /** 主页上的大分区 */
    private record Cat(String id, String icon, int color, Sub... subs) { }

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
                {"trade", !s.getList("TradeRows", 10).isEmpty(),                                  false, CATS[3].subs[1]},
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
        int trades = s.getList("TradeRows", 10).size();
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

}
