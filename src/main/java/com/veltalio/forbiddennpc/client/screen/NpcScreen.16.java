package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientModels;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.FileSyncClient;
import com.veltalio.forbiddennpc.client.NpcRenderer;
import com.veltalio.forbiddennpc.client.NpcSkins;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Studio principal: sidebar de categorías, cabecera, contenido desplazable y
 * previsualización 3D del NPC.
 */
public class NpcScreen extends Screen {

    /**
     * IDs de las pestañas; el índice es el número de pestaña.
     */
    private static final String[] TABS = {
            "general", "look", "model", "equipment", "pose", "path", "behavior",
            "life", "dialog", "trade", "missions", "tools", "code", "help", "scripts",
            "studio", "anims", "stall"
    };

    /** Se está mostrando el menú de inicio. */
    private boolean home;
    /**
     * Index into TABS; it also selects the tip translation key.
     */
    private int tab;
    private double scrollGoal;
    private boolean scrollAnim;

    /** Subcategoría del sidebar y la pestaña que abre. */
    private record Sub(String id, int tab, int look, boolean adv) {}
    /** Categoría del sidebar con sus subcategorías. */
    private record Cat(String id, String icon, int color, Sub... subs) {}

    // Geometría de la ventana y del área de contenido.
    private int W;
    private int H;
    private int left;
    private int top;
    private int cx;
    private int cy;
    private int cw;
    private int viewH;
    private boolean showPreview;

    private final List<AbstractWidget> content = new ArrayList<>();
    /** Coordenada Y base de cada widget, para poder desplazarlos como un bloque. */
    private final Map<AbstractWidget, Integer> baseY = new HashMap<>();
    /** Texto no interactivo dibujado con scroll. */
    private final List<Label> labels = new ArrayList<>();

    /** Píxeles desplazados hacia abajo. */
    private double scroll;
    /**
     * Static, so the rotation survives reopening the screen, like the zoom.
     */
    private static float previewYaw;
    private static float previewPitch;
    /** Zoom de la previsualización (estático: se conserva al reabrir la pantalla). */
    private static float previewZoom;

    /** Hay un arrastre de rotación en curso en la previsualización. */
    private boolean dragging;
    private int tabH = 20;

    /** Si no es null, el contenido se dibuja embebido en este área. */
    @Nullable
    private int[] embed;
    /**
     * One Y per entry of CATS, read by renderIssues to place the issue dot and hover area of each
     * category row.
     */
    private final int[] catY = new int[NpcScreen.CATS.length];
    private FlatEdit searchBox;
    /** Bloque a resaltar (parpadeo) al saltar desde la búsqueda. */
    private int flashRel = -1;
    /**
     * Deadline in System.currentTimeMillis() for the flash highlight.
     */
    private long flashUntil;

    private final List<AbstractWidget> tipButtons = new ArrayList<>();
    /** Página del selector de modelos. */
    private int modelPage;
    /** Previsualización a pantalla casi completa. */
    private boolean bigPreview;

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        if (embed != null) {
            renderEmbedded(g, mouseX, mouseY, pt);
            return;
        }
        int realX = mouseX;
        int realY = mouseY;

        // Con la previsualización grande abierta, el resto de la interfaz no recibe hover
        if (bigPreview) {
            // The off-screen coordinates stop hover on everything underneath. realX/realY keep the
            // true position for the big preview's own close button.
            mouseX = -1000;
            mouseY = -1000;
        }

        // Eases toward scrollGoal by 38% of the remaining distance each frame and snaps once
        // within 0.6 px, so a 100 px jump goes 62, 38.4, 23.8 px left and so on. The speed follows
        // the frame rate, not time.
        if (scrollAnim) {
            double d = scrollGoal - scroll;
            if (Math.abs(d) < 0.6) {
                scroll = scrollGoal;
                scrollAnim = false;
            } else
                scroll += d * 0.38;
            applyScroll();
        }
        // Los widgets de borde se ocultan para super.render y se dibujan aparte.
        List<AbstractWidget> edges = edgeWidgets();
        // These widgets stay invisible during super.render so they are not drawn twice;
        // renderEdges draws them afterwards.
        for (AbstractWidget w : edges)
            w.visible = false;
        super.render(g, mouseX, mouseY, pt);
        renderEdges(g, edges, mouseX, mouseY, pt);

        NpcEntity npc = ClientNpcState.selected();

        // Marca de la app
        if (!Panel.classic) {
            int bx = left + 9, by = top + 8;
            g.fill(bx + 2, by, bx + 6, by + 2, Panel.ACCENT_HOT);
            g.fill(bx, by + 2, bx + 4, by + 8, Panel.ACCENT);
            g.fill(bx + 4, by + 2, bx + 8, by + 8, Panel.ACCENT_DIM);
        }
        g.drawString(font, Component.literal("NPC Studios").withStyle(ChatFormatting.BOLD),
                left + (Panel.classic ? 10 : 21), top + 9, Panel.TITLE, false);
        int headL = left + 104 + 10;

        // Cabeza de la skin del NPC seleccionado en la cabecera
        if (npc != null) {
            ResourceLocation skin = NpcSkins.skinFor(npc);
            RenderSystem.enableBlend();
            Panel.round(g, headL - 1, top + 4, 16, 16, 0xFF1A1D24, Panel.LINE);
            // A 64x64 skin keeps the face at (8,8) and the hat layer at (40,8); both are scaled to
            // 12x12, with blend on so the hat's transparent pixels show the face.
            g.blit(skin, headL + 1, top + 6, 12, 12, 8f, 8f, 8, 8, 64, 64);
            g.blit(skin, headL + 1, top + 6, 12, 12, 40f, 8f, 8, 8, 64, 64);
            RenderSystem.disableBlend();
            headL += 20;
        }
        Component crumbs = npc != null ? npc.getDisplayName() : title;
        // The breadcrumb stops 174 px before the search box, or 48 px from the right edge when
        // there is no box.
        int titleW = (searchBox != null ? searchBox.getX() - 174 : left + W - 48) - headL;

        Component path = Component.empty();
        if (!home) {
            Cat cat = CATS[catOf(tab)];
            path = Component.literal("  ›  ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("gui.forbiddennpc.cat." + cat.id).withColor(cat.color & 0xFFFFFF));
            for (Sub sub : cat.subs)
                if (subOn(sub) && cat.subs.length > 1) {
                    path = path.copy().append(Component.literal("  ›  ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(subName(sub).copy().withStyle(ChatFormatting.GRAY));
                    break;
                }
        }
        Panel.text(g, font, crumbs.copy().append(path), headL, top + 2, headL + titleW, top + 24, Panel.TEXT, false);

        // Punto pulsante junto a la versión
        float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 700f);
        g.fill(left + 8, top + H - 9, left + 10, top + H - 7,
                ((int) (96 + 159 * pulse) << 24) | (Panel.ACCENT & 0xFFFFFF));
        g.drawString(font, "v5.0.0", left + 14, top + H - 12, Panel.DISABLED, false);
        // Progreso de la sincronización de archivos (negativo = no hay ninguna en curso)
        float sync = FileSyncClient.progress();
        // progress() is a 0-1 fraction. The track is 92 px (sidebar 104 minus 6 on each side), so
        // 0.5 fills 46 px.
        if (sync >= 0) {
            g.fill(left + 6, top + H - 22, left + 104 - 6, top + H - 20, 0xFF1A1D24);
            g.fill(left + 6, top + H - 22, left + 6 + Math.round(92 * sync), top + H - 20, Panel.ACCENT);
            g.drawString(font, Component.translatable("gui.forbiddennpc.files.progress",
                    Math.round(sync * 100)), left + 8, top + H - 32, Panel.MUTED, false);
        }

        // Aviso de bloqueo: quién tiene el NPC bloqueado
        String lockedBy = ClientNpcState.data.getString("LockedBy");
        // An empty LockedBy means nobody holds the lock.
        if (!lockedBy.isEmpty()) {
            MutableComponent lock = Component.translatable("gui.forbiddennpc.locked_banner", lockedBy);
            int w = font.width(lock) + 10;
            int bx = (searchBox != null ? searchBox.getX() : left + W - 48) - w - 6;
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            Panel.round(g, bx, top + 5, w, 14, 0xF0602020, 0xFFFF6B6B);
            g.drawString(font, lock, bx + 5, top + 8, 0xFFFFE0E0, false);
            g.pose().popPose();
        }

        if (showPreview) {
            int bx = left + W - 112 - 8, bw = 112, bh = previewH();
            Panel.previewRotated(g, bx, cy, bw, bh, npc, previewYaw, previewPitch, previewZoom);
            // Coordenadas bajo el modelo
            if (npc != null) {
                // Locale.ROOT keeps the digits and signs independent of the user's locale.
                String pos = String.format(Locale.ROOT, "%d  %d  %d",
                        npc.getBlockX(), npc.getBlockY(), npc.getBlockZ());
                g.drawCenteredString(font, pos, bx + 56, cy + bh - 12, Panel.MUTED);
            }
            // Aviso de hover con los controles
            if (inPreview(mouseX, mouseY) && !dragging)
                g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.preview_hint"),
                        bx + bw / 2, cy + 4, Panel.DISABLED);
        }

        int sc = (int) scroll;
        g.enableScissor(cx - 2, cy, cx + cw + 8, cy + viewH);
        for (Label l : labels) {
            int ry = cy + l.rel - sc;
            // Labels below the view are skipped. Those starting up to 200 px above it are still
            // drawn so tall wrapped text can show its lower part.
            if (ry > cy + viewH || ry < cy - 200) continue;
            Component text = l.text.get();
            if (l.section) Panel.section(g, font, text, l.x, ry, l.wrap);
            else if (l.wrap > 0) g.drawWordWrap(font, text, l.x, ry, l.wrap, l.color);
            else g.drawString(font, text, l.x, ry, l.color, false);
        }
        // Resaltado parpadeante del bloque destino al saltar desde la búsqueda
        if (flashRel >= 0 && System.currentTimeMillis() < flashUntil) {
            int ry = cy + flashRel - sc;
            // Alpha swings between 0 and 96, one cycle about every 754 ms (2 pi * 120).
            int a = (int) (96 * (0.5f + 0.5f * Mth.sin(System.currentTimeMillis() / 120f)));
            g.fill(cx - 2, ry - 2, cx + cw + 2, ry + 22, (a << 24) | 0x5B9BFF);
            Panel.outline(g, cx - 2, ry - 2, cw + 4, 24, Panel.ACCENT);
        }
        g.disableScissor();

        // Fades de scroll por encima del contenido
        if (!home) renderFades(g);

        renderBar(g, mouseX, mouseY);

        // Estrella sobre los widgets fijados
        if (!home) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            for (AbstractWidget w : content) {
                // Only widgets registered in baseY, meaning scrolling content, can carry the pin
                // star.
                if (!w.visible || !baseY.containsKey(w) || !pinned(w)) continue;
                g.drawString(font, "★", w.getX() - 3, w.getY() - 3, 0xFFFFD27F, true);
            }
            g.pose().popPose();
        }

        renderIssues(g, mouseX, mouseY, pt);

        if (searchBox != null) renderHits(g, mouseX, mouseY);

        // The real mouse coordinates are passed so the close button can show hover.
        if (bigPreview) renderBigPreview(g, npc, realX, realY);
    }

    /** Área de la previsualización grande, dentro del marco del estudio. */
    private int[] bigBox() {
        return new int[]{left + 6, top + 6, W - 12, H - 12};
    }

    private void renderBigPreview(GuiGraphics g, NpcEntity npc, int mouseX, int mouseY) {
        int[] r = bigBox();
        g.pose().pushPose();
        // Layering: the darkened backdrop at z 500, the model at 520 and the controls at 900, all
        // above the banner (300) and the stars and panels (200).
        g.pose().translate(0, 0, 500);
        g.fill(left, top, left + W, top + H, 0xE00C0E12); // fondo oscurecido
        g.pose().popPose();

        g.pose().pushPose();
        g.pose().translate(0, 0, 520);
        Panel.previewRotated(g, r[0], r[1], r[2], r[3], npc, previewYaw, previewPitch, previewZoom);
        g.pose().popPose();

        // Botón cerrar y aviso de controles
        g.pose().pushPose();
        g.pose().translate(0, 0, 900);
        // This 16x16 hit box, 4 px in from the top-right corner, must match the one checked in
        // bigClick.
        boolean xHover = mouseX >= r[0] + r[2] - 20 && mouseX < r[0] + r[2] - 4
                && mouseY >= r[1] + 4 && mouseY < r[1] + 20;
        Panel.round(g, r[0] + r[2] - 20, r[1] + 4, 16, 16,
                xHover ? 0xFF3A2228 : 0xFF1A1D24, xHover ? 0xFFFF6B6B : Panel.ACCENT_DIM);
        g.drawCenteredString(font, "✕", r[0] + r[2] - 12, r[1] + 8, xHover ? 0xFFFFB0B0 : Panel.TEXT);
        g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.preview_big_hint"),
                r[0] + r[2] / 2, r[1] + r[3] - 14, Panel.DISABLED);
        g.pose().popPose();
    }

    // Clic con la previsualización grande abierta: cerrar, reiniciar la vista (botón derecho) o empezar a arrastrar.
    private boolean bigClick(double mx, double my, int b) {
        int[] r = bigBox();
        if (mx >= r[0] + r[2] - 20 && mx < r[0] + r[2] - 4 && my >= r[1] + 4 && my < r[1] + 20) {
            bigPreview = false;
            return true;
        }
        // The right button resets the view to yaw -25, pitch 8, zoom 1; any other button starts a
        // drag. It always returns true so the click never reaches widgets behind the overlay.
        if (b == 1) {
            previewYaw = -25f;
            previewPitch = 8f;
            previewZoom = 1f;
        } else
            dragging = true;
        return true;
    }

    /** Puntos de incidencias en el sidebar, panel de tutorial y aviso de validación de la pestaña. */
    private void renderIssues(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Punto rojo sobre cada categoría con problemas (hover lista las incidencias)
        for (int i = 0; i < CATS.length; i++) {
            List<Component> all = new ArrayList<>();
            Set<Integer> seen = new HashSet<>();
            // Several subcategories may open the same tab; the set keeps each tab's issues from
            // being listed twice.
            for (Sub s : CATS[i].subs) if (seen.add(s.tab)) all.addAll(issues(s.tab));
            if (all.isEmpty()) continue;
            int dx = left + 104 - 12, dy = catY[i] + (tabH - 2) / 2 - 2;
            g.fill(dx, dy, dx + 5, dy + 5, 0xFFE5534B);
            g.fill(dx + 1, dy - 1, dx + 4, dy + 6, 0xFFE5534B);
            if (mouseX >= left + 4 && mouseX < left + 104 - 4 && mouseY >= catY[i] && mouseY < catY[i] + tabH - 2) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.translatable("gui.forbiddennpc.issue.title").withStyle(ChatFormatting.RED));
                // The tooltip lists at most 8 issues.
                for (Component c : all.subList(0, Math.min(8, all.size())))
                    tip.add(Component.literal("• ").append(c));
                g.renderComponentTooltip(font, tip, mouseX, mouseY);
            }
        }

        // by moves upward: the tip panel sits at the bottom of the view and the validation strip
        // goes just above it.
        int by = cy + viewH;
        // Panel de tutorial
        if (tipShown()) {
            int th = tipH(), ty = by - th;
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            Panel.round(g, cx, ty, cw, th - 2, 0xF0202838, Panel.ACCENT);
            g.drawString(font, Component.translatable("gui.forbiddennpc.tip.title"),
                    cx + 8, ty + 6, Panel.TITLE, false);
            g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.tip." + TABS[tab]),
                    cx + 8, ty + 18, cw - 16, Panel.TEXT);
            for (AbstractWidget b : tipButtons) b.render(g, mouseX, mouseY, pt);
            g.pose().popPose();
            by = ty - 2;
        }
        // Validación: primer aviso de la pestaña actual y cuántos más hay
        List<Component> ws = issues(tab);
        if (!ws.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            Panel.round(g, cx, by - 16, cw, 15, 0xF0402024, 0xFFE5534B);
            MutableComponent line = Component.literal("⚠ ").append(ws.get(0))
                    .append(ws.size() > 1 ? Component.literal("  (+" + (ws.size() - 1) + ")") : Component.empty());
            Panel.text(g, font, line, cx + 6, by - 16, cx + cw - 6, by - 1, 0xFFFFD6D6, false);
            g.pose().popPose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the studio is open.
        return false;
    }

    /** Grid paginado de modelos (3 filas), dibujado como un único widget. */
    private class ModelGrid extends AbstractWidget {

        ModelGrid(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty());
        }

        private List<String> page() {
            List<String> all = filteredModels();
            int per = modelCols() * 3;
            // from is clamped to the list size, so a page past the end gives an empty sublist
            // instead of throwing. Example: 5 columns, 17 models, page 1 gives items 15 and 16;
            // page 4 gives none.
            int from = Math.min(all.size(), modelPage * per);
            return all.subList(from, Math.min(all.size(), from + per));
        }

        private int at(double mx, double my) {
            int cols = modelCols();
            // Cells repeat every 54x60 px but cards are 50x56, so a click in the 4 px gap returns
            // -1 rather than the neighbouring cell.
            int c = (int) ((mx - getX()) / 54), r = (int) ((my - getY()) / 60);
            if (c < 0 || c >= cols || r < 0 || r >= 3) return -1;
            if (mx - getX() - c * 54 > 50 || my - getY() - r * 60 > 56) return -1;
            int i = r * cols + c;
            return i < page().size() ? i : -1;
        }

        @Override
        public void onClick(double mx, double my) {
            int i = at(mx, my);
            if (i >= 0) sendModel(page().get(i));
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double dx, double dy) {
            // Scrolling down (dy < 0) moves to the next page. Here the page is only held at 0 or
            // above; page() copes with pages past the end.
            modelPage = Math.max(0, modelPage + (dy < 0 ? 1 : -1));
            return true;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float pt) {
            List<String> pageList = page();
            int cols = modelCols();
            String cur = ClientNpcState.data.getString("Model");
            int hover = isHovered() ? at(mouseX, mouseY) : -1;
            // Two degrees per game tick, smoothed by the partial tick. Only the hovered cell uses
            // it; the others stay at a fixed 20.
            float yaw = (minecraft.level == null ? 0f : minecraft.level.getGameTime() % 360 + pt) * 2f;
            for (int i = 0; i < pageList.size(); i++) {
                String id = pageList.get(i);
                int x = getX() + (i % cols) * 54, y = getY() + (i / cols) * 60;
                boolean sel = id.equals(cur);
                Panel.card(g, x, y, 50, 56, i == hover || sel);
                if (sel) g.fill(x, y, x + 50, y + 2, Panel.ACCENT);
                LivingEntity ent = ClientModels.icon(id);
                NpcEntity npc = ClientNpcState.selected();
                // An empty id shows a face glyph, with "Skin" under it when an NPC is selected.
                // "minecraft:player" shows a star instead of rendering an entity.
                if (id.isEmpty() || "minecraft:player".equals(id)) {
                    g.drawCenteredString(font, id.isEmpty() ? "☺" : "★", x + 25, y + 16,
                            id.isEmpty() ? Panel.TEXT : Panel.ACCENT);
                    if (npc != null && id.isEmpty())
                        Panel.text(g, font, Component.literal("Skin"), x + 3, y + 26,
                                x + 50 - 3, y + 36, Panel.MUTED, true);
                } else if (ent != null)
                    drawEntity(g, ent, id, x + 1, y + 1, 48, 44, i == hover ? yaw : 20f);

                // Nombre del modelo en la celda; el id completo va en el tooltip
                Component label = modelName(id);
                Panel.text(g, font, label, x + 3, y + 56 - 11, x + 50 - 3, y + 56 - 1,
                        sel ? 0xFFFFFFFF : Panel.MUTED, true);
                if (i == hover)
                    setTooltipForNextRenderPass(List.of(label.getVisualOrderText(),
                            Component.literal(id.isEmpty() ? "-" : id)
                                    .withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText()));
            }
        }

        /** Dibuja la entidad escalada a la celda; si el render falla, el modelo se marca como roto. */
        private void drawEntity(GuiGraphics g, LivingEntity ent, String id,
                                int x, int y, int w, int h, float yaw) {
            // Both sizes are floored at 0.3 so a tiny or zero-size bounding box cannot blow up the
            // scale. Example: 1.8x0.6 in a 48x44 cell gives min(40/1.8, 42/0.6) * 0.9 = 20.
            float bb = Math.max(0.3f, ent.getBbHeight());
            float scale = Math.min((h - 4) / bb, (w - 6) / Math.max(0.3f, ent.getBbWidth())) * 0.9f;
            // The Z rotation by pi turns the model upright in GUI space; cam adds a 10 degree
            // downward tilt.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            Quaternionf cam = new Quaternionf().rotateX(0.17453294f);
            pose.mul(cam);
            // Body, head and previous head yaw are all set the same so the head does not lag or
            // twist. This changes the shared icon entity in place.
            ent.yBodyRot = 200f + yaw;
            ent.setYRot(200f + yaw);
            ent.setXRot(0f);
            ent.yHeadRot = ent.getYRot();
            ent.yHeadRotO = ent.getYRot();
            // The scissor keeps a model that overflows from drawing into neighbouring cells.
            g.enableScissor(x, y, x + w, y + h);
            try {
                InventoryScreen.renderEntityInInventory(g, x + w / 2f, y + h / 2f, scale,
                        new Vector3f(0f, bb / 2f, 0f), pose, cam, ent);
            } catch (RuntimeException e) {
                ClientModels.broken(id);
            }
            g.disableScissor();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
        }
    }

    /** Botón de un emote: copia su código y lo muestra en el bocadillo del NPC. */
    private class EmoteChip extends AbstractButton {

        private final int index;
        private final String code;

        EmoteChip(int x, int y, int w, int h, int index, String code) {
            super(x, y, w, h, Component.literal(code));
            this.index = index;
            this.code = code;
            setTooltip(Tooltip.create(Component.literal(code).append("\n")
                    .append(Component.translatable("gui.forbiddennpc.bubble.copy_code"))));
        }

        @Override
        public void onPress() {
            minecraft.keyboardHandler.setClipboard(code);
            NpcEntity npc = ClientNpcState.selected();
            if (npc != null) npc.showBubble(code + " " + code + " " + code, 60);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float pt) {
            Panel.round(g, getX(), getY(), width, height,
                    isHovered() ? Panel.SURFACE_HOVER : Panel.SURFACE, Panel.LINE);
            int n = NpcRenderer.EMOTES.length;
            RenderSystem.enableBlend();
            // emotes.png is one row of 8x8 icons, one per entry of NpcRenderer.EMOTES, so index 2
            // reads from u = 16 of a texture n * 8 px wide.
            g.blit(ResourceLocation.fromNamespaceAndPath("forbiddennpc", "textures/gui/emotes.png"),
                    getX() + (width - 8) / 2, getY() + (height - 8) / 2, 8, 8, index * 8f, 0f, 8, 8, n * 8, 8);
            RenderSystem.disableBlend();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
        }
    }

    private record Card(int from, int to, boolean hot) {
    }

    /** Resultado de búsqueda: pestaña, posición relativa y texto. */
    private record Hit(int tab, int rel, String text) {
    }

    private enum CallMode {
        OFF, SPEAK, WALK
    }
    /** Texto fijo del contenido, en su posición relativa al scroll. */
    private record Label(Supplier<Component> text, int x, int rel, int color, int wrap, boolean section) {
    }
}
