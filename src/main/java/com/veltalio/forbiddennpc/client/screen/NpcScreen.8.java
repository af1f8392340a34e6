package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.Voice;
import com.veltalio.forbiddennpc.client.theme.Themes;
import com.veltalio.forbiddennpc.compat.NpcCondition;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcBehavior;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class NpcScreen extends Screen {
    private static final int[] COLORS;
    private int cx;
    private int cw;
    /**
     * Static, so the expanded or collapsed state lasts across rebuilds and across new instances of
     * this screen.
     */
    private static boolean moreDialog = advanced;

    /** Marks the Dialog tab's lock and rule fields as edited. */
    private boolean dialogDirty;
    private List<NpcQuest> questDraft;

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
        ldReq.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cond.hint")));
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
            ldc.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cond.hint")));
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
        final FlatCycle<String> cy = FlatCycle.builder(o -> Component.translatable(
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
}
