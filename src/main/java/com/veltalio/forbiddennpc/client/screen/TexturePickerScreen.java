/*
 * Shows a client-side panel where the user picks one texture id, or toggles a set of them, from a
 * supplied option list. init lays out the panel and its widgets, then calls filter to build shown.
 * render and mouseClicked walk shown with the same grid layout (group headers, wrap at cols, fixed
 * card step), so clicks land on the cards as drawn. render also stores contentH, which
 * mouseScrolled uses to bound scroll. A single choice passes the id to pick and returns to parent;
 * in the multi mode built by multi, clicks toggle ids in chosen and Done hands a copy to the
 * callback.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Tela genérica de escolha de textura, com busca, grupos e escolha simples ou múltipla.
 */
public class TexturePickerScreen extends Screen {

    /** Que tipo de textura está sendo escolhida (define o preview). */
    public enum Kind { SKIN, CAPE, OUTFIT, ICON }

    /** Uma opção: texture id + rótulo exibido + grupo (seção, vazio se sem). */
    public record Option(String id, Component label, String group) {}

    /**
     * Card step across and down is this width or cardH plus a 4-pixel gap.
     */
    private static final int CARD_WIDTH = 56;
    /** Altura dos cards, conforme o tipo. */
    private int cardH = 70;

    private final Screen parent;
    private final Kind kind;
    /**
     * Called again on every filter run, so the grid picks up new entries after a reload.
     */
    private final java.util.function.Supplier<List<Option>> options;
    /**
     * Returns null while a texture is not yet available; drawPreview shows "..." for that case.
     */
    private final Function<String, ResourceLocation> texture;
    /**
     * In multi mode this is the no-op lambda passed by multi; clicks go to chosen instead.
     */
    private final Consumer<String> pick;
    /** Seleção atual (vazia quando é escolha múltipla). */
    private final String current;
    /** Múltipla seleção. Quando presente, troca o clique por alternar. */
    private LinkedHashSet<String> chosen;
    /**
     * Set only by multi; receives a copy of chosen when Done is pressed.
     */
    private java.util.function.Consumer<List<String>> many;
    /**
     * Both folder and reload may be null, which hides the matching button.
     */
    private final java.nio.file.Path folder;
    private final Runnable reload;

    /**
     * Kept on the screen rather than the widget, so init can restore it when widgets are rebuilt
     * after a resize.
     */
    private String search = "";
    private double scroll;
    /**
     * Set in init, except contentH, which render writes each frame and mouseScrolled reads.
     */
    private int panelW, panelH, left, top, cols, contentH;
    /** Lista filtrada atual, recalculada quando muda o filtro/lista. */
    private List<Option> shown = new ArrayList<>();

    /** Escolha de VÁRIAS: clicar alterna, "Concluído" devolve a lista. */
    public static TexturePickerScreen multi(Screen parent, Component title, Kind kind,
            java.util.function.Supplier<List<Option>> options,
            Function<String, ResourceLocation> texture, List<String> current,
            java.nio.file.Path folder, Runnable reload, java.util.function.Consumer<List<String>> done) {
        // The constructor gets an empty current and a no-op pick. Copying into a LinkedHashSet
        // drops duplicates and keeps insertion order, which is the order Done returns.
        TexturePickerScreen screen = new TexturePickerScreen(
                parent, title, kind, options, texture, "", folder, reload, s -> {});
        screen.chosen = new LinkedHashSet<>(current);
        screen.many = done;
        return screen;
    }

    /**
     * Selection test: multi mode checks chosen, single mode compares with current.
     */
    private boolean on(String id) {
        return chosen != null ? chosen.contains(id) : id.equals(current);
    }

    /** Largura da coluna com o NPC vestido. */
    private static final int SIDE_WIDTH = 150;
    /** O boneco do painel, vestido conforme a seleção. */
    private com.veltalio.forbiddennpc.entity.NpcEntity dummy;
    /**
     * side says whether the dressed-NPC column is shown; dummyOn is the id the dummy is currently
     * dressed with.
     */
    private boolean side;
    private String dummyOn;

    public TexturePickerScreen(Screen parent, Component title, Kind kind,
            java.util.function.Supplier<List<Option>> options, Function<String, ResourceLocation> texture,
            String current, java.nio.file.Path folder, Runnable reload, Consumer<String> pick) {
        super(title);
        this.parent = parent;
        this.kind = kind;
        this.options = options;
        this.texture = texture;
        this.current = current;
        this.folder = folder;
        this.reload = reload;
        this.pick = pick;
    }

    @Override
    protected void init() {
        // Caps the panel at 560 pixels and at screen width minus a 10-pixel margin, then centres
        // it; a width of 400 gives panelW 390 and left 5.
        this.panelW = Math.min(this.width - 10, 560);
        this.panelH = this.height - 10;
        this.left = (this.width - this.panelW) / 2;
        this.top = 5;
        this.cardH = kind == Kind.SKIN || kind == Kind.OUTFIT ? 88 : 70;
        // The side column needs at least 380 pixels of panel and never appears for icons.
        this.side = kind != Kind.ICON && this.panelW >= 380;
        // Columns are the grid width divided by the 60-pixel card step, at least 1; panelW 560
        // with side gives gridRight at left+398, so (398-12)/60 = 6 columns.
        this.cols = Math.max(1, (gridRight() - this.left - 12) / (CARD_WIDTH + 4));

        FlatEdit search = addRenderableWidget(new FlatEdit(font, left + 8, top + 22, 150, 16,
                Component.translatable("gui.forbiddennpc.search")));
        search.setValue(this.search);
        search.setHint(Component.translatable("gui.forbiddennpc.search").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // Each edit resets scroll to the top and rebuilds shown.
        search.setResponder(value -> { this.search = value; this.scroll = 0; filter(); });

        // Optional buttons sit left to right from here; the folder button shifts the refresh
        // button 104 pixels along.
        int x = left + 164;
        if (folder != null) {
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"),
                    b -> net.minecraft.Util.getPlatform().openPath(folder))
                    .bounds(x, top + 21, 100, 18).build());
            x += 104;
        }
        if (reload != null) {
            // Recarrega as opções e re-sincroniza os arquivos.
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.refresh"), b -> {
                // Reload first so the later filter call reads the updated supplier.
                reload.run();
                com.veltalio.forbiddennpc.client.FileSyncClient.ask();
                filter();
            }).bounds(x, top + 21, 80, 18).build());
        }
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), b -> onClose())
                .bounds(left + panelW - 66, top + 4, 60, 16).build());
        if (chosen != null) { // múltipla: limpar + concluir
            // A copy is handed out so later changes to chosen do not affect the callback's list.
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.picker.done"),
                    b -> { many.accept(new ArrayList<>(chosen)); onClose(); })
                    .bounds(left + panelW - 96, top + 21, 90, 18).style(FlatButton.Style.PRIMARY).build());
            // Clear empties the set but leaves the screen open.
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.picker.clear"),
                    b -> chosen.clear()).bounds(left + panelW - 160, top + 21, 60, 18).build());
        }
        // Runs last so shown matches the restored search text.
        filter();
    }

    /**
     * Keeps supplier order and matches a case-insensitive substring on either the label text or
     * the id; a blank or all-space query keeps everything. Grouping later starts a section
     * whenever the group differs from the previous entry, so same-group options must be adjacent
     * or their header repeats.
     */
    private void filter() {
        String query = search.trim().toLowerCase(java.util.Locale.ROOT);
        shown = new ArrayList<>();
        for (Option entry : options.get()) {
            if (query.isEmpty() || entry.label.getString().toLowerCase(java.util.Locale.ROOT).contains(query)
                    || entry.id.toLowerCase(java.util.Locale.ROOT).contains(query)) shown.add(entry);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        Panel.frame(graphics, left, top, panelW, panelH);
    }

    /**
     * The grid starts 46 pixels below the panel top, under the title and button row.
     */
    private int gridTop() { return top + 46; }

    private int gridRight() {
        return side ? left + panelW - SIDE_WIDTH - 12 : left + panelW - 4;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, left + 8, top + 7, Panel.TITLE, false);
        if (chosen != null) {
            graphics.drawString(font, Component.translatable("gui.forbiddennpc.picker.chosen", chosen.size()),
                    left + 14 + font.width(title), top + 7, Panel.MUTED, false);
        }

        int gTop = gridTop();
        int gBottom = top + panelH - 6;
        // Clips cards and headers to the grid area while scrolled.
        graphics.enableScissor(left + 4, gTop, gridRight(), gBottom);

        int x = left + 8;
        int y = gTop - (int) scroll;
        int col = 0;
        String section = null;
        Option hover = null;
        for (Option entry : shown) {
            // A new group finishes any partial row and restarts at column 0. Only a non-empty
            // group draws a header, and that costs 14 pixels of height. The group string is used
            // as a translation-key suffix.
            if (!entry.group.equals(section)) {
                if (col != 0) { x = left + 8; y += cardH + 4; }
                col = 0;
                section = entry.group;
                if (!section.isEmpty()) {
                    graphics.drawString(font, Component.translatable("gui.forbiddennpc.picker." + section),
                            left + 10, y + 2, Panel.ACCENT, false);
                    y += 14;
                }
            }
            // Hover also requires the pointer inside the visible grid, so a card scrolled under
            // the clip edge is never hovered.
            boolean inside = mouseX >= x && mouseX < x + CARD_WIDTH && mouseY >= y && mouseY < y + cardH
                    && mouseY >= gTop && mouseY < gBottom && mouseX < gridRight();
            if (inside) hover = entry;
            Panel.card(graphics, x, y, CARD_WIDTH, cardH, inside);
            if (on(entry.id)) Panel.outline(graphics, x, y, CARD_WIDTH, cardH, Panel.ACCENT);

            // Only the preview is skipped for cards outside the visible band; frames and labels
            // are still issued and clipped by the scissor.
            if (y + cardH > gTop && y < gBottom) { // só desenha o que é visível
                drawPreview(graphics, entry.id, x + 4, y + 4, CARD_WIDTH - 8, cardH - 18);
            }
            // Rótulo em UMA linha, dentro da caixa.
            java.util.List<FormattedCharSequence> lines = font.split(entry.label, CARD_WIDTH - 6);
            // The label strip occupies the bottom 13 pixels of the card, and only the first line
            // of the split label is drawn.
            int nameY = y + cardH - 13;
            graphics.fill(x + 1, nameY, x + CARD_WIDTH - 1, nameY + 12, 0x80101318);
            if (!lines.isEmpty()) {
                graphics.drawCenteredString(font, lines.get(0), x + CARD_WIDTH / 2,
                        nameY + 2, on(entry.id) ? Panel.TITLE : Panel.TEXT);
            }
            if (chosen != null && chosen.contains(entry.id)) {
                graphics.drawString(font, "✔", x + CARD_WIDTH - 9, y + 3, Panel.ACCENT, true);
            }

            col++;
            if (col >= cols) { col = 0; x = left + 8; y += cardH + 4; }
            else x += CARD_WIDTH + 4;
        }
        // contentH is the full content height regardless of scroll; three full 88-pixel rows with
        // no headers end at gTop - scroll + 276, giving 276.
        if (col != 0) y += cardH + 4;
        contentH = y + (int) scroll - gTop;

        graphics.disableScissor();

        if (shown.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("gui.forbiddennpc.picker.empty"),
                    left + panelW / 2, gTop + 30, Panel.MUTED);
        }

        // Drawn after the scissor is released, since the column lies right of gridRight.
        if (side) renderSide(graphics, hover);

        // Tooltip do rótulo só para nomes que não couberam inteiros na caixa.
        if (hover != null && font.width(hover.label) > CARD_WIDTH - 6) {
            graphics.renderTooltip(font, hover.label, mouseX, mouseY);
        }
    }

    /**
     * A coluna direita mostra o NPC vestido com a opção sob o mouse, girando,
     * e o nome dessa opção embaixo.
     */
    private void renderSide(GuiGraphics graphics, Option hover) {
        int sx = left + panelW - SIDE_WIDTH - 6;
        int sy = gridTop();
        int sh = top + panelH - 6 - sy;

        // Qual opção está no boneco: a que passa o mouse, senão uma já marcada
        // (ou a atual), para o painel não ficar vazio ao abrir.
        Option preview = hover;
        // With nothing hovered, the first shown entry that is selected is previewed instead.
        if (preview == null) {
            for (Option entry : shown) if (on(entry.id)) { preview = entry; break; }
        }
        String previewId = preview != null ? preview.id : null;

        // Redresses only when the previewed id changes or the dummy is missing, not every frame.
        if (!java.util.Objects.equals(previewId, dummyOn) || dummy == null) {
            dress(previewId);
            dummyOn = previewId;
        }
        // The modulo gives 0–8999 ms, divided by 25 for 0–360, so rotY spans -180 to 180 and the
        // model makes one turn every 9 seconds.
        float time = (System.currentTimeMillis() % 9000L) / 25f;
        float rotY = time - 180f;
        Panel.previewRotated(graphics, sx, sy, SIDE_WIDTH, sh - 16, dummy, rotY, 6f, 1f);

        Component name = preview != null ? preview.label : Component.translatable("gui.forbiddennpc.picker.hover");
        graphics.drawCenteredString(font, font.substrByWidth(name, SIDE_WIDTH - 4).getString(),
                sx + SIDE_WIDTH / 2, sy + sh - 11, preview != null ? Panel.TITLE : Panel.MUTED);
    }

    /**
     * Monta o boneco com a seleção sobreposta — mesma base que a tela já
     * conhece do NPC real, só muda a peça que está sendo avaliada.
     */
    private void dress(String hover) {
        // The dummy is created from the client level, so nothing happens without one.
        if (minecraft.level == null) return;
        if (dummy == null) {
            dummy = com.veltalio.forbiddennpc.registry.ModEntities.NPC.get().create(minecraft.level);
        }
        if (dummy == null) return;

        // Starts from the selected NPC's skin and slim flag and the look stored in
        // ClientNpcState.data, then swaps in only the piece being previewed.
        com.veltalio.forbiddennpc.entity.NpcEntity base = ClientNpcState.selected();
        com.veltalio.forbiddennpc.entity.NpcLook look = new com.veltalio.forbiddennpc.entity.NpcLook();
        look.load(ClientNpcState.data.getCompound("Look"));

        String tex = base != null ? base.getSkin() : "";
        boolean slim = base != null && base.isSlim();

        if (hover != null) {
            switch (kind) {
                case SKIN -> {
                    // "steve" maps to an empty skin. "alex" forces slim, an empty id or "steve"
                    // forces classic, and any other id keeps the base NPC's flag.
                    tex = hover.equals("steve") ? "" : hover;
                    if (hover.equals("alex")) slim = true;
                    if (hover.isEmpty() || hover.equals("steve")) slim = false;
                    // Tint neutro para a amostra da skin.
                    look.hue = 0;
                    look.saturation = 1f;
                    look.brightness = 1f;
                }
                case CAPE -> look.cape = hover;
                case OUTFIT -> {
                    // An outfit is added as an extra layer only when no layer already uses it and
                    // MAX_LAYERS is not reached; otherwise the look is unchanged.
                    boolean has = false;
                    for (var layer : look.layers) has |= layer.tex.equals(hover);
                    if (!has && look.layers.size() < com.veltalio.forbiddennpc.entity.NpcLook.MAX_LAYERS) {
                        var layer = new com.veltalio.forbiddennpc.entity.NpcLook.Layer();
                        layer.tex = hover;
                        look.layers.add(layer);
                    }
                }
                default -> {}
            }
        }

        // Fade, transparency and particles are switched off so the preview shows the plain model.
        look.fade = false;
        look.alpha = 1f;
        look.particle = "";
        dummy.setSkin(tex);
        dummy.setSlim(slim);
        dummy.setLook(look.save());
    }

    private void drawPreview(GuiGraphics graphics, String id, int x, int y, int w, int h) {
        // An empty id means "none" for capes, outfits and icons; an empty skin still goes on to
        // the texture lookup.
        if (id.isEmpty() && kind != Kind.SKIN) {
            graphics.drawCenteredString(font, "✖", x + w / 2, y + h / 2 - 4, Panel.MUTED);
            return;
        }
        // Icons without the "img:" prefix are text glyphs drawn at double scale; "auto" and "none"
        // show as "?".
        if (kind == Kind.ICON && !id.startsWith("img:")) {
            graphics.pose().pushPose();
            graphics.pose().translate(x + w / 2f, y + h / 2f - 6, 0);
            graphics.pose().scale(2f, 2f, 1f);
            String glyph = id.equals("auto") || id.equals("none") ? "?" : id;
            graphics.drawCenteredString(font, glyph, 0, 0, 0xFFE8C66A);
            graphics.pose().popPose();
            return;
        }
        var tex = texture.apply(id);
        if (tex == null) {
            // Textura ainda não disponível.
            graphics.drawCenteredString(font, "...", x + w / 2, y + h / 2 - 4, Panel.MUTED);
            return;
        }
        switch (kind) {
            case SKIN, OUTFIT -> {
                RenderSystem.enableBlend();
                // Cards treat only the id "alex" as slim.
                boolean slim = id.equals("alex");
                body(graphics, tex, x, y, w, h, slim);
                RenderSystem.disableBlend();
            }
            case CAPE -> {
                // Capa 64x32: a frente mora em (1,1)-(10,16).
                int th = h;
                int tw = Math.round(th * 10f / 16f);
                graphics.blit(tex, x + (w - tw) / 2, y, tw, th, 1, 1, 10, 16, 64, 32);
            }
            case ICON -> {
                // Draws the whole 16x16 texture as a centred square of the smaller side.
                int size = Math.min(w, h);
                graphics.blit(tex, x + (w - size) / 2, y + (h - size) / 2, size, size, 0, 0, 16, 16, 16, 16);
            }
        }
    }

    /** Frente do boneco, 32px de altura: a 1ª camada e a 2ª (chapéu/calça/manga). */
    private static void body(GuiGraphics g, ResourceLocation t, int x, int y, int w, int h, boolean slim) {
        // The figure is 16 units wide (14 when slim) and 32 tall, scaled to fit; a skin card's
        // 48x70 area gives scale min(3, 2.1875) = 2.1875.
        int arm = slim ? 3 : 4;
        int bw = 8 + arm * 2;
        float scale = Math.min(w / (float) bw, h / 32f);
        g.pose().pushPose();
        g.pose().translate(x + (w - bw * scale) / 2f, y + (h - 32 * scale) / 2f, 0);
        g.pose().scale(scale, scale, 1);
        // Pass 0 draws the base regions of a 64x64 skin, pass 1 the overlay regions, 16 rows lower
        // for body, right arm and right leg, and at separate spots for the head and left limbs.
        for (int layer = 0; layer < 2; layer++) {
            int o = layer * 16;
            g.blit(t, arm, 0, 8, 8, layer == 0 ? 8 : 40, 8, 8, 8, 64, 64);
            g.blit(t, arm, 8, 8, 12, 20, 20 + o, 8, 12, 64, 64);
            g.blit(t, 0, 8, arm, 12, 44, 20 + o, arm, 12, 64, 64);
            g.blit(t, arm + 8, 8, arm, 12, layer == 0 ? 36 : 52, 52, arm, 12, 64, 64);
            g.blit(t, arm, 20, 4, 12, 4, 20 + o, 4, 12, 64, 64);
            g.blit(t, arm + 4, 20, 4, 12, layer == 0 ? 20 : 4, 52, 4, 12, 64, 64);
        }
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        int gTop = gridTop();
        int gBottom = top + panelH - 6;
        // Clicks outside the visible grid never reach a card.
        if (mouseY < gTop || mouseY >= gBottom || mouseX >= gridRight()) return false;

        // Repeats render's layout walk step for step; both must change together or clicks will hit
        // the wrong card.
        int x = left + 8;
        int y = gTop - (int) scroll;
        int col = 0;
        String section = null;
        for (Option entry : shown) {
            if (!entry.group.equals(section)) {
                if (col != 0) { x = left + 8; y += cardH + 4; }
                col = 0;
                section = entry.group;
                if (!section.isEmpty()) y += 14;
            }
            if (mouseX >= x && mouseX < x + CARD_WIDTH && mouseY >= y && mouseY < y + cardH) {
                // Múltipla: alterna e continua aberta. Simples: escolhe e fecha.
                if (chosen != null) {
                    // No máximo 64 escolhas.
                    if (!chosen.remove(entry.id) && chosen.size() < 64) chosen.add(entry.id);
                    return true;
                }
                pick.accept(entry.id);
                onClose();
                return true;
            }
            col++;
            if (col >= cols) { col = 0; x = left + 8; y += cardH + 4; }
            else x += CARD_WIDTH + 4;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves 30 pixels. The limit is contentH minus the visible grid height,
        // since gBottom - gTop = panelH - 52. Before the first render contentH is 0, so scroll
        // stays at 0.
        scroll = Mth.clamp(scroll - scrollY * 30, 0, Math.max(0, contentH - (panelH - 52)));
        return true;
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
