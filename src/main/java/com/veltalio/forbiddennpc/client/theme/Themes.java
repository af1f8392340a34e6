package com.veltalio.forbiddennpc.client.theme;

import com.veltalio.forbiddennpc.ForbiddenNPC;
import com.veltalio.forbiddennpc.ModFolders;
import com.veltalio.forbiddennpc.client.screen.Panel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Registry of dialog/shop themes: built-ins (flat + a few textured looks) and any user folders dropped into the
 * themes folder. Loaded on first use; {@link #reload()} rebuilds it so themes can be added or edited live.
 */
public final class Themes {
    /**
     * Insertion order is kept, so ids() lists the built-ins first and then the user folders.
     */
    private static final Map<String, Theme> ALL = new LinkedHashMap<>();
    /**
     * Every texture registered from user folders; all are released on the next reload.
     */
    private static final List<ResourceLocation> DYNAMIC = new ArrayList<>();
    private static boolean loaded;

    private Themes() {
    }

    /** The folder where modders add their theme folders. */
    public static Path folder() {
        return ModFolders.get("themes");
    }

    private static ResourceLocation tex(String theme, String file) {
        return ResourceLocation.fromNamespaceAndPath("forbiddennpc", "textures/gui/theme/" + theme + "/" + file + ".png");
    }

    private static void builtIn() {
        ALL.put("dark", new Theme("dark", "Dark", null, null, null, 32, 32, 8, 32, 16, 4,
                0xFFE4E7EE, Panel.MUTED, Panel.TITLE, Panel.ACCENT, false));
        ALL.put("parchment", new Theme("parchment", "Parchment", tex("parchment", "frame"), tex("parchment", "button"),
                tex("parchment", "button_hover"), 32, 32, 8, 32, 16, 4, 0xFF3B2A1E, 0xFF7A5A3A, 0xFF7A3414, 0xFFA0402A, false));
        ALL.put("wood", new Theme("wood", "Wood", tex("wood", "frame"), tex("wood", "button"),
                tex("wood", "button_hover"), 32, 32, 8, 32, 16, 4, 0xFFF3E6CC, 0xFFC8B090, 0xFFFFD27F, 0xFFFFD27F, true));
        ALL.put("stone", new Theme("stone", "Stone", tex("stone", "frame"), tex("stone", "button"),
                tex("stone", "button_hover"), 32, 32, 8, 32, 16, 4, 0xFFF0F0F0, 0xFFB0B0B8, 0xFFFFFFFF, 0xFFA8D8FF, true));
        ALL.put("glass", new Theme("glass", "Glass", tex("glass", "frame"), tex("glass", "button"),
                tex("glass", "button_hover"), 32, 32, 4, 32, 16, 3, 0xFFFFFFFF, 0xFFCCCCCC, 0xFFFFFFFF, 0xFFFFFFFF, true));
        ALL.put("royal", new Theme("royal", "Royal", tex("royal", "frame"), tex("royal", "button"),
                tex("royal", "button_hover"), 32, 32, 8, 32, 16, 4, 0xFFF2EBDD, 0xFFB8A988, 0xFFF0D0B0, 0xFFF0D0B0, true));
        // Built-in "pack" theme: drawn with PackGui from the active resource pack.
        Theme pack = new Theme("pack", "Minecraft / resource pack", null, null, null,
                32, 32, 8, 32, 16, 4,
                PackGui.text(), PackGui.muted(),
                PackGui.text(), 0xFF3F6FD8, false);
        // Its colors were read from PackGui when this object was built, so they follow the pack
        // detected at the last reload.
        pack.pack = true;
        ALL.put("pack", pack);
    }

    /**
     * Clears and rebuilds the registry: built-ins plus every user folder under the themes directory.
     * Textures previously loaded are released and re-registered fresh (so edits apply on reload).
     */
    public static void reload() {
        Minecraft mc = Minecraft.getInstance();
        // Old dynamic textures are freed before new ones are registered under the same ids.
        for (ResourceLocation old : DYNAMIC) mc.getTextureManager().release(old);
        DYNAMIC.clear();
        ALL.clear();
        builtIn();

        Path dir = folder();
        try {
            Files.createDirectories(dir);
            writeExample(dir);
            try (var children = Files.list(dir)) {
                for (Path child : children.filter(Files::isDirectory).toList()) {
                    try {
                        loadUser(child);
                    } catch (RuntimeException e) {
                        ForbiddenNPC.LOGGER.warn("Could not load theme {}", child, e);
                    }
                }
            }
        } catch (Exception e) {
            ForbiddenNPC.LOGGER.warn("Could not read themes folder", e);
        }
        // Set even after a failure, so get() and ids() don't rescan the folder on every call.
        loaded = true;
    }

    /** Writes a README explaining how to add a theme, unless one already exists. */
    private static void writeExample(Path dir) throws IOException {
        Path readme = dir.resolve("README.txt");
        // An existing README is never overwritten, so user edits survive.
        if (Files.exists(readme)) return;
        Files.writeString(readme, """
                Own look for ForbiddenNPC dialogs and shops.
                Make a folder here, e.g. themes/my_theme/, and put inside:
                  frame.png          window frame (any size, corners are kept, middle is stretched)
                  button.png         answer / buy button
                  button_hover.png   button under the mouse
                  theme.json         optional:
                    {"name": "My theme", "frameBorder": 8, "buttonBorder": 4,
                     "text": "#3B2A1E", "muted": "#7A5A3A", "title": "#7A3414", "accent": "#A0402A", "shadow": false}
                Then press "Refresh themes" in the NPC panel and pick it in Dialog or Trades.
                """);
    }

    private static void loadUser(Path dir) {
        // The "user:" prefix keeps these ids apart from the built-ins. Folders whose names differ
        // only by case share one id, and the later one wins.
        String id = "user:" + dir.getFileName().toString().toLowerCase(Locale.ROOT);
        JsonObject meta = new JsonObject();
        try {
            Path json = dir.resolve("theme.json");
            // An unreadable or non-object theme.json leaves meta empty, so every setting uses its
            // default.
            if (Files.isRegularFile(json)) meta = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        } catch (Exception e) {
            ForbiddenNPC.LOGGER.warn("Bad theme.json in {}", dir, e);
        }

        int[] frameDims = new int[2];
        int[] btnDims = new int[2];
        ResourceLocation frame = image(dir.resolve("frame.png"), id + "/frame", frameDims);
        ResourceLocation button = image(dir.resolve("button.png"), id + "/button", btnDims);
        ResourceLocation buttonHover = image(dir.resolve("button_hover.png"), id + "/button_hover", new int[2]);
        if (frame == null && button == null) return; // folder with no usable images
        // Without a hover image, the normal button image serves for both states.
        if (buttonHover == null) buttonHover = button;

        // Borders default to a quarter of the image; theme.json can override them.
        Theme fallback = ALL.get("dark");
        String nm = meta.has("name") ? meta.get("name").getAsString() : dir.getFileName().toString();
        // Default borders: a 64x64 frame gets 16, a 128x32 frame 8 (its shorter side), and a 32x16
        // button gets 4.
        // Colors fall back to the dark theme, the name falls back to the folder name as written,
        // and shadow defaults to true.
        Theme theme = new Theme(id, nm, frame, button, buttonHover,
                Math.max(1, frameDims[0]), Math.max(1, frameDims[1]),
                meta.has("frameBorder") ? meta.get("frameBorder").getAsInt()
                        : Math.max(1, Math.min(frameDims[0], frameDims[1]) / 4),
                Math.max(1, btnDims[0]), Math.max(1, btnDims[1]),
                meta.has("buttonBorder") ? meta.get("buttonBorder").getAsInt() : Math.max(1, btnDims[1] / 4),
                color(meta, "text", fallback.text), color(meta, "muted", fallback.muted),
                color(meta, "title", fallback.title), color(meta, "accent", fallback.accent),
                meta.has("shadow") ? meta.get("shadow").getAsBoolean() : true);
        ALL.put(id, theme);
    }

    private static int color(JsonObject meta, String key, int def) {
        if (!meta.has(key)) return def;
        try {
            // "#3B2A1E" becomes 0xFF3B2A1E. Alpha is always forced opaque, and text that doesn't
            // parse as hex returns the default.
            String s = meta.get(key).getAsString().replace("#", "");
            return 0xFF000000 | Integer.parseInt(s, 16);
        } catch (Exception e) {
            return def;
        }
    }

    /** Loads a PNG into a dynamic texture; returns its id, or null if missing or unreadable. Sets size into dims[0..1]. */
    @Nullable
    private static ResourceLocation image(Path png, String idPath, int[] dims) {
        if (!Files.isRegularFile(png)) return null;
        try (InputStream in = Files.newInputStream(png)) {
            NativeImage img = NativeImage.read(in);
            dims[0] = img.getWidth();
            dims[1] = img.getHeight();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("forbiddennpc",
                    "themes/" + idPath.replace(':', '_').replaceAll("[^a-z0-9_/.-]", "_"));
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(img)); // takes ownership
            DYNAMIC.add(id);
            return id;
        } catch (Exception e) {
            ForbiddenNPC.LOGGER.warn("Could not load theme image {}", png, e);
            return null;
        }
    }

    public static Theme get(String id) {
        if (!loaded) reload();
        // A null or unknown id falls back to the dark theme.
        Theme t = ALL.get(id == null ? "dark" : id);
        return t != null ? t : ALL.get("dark");
    }

    public static List<String> ids() {
        if (!loaded) reload();
        // Returns a copy, so callers can't change the registry.
        return new ArrayList<>(ALL.keySet());
    }
}
