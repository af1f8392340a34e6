/*
 * Loads PNG files from the mod's images folder into textures registered with the game's texture
 * manager, caching each by file name. `folder` creates the directory and a README on demand, and
 * `list` offers its .png names for selection. `get` loads a file on first request. It remembers
 * failures with a timestamp, so a broken file is retried at most every 5 seconds instead of on
 * every call. `reload` releases every registered texture and clears both maps, so the next `get`
 * reads from disk again.
 */
package com.veltalio.forbiddennpc.client.shop;

import com.veltalio.forbiddennpc.ModFolders;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Obrazki sklepu z folderu images moda, ladowane raz jako DynamicTexture.
 *  Na serwerze kazdy gracz musi miec te same pliki (modpack). */
public final class ShopImages {
    private ShopImages() {}

    /**
     * Registered texture id plus the image size in pixels.
     */
    public record Img(ResourceLocation id, int w, int h) {}

    /**
     * Keyed by the file name exactly as passed to `get`.
     */
    private static final Map<String, Img> LOADED = new HashMap<>();
    /** Pliki, ktorych nie udalo sie wczytac — ponawiaj najwyzej co 5 sekund. */
    private static final Map<String, Long> FAILED = new HashMap<>();

    public static Path folder() {
        Path d = ModFolders.get("images");
        // I/O errors are ignored; the path is returned even if the folder could not be created.
        try {
            Files.createDirectories(d);
            Path readme = d.resolve("README.txt");
            if (!Files.exists(readme)) {
                Files.writeString(readme, "Put .png files here (transparency works). They show up in the shop designer.\n"
                        + "Wrzuc tu pliki .png (dziala przezroczystosc). Pojawia sie w projektancie sklepu.\n"
                        + "On a server every player needs the same files (put them in the modpack).\n");
            }
        } catch (Exception ignored) {}
        return d;
    }

    public static List<String> list() {
        List<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(folder())) {
            // Extension match is case-insensitive, so .PNG files are listed too.
            s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
             .forEach(p -> out.add(p.getFileName().toString()));
        } catch (Exception ignored) {}
        out.sort(String::compareToIgnoreCase);
        return out;
    }

    /** Zaladuj i zarejestruj teksture raz; null gdy pliku nie da sie wczytac. */
    @Nullable
    public static Img get(String name) {
        // Only plain file names located directly in the images folder are accepted.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) return null;
        Img hit = LOADED.get(name);
        if (hit != null) return hit;
        Long retryAt = FAILED.get(name);
        // Within 5000 ms of the last failure this returns null without touching the disk.
        if (retryAt != null && System.currentTimeMillis() - retryAt < 5000) return null;
        Path p = folder().resolve(name);
        try (InputStream in = Files.newInputStream(p)) {
            NativeImage img = NativeImage.read(in);
            DynamicTexture tex = new DynamicTexture(img);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("forbiddennpc",
                    "dyn/" + LOADED.size() + "_" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"));
            Minecraft.getInstance().getTextureManager().register(id, tex);
            Img made = new Img(id, img.getWidth(), img.getHeight());
            LOADED.put(name, made);
            return made;
        } catch (Exception bad) {
            // Records the time of failure for the retry throttle; any exception, including a bad
            // image, counts.
            FAILED.put(name, System.currentTimeMillis());
            return null;
        }
    }

    /** Zwalnia tekstury; nastepne get() wczyta pliki ponownie. */
    public static void reload() {
        for (Img img : LOADED.values()) Minecraft.getInstance().getTextureManager().release(img.id());
        LOADED.clear();
        // Clearing failures too lets files that were broken retry at once.
        FAILED.clear();
    }
}
