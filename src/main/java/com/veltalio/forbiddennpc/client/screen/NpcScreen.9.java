package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.ClientQuests;
import com.veltalio.forbiddennpc.client.QuestHud;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.ToolPayload;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/** The NPC editing screen. */
public class NpcScreen extends Screen {
    private int cx;     // content left
    private int cw;     // content width

    // ---- Quest tab ----
    /** Quest currently being edited in the Quests tab (index in the list; -1 = none). */
    private static int selectedQuest;
    /** Copied quest, ready to be pasted. */
    private static CompoundTag clipQuest;
    /** Mob choices offered for a "Kill" quest. */
    private static final String[] KILL_TARGETS;
    /** Whether the quest book has already been requested this session (prevents re-requesting on every rebuild). */
    private static boolean bookAsked;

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
        add(FlatCycle.builder(v -> Component.translatable("gui.forbiddennpc.quest.hud." + v))
                .withValues(0, 1, 2).withInitialValue(q.hud)
                .create(x1, y(y), hw, 20, Component.translatable("gui.forbiddennpc.quest.hud"),
                        (b, v) -> { q.hud = v; sendQuests(); rebuildWidgets(); })) // rebuild: show/hide the accent
                .setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.quest.hud_hint")));
        // Announcement mode.
        add(FlatCycle.builder(v -> Component.translatable("gui.forbiddennpc.quest.ann." + v))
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

}
