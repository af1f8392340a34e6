package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Seletor rápido de ferramenta: os ícones ficam em círculo ao redor do
 * centro; mover o mouse escolhe, soltar a tecla ou clicar confirma.
 *
 * A seleção é gravada em ClientNpcState.tool.
 */
public class ToolWheelScreen extends Screen {

    /**
     * Key code of the held key. Releasing it confirms the choice.
     */
    private final int key;
    /** Setor sob o ponteiro (-1 = centro, nenhum). */
    private int hover = -1;

    public ToolWheelScreen(int key) {
        super(Component.translatable("hud.forbiddennpc.wheel"));
        this.key = key;
    }

    /** Raio morto: soltar no meio não muda nada. */
    private static final double DEADZONE = 22;

    /** Setor sob o ponteiro: ângulo do centro até o ponteiro. */
    private int at(double x, double y) {
        double dx = x - width / 2.0;
        double dy = y - height / 2.0;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < DEADZONE) return -1;

        int n = ClientNpcState.Tool.values().length;
        // atan2 gives 0 to the right. Adding π/2 puts sector 0 at the top, matching the render
        // angle, and adding π/n centers each sector on its icon. With 4 tools, straight up gives 0
        // and pointing right gives 3π/4, which is sector 1. Java's % can return a negative value,
        // so negatives are wrapped, and the clamp absorbs rounding at 2π.
        double a = Math.atan2(dy, dx) + Math.PI / 2;
        a = (a + Math.PI / n) % (Math.PI * 2);
        if (a < 0) a += Math.PI * 2;
        return Mth.clamp((int) Math.floor(a / (Math.PI * 2 / n)), 0, n - 1);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        hover = at(mouseX, mouseY);
        ClientNpcState.Tool[] tools = ClientNpcState.Tool.values();
        int n = tools.length;
        int cx = width / 2;
        int cy = height / 2;
        int radius = 62;

        // Centro (zona morta), preenchido com cor transparente.
        graphics.fill(cx - 24, cy - 8, cx + 24, cy + 8, 0x000000);

        for (int i = 0; i < n; i++) {
            // Tool 0 sits at the top, and the rest follow clockwise because screen y points down.
            double a = -Math.PI / 2 + i * Math.PI * 2 / n;
            int px = cx + (int) (Math.cos(a) * radius);
            int py = cy + (int) (Math.sin(a) * radius);
            boolean active = tools[i] == ClientNpcState.tool;
            boolean here = i == hover;
            // The hovered icon grows from radius 12 to 15.
            int r = here ? 15 : 12;
            // A ferramenta ativa fica destacada mesmo sem hover.
            int fill = here ? 0xF02E5FB8 : 0xE0161920;
            Panel.round(graphics, px - r, py - r, r * 2, r * 2, fill,
                    here || active ? Panel.ACCENT : Panel.LINE);
            int iconColor = here || active ? 0xFFFFFFFF : 0xFFAAB2C0;
            graphics.drawCenteredString(font, tools[i].icon, px, py - 4, iconColor);
            // Número da tecla direta.
            graphics.drawCenteredString(font, String.valueOf(i + 1), px + r - 3, py + r - 9, Panel.DISABLED);
        }

        Component label = hover >= 0
                ? Component.translatable("hud.forbiddennpc.tool." + tools[hover].name().toLowerCase(Locale.ROOT))
                : Component.translatable("hud.forbiddennpc.wheel_hint");
        int lw = font.width(label) + 12;
        Panel.round(graphics, cx - lw / 2, cy - 7, lw, 14, 0xE0161920, Panel.LINE);
        graphics.drawCenteredString(font, label, cx, cy - 4, 0xFFFFFFFF);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Sem fundo: a cena por trás fica visível.
    }

    private void pick() {
        // Releasing or clicking inside the dead zone closes the wheel without changing the tool.
        if (hover >= 0) ClientNpcState.tool = ClientNpcState.Tool.values()[hover];
        onClose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Hover is recomputed at the click position, because the value from the last frame may be
        // stale.
        hover = at(mouseX, mouseY);
        pick();
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Soltar a tecla de segurar confirma.
        if (keyCode == key) {
            pick();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Teclas 1-N trocam direto sem passar pela roda.
        if (keyCode >= 49 && keyCode < 49 + ClientNpcState.Tool.values().length) {
            ClientNpcState.tool = ClientNpcState.Tool.values()[keyCode - 49];
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
