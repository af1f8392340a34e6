package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcPresets;
import com.veltalio.forbiddennpc.client.ReadyNpcs;
import com.veltalio.forbiddennpc.client.theme.Themes;
import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class NpcScreen extends Screen {

    private int cx;
    private int cw;

    private String nameValue;

    private String presetName = "";
    private int presetPage;

    private static String copyPart;

    // ยืนยันก่อนสร้าง NPC สำเร็จรูป
    private String confirmReady = "";

    // --- มือกดเลือกเป็นกลุ่ม ---
    private static final Set<Integer> groupSel;
    // ส่วนที่อยากให้กลุ่มเหมือนกัน
    private static final Set<String> groupParts;
    private static final String[] GROUP_PARTS;
    private Component codeNote = Component.empty();
    private static final Set<Integer> NO_WIZARD;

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
                    ClientNpcState.send(tag);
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
                .bounds(cx, y(466), cw, 20)
                .style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.files.button_hint")))
                .build());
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
                && d.getList("TradeRows", 10).isEmpty()
                && d.getList("Scripts", 10).isEmpty();
    }

}
