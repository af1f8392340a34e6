/*
 * Manages a library of stall template files: listing, saving, loading and deleting. Saving is a
 * round trip: the cleaned name goes into the static pending field, an export op is sent, and
 * onExport later writes the server's reply to that file. Loading needs two clicks on the same
 * entry, then reads the file with a size limit, sends it as an import op and returns to the
 * parent. The list is re-read from disk on every init and shown in pages of seven rows.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Stand template library. Files are compressed NBT under
 * {@code config/npcstudios/stalls/<name>.nbt}: the server exports the layout
 * on request and this client writes it to disk; loading reads the file here
 * and sends it back to the server for import.
 */
public class StallTemplateScreen extends Screen {
    private static final int ROWS = 7;

    /** File name awaiting the server's export response. */
    @Nullable
    private static String pending;

    private final Screen parent;
    private final int npcId;
    private int left, top, w, h;
    private int page;
    private FlatEdit name;
    /** File awaiting a second click to be loaded. */
    private String confirm = "";
    private List<String> list = List.of();

    public StallTemplateScreen(Screen parent, int npcId) {
        super(Component.translatable("gui.forbiddennpc.stall.tpl_title"));
        this.parent = parent;
        this.npcId = npcId;
    }

    private static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("npcstudios").resolve("stalls");
    }

    private static List<String> files() {
        List<String> out = new ArrayList<>();
        // If the folder does not exist, Files.list throws and the empty list is returned.
        try (Stream<Path> s = Files.list(dir())) {
            // Sorted by path, with the 4-character ".nbt" suffix cut off to give the display name.
            s.filter(p -> p.toString().endsWith(".nbt")).sorted().forEach(p -> {
                String f = p.getFileName().toString();
                out.add(f.substring(0, f.length() - 4));
            });
        } catch (Exception ignored) {
            // No folder yet: nothing saved
        }
        return out;
    }

    private static String clean(String s) {
        // Replaces every character that is not a letter, digit, space, underscore, dot or hyphen
        // with an underscore, then truncates to 40 characters. For example, "my/stand?" becomes
        // "my_stand_".
        String c = s.trim().replaceAll("[^\\p{L}\\p{N} _.-]", "_");
        return c.length() > 40 ? c.substring(0, 40) : c;
    }

    /** Writes the server's exported layout to the pending file. */
    public static void onExport(CompoundTag result) {
        Minecraft mc = Minecraft.getInstance();
        String pending = StallTemplateScreen.pending;
        // A reply with no pending name is dropped.
        if (pending == null || pending.isEmpty()) return;
        try {
            Files.createDirectories(dir());
            NbtIo.writeCompressed(result, dir().resolve(pending + ".nbt"));
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(
                        "msg.forbiddennpc.stall.tpl_saved", pending,
                        result.getList("Stands", Tag.TAG_COMPOUND).size()), true);
            }
        } catch (Exception ex) {
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(
                        "msg.forbiddennpc.stall.tpl_error"), true);
            }
        }
        // Cleared after both success and failure, so a later reply without a new save is ignored.
        StallTemplateScreen.pending = null;
        // Rebuilds an open template screen so that it re-reads the folder and shows the new file.
        if (mc.screen instanceof StallTemplateScreen s) s.rebuildWidgets();
    }

    private void send(CompoundTag op) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("Stall", op);
        ClientNpcState.send(npcId, wrapper);
    }

    @Override
    protected void init() {
        w = Math.min(width - 20, 320);
        h = Math.min(height - 20, 274);
        left = (width - w) / 2;
        top = (height - h) / 2;

        // init creates a new edit box on each rebuild, so the typed text is carried over from the
        // old one.
        String cur = name == null ? "" : name.getValue();
        name = addRenderableWidget(new FlatEdit(font, left + 10, top + 30, w - 100, 18,
                Component.translatable("gui.forbiddennpc.stall.tpl_name")));
        name.setMaxLength(40);
        name.setHint(Component.translatable("gui.forbiddennpc.stall.tpl_name"));
        name.setValue(cur);
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.stall.tpl_save"),
                        b -> {
                            String n = clean(name.getValue());
                            // A name that cleans to empty sends nothing and leaves pending as it
                            // was.
                            if (n.isEmpty()) return;
                            pending = n;
                            CompoundTag op = new CompoundTag();
                            op.putString("Op", "export");
                            send(op);
                        })
                .bounds(left + w - 86, top + 29, 76, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.tpl_save_hint")))
                .build());

        list = files();
        // Ceiling division with at least one page: 15 files give 3 pages. The page index is then
        // clamped in case deletions removed its last page.
        int pages = Math.max(1, (list.size() + ROWS - 1) / ROWS);
        page = Math.min(page, pages - 1);
        for (int i = 0; i < ROWS; i++) {
            int idx = page * ROWS + i;
            if (idx >= list.size()) break;
            String file = list.get(idx);
            int y = top + 60 + i * 22;
            boolean armed = confirm.equals(file);
            addRenderableWidget(FlatButton.of(Component.literal(file)
                            .append(armed ? Component.translatable("gui.forbiddennpc.stall.tpl_confirm") : Component.empty()),
                            b -> {
                                // The first click arms this file and rebuilds the screen to show
                                // the confirm suffix, and clicking another file moves the arm to
                                // it. confirm outlives rebuilds because it is a field.
                                if (!confirm.equals(file)) {
                                    confirm = file;
                                    rebuildWidgets();
                                    return;
                                }
                                try {
                                    CompoundTag data = NbtIo.readCompressed(dir().resolve(file + ".nbt"),
                                            NbtAccounter.create(4L * 1024 * 1024));
                                    CompoundTag op = new CompoundTag();
                                    op.putString("Op", "import");
                                    op.put("Data", data);
                                    send(op);
                                    onClose();
                                } catch (Exception ex) {
                                    if (minecraft.player != null) {
                                        minecraft.player.displayClientMessage(Component.translatable(
                                                "msg.forbiddennpc.stall.tpl_error"), true);
                                    }
                                }
                            })
                    .bounds(left + 10, y, w - 46, 20)
                    .style(armed ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL)
                    .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.tpl_load_hint")))
                    .build());
            addRenderableWidget(FlatButton.of(Component.literal("✖"), b -> {
                        try {
                            // Failures are ignored. The rebuild then re-reads the folder, so the
                            // list shows what is actually on disk.
                            Files.deleteIfExists(dir().resolve(file + ".nbt"));
                        } catch (Exception ignored) {
                            // Best effort
                        }
                        rebuildWidgets();
                    })
                    .bounds(left + w - 32, y, 22, 20).style(FlatButton.Style.DANGER).build());
        }
        // The paging arrows appear only when there is more than one page.
        if (pages > 1) {
            addRenderableWidget(FlatButton.of(Component.literal("◀"), b -> {
                page = Math.max(0, page - 1);
                rebuildWidgets();
            }).bounds(left + 10, top + h - 26, 20, 20).build());
            addRenderableWidget(FlatButton.of(Component.literal("▶"), b -> {
                page = Math.min(pages - 1, page + 1);
                rebuildWidgets();
            }).bounds(left + 34, top + h - 26, 20, 20).build());
        }
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.close"), b -> onClose())
                .bounds(left + w - 80, top + h - 26, 70, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        Panel.frame(g, left, top, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, title, left + 10, top + 10, Panel.TITLE, false);
        if (list.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.stall.tpl_none"),
                    left + 10, top + 64, w - 20, Panel.MUTED);
        }
        g.drawString(font, font.plainSubstrByWidth(
                        Component.translatable("gui.forbiddennpc.stall.tpl_hint").getString(), w - 120),
                left + 62, top + h - 20, Panel.MUTED, false);
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen rather than to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
