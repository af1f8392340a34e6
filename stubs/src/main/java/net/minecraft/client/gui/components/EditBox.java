// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/** A one-line text field: value, cursor and selection, max length and responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /**
     * No filter is checked here; the game's box has a filter and leaves the value as it was when
     * the new text fails it.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (displayPos > cursorPos) displayPos = cursorPos;
        // Scrolling counts every character as one fixed width here, as do click placement and
        // cursor drawing; the game's box measures the font's real glyph widths.
        int fit = Math.max(1, getInnerWidth() / Font.CHAR_WIDTH);
        if (cursorPos - displayPos > fit) displayPos = cursorPos - fit;
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection with the typed text, within the max length. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) if (StringUtil.isAllowedChatCharacter(ch)) sb.append(ch);
        String clean = sb.toString();
        int room = maxLength - value.length() + (to - from);
        if (clean.length() > room) clean = clean.substring(0, Math.max(0, room));
        value = value.substring(0, from) + clean + value.substring(to);
        moveCursorTo(from + clean.length(), false);
        changed();
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count)), to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        moveCursorTo(from, false);
        changed();
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !StringUtil.isAllowedChatCharacter(c)) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = Screen.hasShiftDown();
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        if (ctrl && key == GLFW.GLFW_KEY_A) {
            moveCursorToEnd(false);
            setHighlightPos(0);
        } else if (ctrl && key == GLFW.GLFW_KEY_C) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
        } else if (ctrl && key == GLFW.GLFW_KEY_V) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
        } else if (ctrl && key == GLFW.GLFW_KEY_X) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            insertText("");
        } else {
            // Ctrl with the arrows, Backspace or Delete still works one character at a time here;
            // the game's box moves and deletes by whole words then.
            switch (key) {
                case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
                case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
                case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
                case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
                case GLFW.GLFW_KEY_HOME -> moveCursorToStart(shift);
                case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
                default -> {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int rel = (int) mouseX - getX() - (bordered ? 4 : 0);
        moveCursorTo(displayPos + Math.max(0, rel) / Font.CHAR_WIDTH, Screen.hasShiftDown());
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        int x = getX(), y = getY();
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (height - 8) / 2 : y;
        String shown = font.plainSubstrByWidth(value.substring(Math.min(displayPos, value.length())), getInnerWidth());
        g.drawString(font, shown, tx, ty, editable ? textColor : 0x707070);
        if (value.isEmpty() && !isFocused() && hint != null) g.drawString(font, hint, tx, ty, 0xFF808080);
        // The cursor is drawn steadily every frame and no selection is highlighted here, unlike
        // the game, whose cursor blinks and whose selection is shaded.
        if (isFocused()) {
            int cx = tx + (cursorPos - displayPos) * Font.CHAR_WIDTH;
            g.fill(cx, ty - 1, cx + 1, ty + 10, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
