package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.ErrandEdit;
import com.veltalio.forbiddennpc.client.PathRecorder;
import com.veltalio.forbiddennpc.compat.NpcCondition;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcErrand;
import com.veltalio.forbiddennpc.entity.NpcTrades;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The NPC setup screen.
 */
public class NpcScreen extends Screen {

    private int tab;
    private int cx, cw;
    /** The Shop tab's selected trade row, so its edit widgets can follow the selection. */
    private static int selectedTrade;
    /** Whether the selected trade shows its extra options; starts from the advanced preference. */
    private static boolean moreTrade = NpcScreen.advanced;
    private NpcDialog dialogDraft;
    private boolean dialogDirty;
    /** Unsaved condition text per trade row index. */
    private final Map<Integer, String> tradeCondDraft = new HashMap<>();
    /** The errand that the pick and record buttons edit. */
    private String errandTarget = "path";
    private boolean rebuildOnData;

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
            cond.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cond.hint")));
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
}
