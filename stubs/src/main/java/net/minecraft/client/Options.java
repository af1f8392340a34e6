// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public Options() {
        for (int i = 0; i < 9; i++)
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, "key.categories.inventory");
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    /** Text backgrounds are for chat only (the default), so other text keeps the caller's opacity. */
    public float getBackgroundOpacity(float opacity) {
        return opacity;
    }
}
