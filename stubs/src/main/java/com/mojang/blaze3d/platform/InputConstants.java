// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

/** Key codes are GLFW's; keys held down are kept in a set the host fills (no GLFW calls). */
public class InputConstants {
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int KEY_1 = GLFW.GLFW_KEY_1;
    public static final int KEY_H = GLFW.GLFW_KEY_H;
    public static final int KEY_S = GLFW.GLFW_KEY_S;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    /** Keys the host reports as held down. */
    public static final Set<Integer> HELD = new HashSet<>();

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
