package com.veltalio.forbiddennpc.client.screen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Small pixel glyphs (9x9 at scale 1) for the category, tab and designer icons, drawn with fills.
 * Names are the glyph characters themselves; an unknown name has no icon and callers fall back to text.
 */
public final class Icons {
    private static final int SIZE = 9;
    private static final Map<String, String[]> GLYPHS = new HashMap<>();

    static {
        put("\u270e", // pencil
                "......##.", ".....#.##", "....#.##.", "...#.##..", "..#.##...",
                ".#.##....", ".###.....", ".##......", "#........");
        put("\u263a", // smiling face
                "..#####..", ".#.....#.", "#.......#", "#..#.#..#", "#.......#",
                "#.#...#.#", "#..###..#", ".#.....#.", "..#####..");
        put("\u2699", // gear
                "....#....", ".#.###.#.", "..#####..", ".##...##.", "###...###",
                ".##...##.", "..#####..", ".#.###.#.", "....#....");
        put("\u2709", // envelope
                ".........", "#########", "##.....##", "#.#...#.#", "#..#.#..#",
                "#...#...#", "#.......#", "#########", ".........");
        put("\u26a1", // lightning
                ".....##..", "....##...", "...##....", "..######.", ".....##..",
                "....##...", "...##....", "..##.....", ".#.......");
        put("\u2726", // four-pointed star
                "....#....", "....#....", "...###...", "..#####..", "#########",
                "..#####..", "...###...", "....#....", "....#....");
        put("\u2692", // hammer and pick
                "##.....##", "###...###", ".##...##.", "...#.#...", "....#....",
                "...#.#...", "..#...#..", ".#.....#.", "#.......#");
        put("\u271a", // heavy cross
                "...###...", "...###...", "...###...", "#########", "#########",
                "#########", "...###...", "...###...", "...###...");
        put("\u25a3", // square in a square
                "#########", "#.......#", "#.#####.#", "#.#####.#", "#.#####.#",
                "#.#####.#", "#.#####.#", "#.......#", "#########");
        put("\u25d0", // half-filled circle
                "..#####..", ".####..#.", "#####...#", "#####...#", "#####...#",
                "#####...#", "#####...#", ".####..#.", "..#####..");
        put("\u2630", // three bars
                ".........", "#########", "#########", ".........", "#########",
                "#########", ".........", "#########", "#########");
        put("\u2302", // house
                "....#....", "...#.#...", "..#...#..", ".#.....#.", "##.....##",
                ".#.....#.", ".#.###.#.", ".#.#.#.#.", ".#######.");
    }

    private Icons() {}

    private static void put(String name, String... rows) {
        GLYPHS.put(name, rows);
    }

    public static boolean has(String name) {
        return name != null && GLYPHS.containsKey(name);
    }

    /** Draws the glyph with its top-left corner at (x, y); each bitmap pixel is scale x scale. */
    public static void draw(GuiGraphics g, String name, int x, int y, int scale, int argb) {
        String[] rows = GLYPHS.get(name);
        if (rows == null) return;
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            // Horizontal runs of '#' become one fill each.
            for (int c = 0; c < row.length(); c++) {
                if (row.charAt(c) != '#') continue;
                int end = c;
                while (end + 1 < row.length() && row.charAt(end + 1) == '#') end++;
                g.fill(x + c * scale, y + r * scale, x + (end + 1) * scale, y + (r + 1) * scale, argb);
                c = end;
            }
        }
    }

    /** Draws the glyph centred on (cx, cy). */
    public static void center(GuiGraphics g, String name, int cx, int cy, int scale, int argb) {
        draw(g, name, cx - SIZE * scale / 2, cy - SIZE * scale / 2, scale, argb);
    }
}
