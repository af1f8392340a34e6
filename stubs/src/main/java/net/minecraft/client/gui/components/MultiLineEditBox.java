// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/** A wrapped multi-line text field; typing appends at the end, Enter breaks the line. */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = s -> { };

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        valueListener.accept(value);
    }

    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || !StringUtil.isAllowedChatCharacter(c)) return false;
        // Typing always appends at the end here; the game's box inserts at a movable cursor and
        // replaces any selection.
        if (value.length() < characterLimit) setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (value.length() < characterLimit) setValue(value + "\n");
        } else if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        } else {
            // Arrow keys, Delete and Ctrl shortcuts fall through unhandled here, unlike the game's
            // box.
            return false;
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty() && !isFocused()) {
            g.drawString(font, placeholder, x + 4, y + 4, 0xCCE0E0E0);
            return;
        }
        int ly = y + 4;
        // There is no scrolling here, so lines below the box are cut off, where the game's box
        // scrolls.
        for (FormattedCharSequence line : font.split(Component.literal(value), width - 8)) {
            if (ly + font.lineHeight > y + height) break;
            g.drawString(font, line, x + 4, ly, 0xFFE0E0E0, true);
            ly += font.lineHeight;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), value));
    }
}
