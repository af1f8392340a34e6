// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client;

/** Mouse buttons as the host reports them. */
public class MouseHandler {
    private boolean leftPressed;

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public void setLeftPressed(boolean pressed) {
        this.leftPressed = pressed;
    }
}
