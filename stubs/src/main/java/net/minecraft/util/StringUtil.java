// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.util;

import java.util.regex.Pattern;

public final class StringUtil {
    private static final Pattern COLOR_CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private StringUtil() {}

    public static String stripColor(String text) { return COLOR_CODES.matcher(text).replaceAll(""); }

    public static boolean isAllowedChatCharacter(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
}
