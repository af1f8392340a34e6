package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.AnimCompat;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcProp;
import com.veltalio.forbiddennpc.client.NpcSkins;
import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;
import com.veltalio.forbiddennpc.compat.CuriosBridge;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcLook;
import com.veltalio.forbiddennpc.menu.NpcEquipMenu;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class NpcScreen extends Screen {
    // Left edge and width of the content column
    private int cx;
    private int cw;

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

    private boolean dry;

    // Tab, look sub-tab and group selection to restore when the screen opens.
    private static int lookSub;
    private static final java.util.Set<Integer> groupSel;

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

    /** Rebuild the widgets once fresh data arrives. */
    private boolean rebuildOnData;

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

    // ── POSE TAB ──────────────────────────────────────────────

    private PoseEditor poseEditor;
    private void initPose() {
        NpcEntity bnpc = ClientNpcState.selected();
        // Without a selected NPC the pose tab stays empty.
        if (bnpc == null) return;
        section("gui.forbiddennpc.sec.pose", 0);
        // Every change sends the editor's whole pose under "Base".
        poseEditor = new PoseEditor(bnpc.getBasePose().copy(), () -> {
            CompoundTag p = new CompoundTag();
            p.put("Base", poseEditor.pose().save());
            ClientNpcState.send(p);
        });
        poseEditor.build(cx, y(14), cw, this::add);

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
        add(FlatCycle.builder(v -> Component.translatable("gui.forbiddennpc.prop.view." + v))
                .withValues(List.of("item", "block")).withInitialValue("block".equals(prop.getString("View")) ? "block" : "item")
                .create(cx, y(py + 62), hw, 20, Component.translatable("gui.forbiddennpc.prop.view"),
                        (cy, v) -> propEdit(q -> q.putString("View", v))));
        // When takes 0 or 1, and a missing key reads as 0.
        add(FlatCycle.builder(v -> Component.translatable("gui.forbiddennpc.prop.when." + v))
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
                v -> propEdit(q -> q.putFloat(key, (float) (double) v))));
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
        add(FlatCycle.builder(v -> Component.translatable("gui.forbiddennpc.anims.npc." + v))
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
        add(FlatCycle.builder(i -> Component.translatable("gui.forbiddennpc.anims.auto." + i))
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
            int kid = e.state() == AnimCompat.State.MISSING ? 0x8A92A3 : 0xEEF1F6;
            Component line = Component.literal(e.state() == AnimCompat.State.ON ? "✔ "
                    : e.state() == AnimCompat.State.MISSING ? "– " : "⚠ ").withColor(tint)
                    .append(Component.translatable("gui.forbiddennpc.anims.mod." + e.key()).withColor(kid))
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

}
