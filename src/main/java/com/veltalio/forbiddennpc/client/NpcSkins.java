/*
 * Resolves text specs for NPC skins, outfit layers, capes and icons into texture locations.
 * Sources are bundled resources, PNGs in per-category folders (local or synced through
 * FileSyncClient), player profiles fetched through the vanilla skin manager, and HTTP downloads.
 * Each resolver keeps a map from spec to result, so the work is done once per spec. PNGs decoded
 * here are registered as DynamicTextures and recorded in DYNAMIC, and reload() releases them and
 * clears all the maps together. Remote loads mark their key in LOADING and return a fallback or
 * null at once; the result is filled in later on the client thread through Minecraft.execute, so
 * callers just ask again on a later frame.
 */
package com.veltalio.forbiddennpc.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * Loads NPC skins: bundled "steve"/"alex", a local PNG from the skins folder
 * ("file:name.png"), any player's skin via the vanilla fetch ("player:Nick"),
 * or a direct link. Dynamic textures are cached and released by reload().
 */
public final class NpcSkins {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Besides being the defaults, these stand in while remote skins load; failed local file skins
     * get STEVE whatever the slim flag says.
     */
    public static final ResourceLocation STEVE =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    public static final ResourceLocation ALEX =
            ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png");

    /**
     * Spec string to resolved skin location. Player and URL specs only get an entry once their
     * async load has finished.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    /**
     * Every location this class registered with the texture manager. reload() releases exactly
     * these, never STEVE, ALEX or textures owned by the skin manager.
     */
    private static final Set<ResourceLocation> DYNAMIC = new HashSet<>();
    /**
     * Keys of remote loads in flight. Skins use the spec itself and capes use "cape:" plus the
     * spec, so the two never collide. A present key suppresses a second request.
     */
    private static final Set<String> LOADING = new HashSet<>();

    private NpcSkins() {
    }

    public static java.nio.file.Path folder() {
        return com.veltalio.forbiddennpc.ModFolders.get("skins");
    }

    /**
     * Creates the skins folder and writes the bilingual README only when none exists, so an edited
     * README is kept. IO failures are logged, not thrown.
     */
    public static void ensureFolder() {
        try {
            Path dir = folder();
            Files.createDirectories(dir);
            Path readme = dir.resolve("README.txt");
            if (!Files.exists(readme)) {
                Files.writeString(readme, """
                        Forbidden NPC - skins
                        Drop 64x64 PNG skins here (same layout as a player skin).
                        In the NPC panel, Look tab, pick the file from the list.
                        Ship this folder with your modpack so every player sees the same skins.

                        Wrzuc tutaj skiny PNG 64x64 (taki sam uklad jak skin gracza).
                        W panelu NPC, zakladka Wyglad, wybierz plik z listy.
                        Dolacz ten folder do modpacka, zeby kazdy gracz widzial te same skiny.
                        """);
            }
        } catch (IOException e) {
            LOG.warn("Could not create skins folder", e);
        }
    }

    /** PNG filenames available as "file:" skins — local + synced. */
    public static java.util.List<String> list() {
        // Synced names go in first, and local files with the same name are then skipped, so each
        // name appears once.
        java.util.List<String> names = new java.util.ArrayList<>(FileSyncClient.names("skins"));
        Path dir = folder();
        // A missing folder is not an error; only the synced names come back, in the order
        // FileSyncClient gives them.
        if (!Files.isDirectory(dir)) return names;
        try (var stream = Files.list(dir)) {
            // The .png test ignores case, so "Hero.PNG" is listed; names keep their original
            // spelling.
            stream.map(path -> path.getFileName().toString())
                    .filter(name -> name.toLowerCase(java.util.Locale.ROOT).endsWith(".png"))
                    .filter(name -> !names.contains(name))
                    .forEach(names::add);
        } catch (IOException e) {
            LOG.warn("Could not list skins", e);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Drop cached textures so edited PNGs reload. */
    public static void reload() {
        // Textures are released before the maps are cleared, while their locations are still
        // known. LOADING is cleared too, so a fetch still running can write into the emptied maps
        // when it completes.
        Minecraft minecraft = Minecraft.getInstance();
        for (ResourceLocation dynamic : DYNAMIC) {
            minecraft.getTextureManager().release(dynamic);
        }
        DYNAMIC.clear();
        LOADING.clear();
        CACHE.clear();
        EXTRA.clear();
        CAPES.clear();
        ICONS.clear();
        TINT.clear();
    }

    /** Resolve a skin spec ("", "steve", "alex", "file:x.png", "player:Nick") to a texture. */
    public static ResourceLocation texture(String spec, boolean slim) {
        // Null or blank picks the default from the slim flag and is not cached, so a later slim
        // change takes effect at once.
        if (spec == null || spec.isBlank()) return slim ? ALEX : STEVE;
        // The lookup uses the spec exactly as given, before trimming.
        ResourceLocation cached = CACHE.get(spec);
        if (cached != null) return cached;

        String trimmed = spec.trim();
        ResourceLocation location;
        // Keywords match case-insensitively ("STEVE", "Steve"), while prefixes such as "file:"
        // must be lowercase.
        if (trimmed.equalsIgnoreCase("steve")) {
            location = STEVE;
        } else if (trimmed.equalsIgnoreCase("alex")) {
            location = ALEX;
        } else if (trimmed.startsWith("file:")) {
            // Whatever loadFile returns is cached, STEVE on failure included, so a broken file is
            // not re-read until reload().
            location = loadFile(trimmed.substring(5));
        } else if (trimmed.startsWith("player:")) {
            // The trimmed spec is the LOADING key. loadPlayer always returns null, so this branch
            // always returns the default; the fetched texture shows up in CACHE later.
            location = loadPlayer(trimmed, trimmed.substring(7));
            if (location == null) return slim ? ALEX : STEVE; // still fetching
        } else if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("url:")) {
            // A direct link to a skin PNG - no account needed.
            loadUrl(trimmed, trimmed.startsWith("url:") ? trimmed.substring(4) : trimmed);
            // Nothing is cached here. The default is returned until loadUrl's callback puts the
            // texture into CACHE under the full spec; "url:" is stripped only for the request
            // itself.
            return slim ? ALEX : STEVE; // still downloading
        } else {
            // Anything else is a resource location, e.g. "knight" becomes
            // forbiddennpc:textures/npc/knight.png.
            location = resource(trimmed);
        }
        CACHE.put(spec, location);
        return location;
    }

    /**
     * A spec containing ':' or '/' is used as a full path; a bare name goes under
     * forbiddennpc:textures/npc/. ".png" is appended when missing, and an unparsable result, e.g.
     * one with uppercase letters, falls back to STEVE.
     */
    private static ResourceLocation resource(final String spec) {
        String path = spec.contains(":") || spec.contains("/")
                ? spec : "forbiddennpc:textures/npc/" + spec;
        if (!path.endsWith(".png")) path += ".png";
        ResourceLocation parsed = ResourceLocation.tryParse(path);
        return parsed != null ? parsed : STEVE;
    }

    private static ResourceLocation loadFile(String fileName) {
        // The extension check ignores case, so "Bob.PNG" does not become "Bob.PNG.png".
        if (!fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) fileName += ".png";
        // FileSyncClient.file chooses the path from the "skins" category and the local folder;
        // null or a non-regular file gives STEVE.
        Path file = FileSyncClient.file("skins", folder(), fileName);
        if (file == null || !Files.isRegularFile(file)) return STEVE;
        try (InputStream stream = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(stream);
            // Only 64x64 and legacy 64x32 pass; any other size, 128x128 included, is rejected and
            // its image closed.
            if (image.getWidth() != 64 || (image.getHeight() != 64 && image.getHeight() != 32)) {
                LOG.warn("Skin {} must be 64x64, got {}x{}", fileName,
                        image.getWidth(), image.getHeight());
                image.close();
                return STEVE;
            }
            if (image.getHeight() == 32) {
                // Legacy 64x32 skin: copy it into a square image.
                NativeImage converted = new NativeImage(64, 64, true);
                converted.copyFrom(image);
                image.close();
                image = converted;
            }
            // The path is the lowercased name with every character outside [a-z0-9_.-] turned into
            // '_', plus the hex hashCode of the original name. "My Skin.png" and "my_skin.png"
            // both sanitise to "my_skin.png", and only the hash suffix keeps them apart.
            ResourceLocation location =
                    ResourceLocation.fromNamespaceAndPath("forbiddennpc",
                            "skins/" + fileName.toLowerCase(java.util.Locale.ROOT)
                                    .replaceAll("[^a-z0-9_.-]", "_") + "_" + Integer.toHexString(fileName.hashCode()));
            // The image is handed to the DynamicTexture and not closed here.
            Minecraft.getInstance().getTextureManager()
                    .register(location, new DynamicTexture(image));
            DYNAMIC.add(location);
            return location;
        } catch (Exception e) {
            LOG.warn("Could not load skin {}", fileName, e);
            return STEVE;
        }
    }

    /**
     * Starts a profile lookup and skin download and returns null. The callbacks run off the client
     * thread, so the CACHE write and the LOADING removal are posted with minecraft.execute. If no
     * profile is found nothing is posted, and the key stays in LOADING until reload().
     */
    private static ResourceLocation loadPlayer(final String key, final String nick) {
        // Repeat calls while the lookup runs return at once, so per-frame calls do not start
        // duplicate requests.
        if (LOADING.contains(key)) return null;
        LOADING.add(key);
        Minecraft minecraft = Minecraft.getInstance();
        try {
            SkullBlockEntity.fetchGameProfile(nick).thenAccept(optional ->
                    optional.ifPresent(profile ->
                            minecraft.getSkinManager().getOrLoad(profile).thenAccept(skin ->
                                    minecraft.execute(() -> {
                                        CACHE.put(key, skin.texture());
                                        LOADING.remove(key);
                                    }))));
        } catch (Exception e) {
            LOG.warn("Could not fetch skin for {}", nick, e);
        }
        return null;
    }

    /** Downloads a skin PNG from any URL (async), then caches the texture. */
    private static void loadUrl(final String key, final String url) {
        // Ignores repeat calls while a download for this key is pending.
        if (LOADING.contains(key)) return;
        LOADING.add(key);
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // Each call builds its own HttpClient with an 8 s connect timeout and a 10
                        // s request timeout, and follows normal redirects.
                        HttpResponse<byte[]> response = HttpClient.newBuilder()
                                .connectTimeout(Duration.ofSeconds(8))
                                .followRedirects(HttpClient.Redirect.NORMAL)
                                .build()
                                .send(HttpRequest.newBuilder(URI.create(url))
                                        .timeout(Duration.ofSeconds(10)).build(),
                                        HttpResponse.BodyHandlers.ofByteArray());
                        // Only status 200 counts; any other status or any exception becomes null,
                        // which the client-thread step logs.
                        return response.statusCode() == 200 ? response.body() : null;
                    } catch (Exception e) {
                        return null;
                    }
                })
                .thenAccept(bytes -> Minecraft.getInstance().execute(() -> {
                    // Runs on the client thread, where texture registration happens. On failure
                    // nothing is cached and the key stays in LOADING, so texture() keeps returning
                    // the default without retrying until reload().
                    if (bytes == null) {
                        LOG.warn("Could not download skin {}", url);
                        return;
                    }
                    try {
                        NativeImage image = NativeImage.read(bytes);
                        // Any 2:1 image, e.g. 64x32 or 128x64, is padded to a square of its own
                        // width. Other sizes register as they are, unlike loadFile, which demands
                        // a width of 64.
                        if (image.getHeight() * 2 == image.getWidth()) {
                            // Legacy 64x32 skin: copy it into a square image.
                            NativeImage converted = new NativeImage(image.getWidth(), image.getWidth(), true);
                            converted.copyFrom(image);
                            image.close();
                            image = converted;
                        }
                        // The location comes from the hex hashCode of the bare URL.
                        var location = ResourceLocation.fromNamespaceAndPath("forbiddennpc",
                                "skins/url_" + Integer.toHexString(url.hashCode()));
                        Minecraft.getInstance().getTextureManager()
                                .register(location, new DynamicTexture(image));
                        DYNAMIC.add(location);
                        CACHE.put(key, location);
                    } catch (Exception e) {
                        LOG.warn("Bad skin image {}", url, e);
                    }
                }));
    }

    /**
     * Key "base|hue|saturation%|brightness%" to tinted location. When tinting fails, base itself
     * is stored, so the failing texture is not reprocessed every frame.
     */
    private static final java.util.Map<String, ResourceLocation> TINT
            = new java.util.HashMap<>();

    /**
     * The skin an NPC renders with: its plain skin, optionally hue/saturation/brightness
     * tinted. The tinted copy is a cached dynamic texture.
     */
    public static ResourceLocation skinFor(com.veltalio.forbiddennpc.entity.NpcEntity npc) {
        // The CineCam stand wears the local player's own skin.
        if (npc == CineCam.stand() && Minecraft.getInstance().player != null) {
            return Minecraft.getInstance().player.getSkin().texture();
        }
        // The base comes from texture(), so while a remote skin loads, the default is tinted. The
        // real skin later gets its own TINT entry because the key includes the base location.
        ResourceLocation base = texture(npc.getSkin(), npc.isSlim());
        com.veltalio.forbiddennpc.entity.NpcLook look = npc.getLook();
        // NPCs without a tint share the plain base texture.
        if (!look.tinted()) return base;
        return tinted(base, look.hue, look.saturation, look.brightness);
    }

    public static ResourceLocation tinted(ResourceLocation base, int hue,
                                          float saturation, float brightness) {
        // Saturation and brightness are rounded to hundredths for the key, e.g. 1.234 becomes 123,
        // so near-equal values share one texture.
        String key = base + "|" + hue + "|" + Math.round(saturation * 100)
                + "|" + Math.round(brightness * 100);
        ResourceLocation hit = TINT.get(key);
        if (hit != null) return hit;
        // GL texture extraction below must run on the render thread, so off-thread
        // callers get the base back without caching anything.
        if (!com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) return base;

        try {
            TextureManager textures = Minecraft.getInstance().getTextureManager();
            AbstractTexture texture = textures.getTexture(base);
            // A missing texture is not put into TINT, so the tint is tried again on a later frame.
            if (texture == MissingTextureAtlasSprite.getTexture()) return base; // not loaded yet - retry later

            // owned marks an image allocated here that must be closed after use; pixels borrowed
            // from a DynamicTexture stay with it.
            boolean owned = false;
            NativeImage source;
            // A DynamicTexture keeps its pixels in memory, so they are read directly with no GL
            // readback.
            if (texture instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
                source = dynamic.getPixels();
            } else {
                // Any other texture is read back from GL: bind it, query the level-0 size, then
                // download it into a new image.
                GlStateManager._bindTexture(texture.getId());
                int width = GlStateManager._getTexLevelParameter(
                        GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                int height = GlStateManager._getTexLevelParameter(
                        GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
                // Sizes outside 1..2048 on either side skip tinting without caching, which bounds
                // the allocation.
                if (width <= 0 || height <= 0 || width > 2048 || height > 2048) return base;
                source = new NativeImage(width, height, false);
                source.downloadTexture(0, false);
                owned = true;
            }

            // Pixels with zero alpha are skipped and stay as the new image starts them.
            NativeImage target = new NativeImage(source.getWidth(), source.getHeight(), true);
            float[] hsv = new float[3];
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    int argb = source.getPixelRGBA(x, y); // ABGR memory layout
                    int alpha = argb >>> 24;
                    if (alpha == 0) continue;
                    // In this layout the low byte is red, so red, green and blue come from bits
                    // 0-7, 8-15 and 16-23.
                    rgbToHsv(argb & 0xFF, (argb >> 8) & 0xFF, (argb >> 16) & 0xFF, hsv);
                    // The hue shift is in degrees and wraps: hue 0.9 plus 72° (0.2) gives 1.1 % 1
                    // = 0.1.
                    hsv[0] = (hsv[0] + hue / 360f) % 1f;
                    // Saturation and brightness scale by multiplication and clamp at 1, e.g. 0.6 ×
                    // 2 gives 1.
                    hsv[1] = Math.min(1f, hsv[1] * saturation);
                    hsv[2] = Math.min(1f, hsv[2] * brightness);
                    int rgb = Mth.hsvToRgb(hsv[0], hsv[1], hsv[2]);
                    // hsvToRgb is ARGB; NativeImage pixels read raw memory (ABGR)
                    target.setPixelRGBA(x, y, alpha << 24 | (rgb & 0xFF) << 16
                            | ((rgb >> 8) & 0xFF) << 8 | ((rgb >> 16) & 0xFF));
                }
            }
            // Only a GL readback copy is closed; a DynamicTexture's own pixels must stay alive.
            if (owned) source.close();

            // The location comes from the hex hashCode of the whole tint key.
            ResourceLocation tinted = ResourceLocation.fromNamespaceAndPath("forbiddennpc",
                    "tint/" + Integer.toHexString(key.hashCode()));
            textures.register(tinted, new DynamicTexture(target));
            DYNAMIC.add(tinted);
            TINT.put(key, tinted);
            return tinted;
        } catch (Exception e) {
            // Storing base makes the failure log once and stops retries until reload().
            LOG.warn("Could not color skin {}", base, e);
            TINT.put(key, base);
            return base;
        }
    }

    /**
     * RGB to HSV with all three outputs in 0..1; hue is a fraction of a full turn. Pure red
     * (255,0,0) gives max 1, delta 1, hue 0, saturation 1 and value 1; pure green gives (2 + 0) /
     * 6 ≈ 0.333.
     */
    private static void rgbToHsv(int r, int g, int b, float[] out) {
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float delta = max - min;
        float hue;
        if (delta == 0) hue = 0;
        else if (max == rf) hue = ((gf - bf) / delta) / 6f;
        else if (max == gf) hue = (2f + (bf - rf) / delta) / 6f;
        else hue = (4f + (rf - gf) / delta) / 6f;
        // The red branch goes negative when blue exceeds green: (255,0,128) gives (0 − 0.502) / 1
        // / 6 ≈ −0.084, which becomes 0.916.
        if (hue < 0) hue += 1f;
        out[0] = hue;
        // Black (max 0) gets saturation 0 instead of a division by zero.
        out[1] = max == 0 ? 0 : delta / max;
        out[2] = max;
    }

    /*
     * Outfit layers (64x64 skin layout) and capes (Minecraft 64x32 cape layout).
     */

    private static final java.util.Map<String, ResourceLocation> EXTRA
            = new java.util.HashMap<>();
    /**
     * Cape spec to location. A null value records a finished lookup that found nothing or failed,
     * which capeState reports as 2.
     */
    private static final java.util.Map<String, ResourceLocation> CAPES
            = new java.util.HashMap<>();

    public static java.nio.file.Path outfitFolder() {
        return com.veltalio.forbiddennpc.ModFolders.get("outfits");
    }

    public static java.nio.file.Path capeFolder() {
        return com.veltalio.forbiddennpc.ModFolders.get("capes");
    }

    /**
     * Outfit spec: "file:name.png" (64x64 skin layout), "player:Nick" (that player's
     * skin used as the outfit), a plain resource location, or blank = none.
     */
    public static @Nullable ResourceLocation outfit(String spec) {
        if (spec == null || spec.isBlank()) return null;
        String key = spec.trim();
        // containsKey is used instead of get, so a cached null from a failed file is returned
        // without loading again.
        if (EXTRA.containsKey(key)) return EXTRA.get(key);
        ResourceLocation location;
        if (key.startsWith("file:")) {
            // loadFrom with 64x64 accepts only square images whose side is a multiple of 64.
            location = loadFrom(outfitFolder(), key.substring(5), "outfits/", 64, 64);
        } else if (key.startsWith("player:")) {
            // Reuse the skin machinery: the fetched skin texture, used as an outfit layer.
            ResourceLocation fetched = texture(key, false);
            // Player outfits are not stored in EXTRA; texture() caches them. While that fetch is
            // pending texture() returns a default skin, which is turned into null here.
            return fetched == STEVE || fetched == ALEX ? null : fetched;
        } else {
            // Other specs go through resource(), so a bare name resolves under
            // forbiddennpc:textures/npc/, and an unparsable one yields STEVE.
            location = resource(key);
        }
        EXTRA.put(key, location);
        return location;
    }

    /**
     * Cape spec: blank = none, "file:name.png" (Minecraft 64x32 layout), "player:Nick"
     * (copies their own cape, if they own one), or a direct texture URL. Returns null
     * while a remote cape is still downloading.
     */
    public static @Nullable ResourceLocation cape(String spec) {
        if (spec == null || spec.isBlank()) return null;
        String key = spec.trim();
        // containsKey is used, so a stored null (no cape, or a failed load) counts as a finished
        // answer.
        if (CAPES.containsKey(key)) return CAPES.get(key);
        ResourceLocation location = null;
        // Alias forms are rewritten and resolved recursively, so the aliases are never keys in
        // CAPES: a 64-character hex hash, "mojang:name", a bare http(s) link, and a bare name such
        // as "Steve", which becomes "player:Steve".
        if (key.matches("[0-9a-f]{64}")) {
            // A raw Minecraft texture hash.
            return cape("url:http://textures.minecraft.net/texture/" + key);
        } else if (key.startsWith("mojang:")) {
            // An unknown name after "mojang:" returns null and caches nothing.
            String hash = MOJANG_CAPES.get(key.substring(7));
            return hash == null ? null
                    : cape("url:http://textures.minecraft.net/texture/" + hash);
        } else if (key.startsWith("http://") || key.startsWith("https://")) {
            return cape("url:" + key);
        } else if (!key.contains(":") && !key.contains("/") && !key.endsWith(".png")) {
            // A bare name is a player to copy the cape from.
            return cape("player:" + key);
        } else if (key.startsWith("file:")) {
            // A missing or unreadable file stores null, which capeState reports as failed.
            location = loadCape(key.substring(5));
        } else if (key.startsWith("player:")) {
            // The "cape:" prefix keeps this entry apart from a skin fetch for the same player
            // spec.
            if (LOADING.contains("cape:" + key)) return null;
            LOADING.add("cape:" + key);
            Minecraft minecraft = Minecraft.getInstance();
            try {
                // Both outcomes post a CAPES entry and clear LOADING. A profile without a cape
                // stores capeTexture()'s null, and a missing profile stores null explicitly, so
                // capeState moves from fetching to failed.
                SkullBlockEntity.fetchGameProfile(key.substring(7)).thenAccept(optional ->
                        optional.ifPresentOrElse(profile ->
                                minecraft.getSkinManager().getOrLoad(profile).thenAccept(skin ->
                                        minecraft.execute(() -> {
                                            CAPES.put(key, skin.capeTexture());
                                            LOADING.remove("cape:" + key);
                                        })), () -> minecraft.execute(() -> {
                                            CAPES.put(key, null);
                                            LOADING.remove("cape:" + key);
                                        })));
            } catch (Exception e) {
                LOG.warn("Could not fetch cape for {}", key, e);
                CAPES.put(key, null);
                LOADING.remove("cape:" + key);
            }
            return null; // still fetching
        } else if (key.startsWith("url:")) {
            if (LOADING.contains("cape:" + key)) return null;
            LOADING.add("cape:" + key);
            // Same download pattern as loadUrl, except that success and failure both end with a
            // CAPES entry and LOADING cleared, so capeState can report the outcome.
            String url = key.substring(4);
            CompletableFuture.supplyAsync(() -> {
                try {
                    HttpResponse<byte[]> response = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(8))
                            .followRedirects(HttpClient.Redirect.NORMAL).build()
                            .send(HttpRequest.newBuilder(URI.create(url))
                                            .timeout(Duration.ofSeconds(10)).build(),
                                    HttpResponse.BodyHandlers.ofByteArray());
                    return response.statusCode() == 200 ? response.body() : null;
                } catch (Exception e) {
                    return null;
                }
            }).thenAccept(bytes -> Minecraft.getInstance().execute(() -> {
                ResourceLocation cape = null;
                if (bytes != null) {
                    try {
                        // Registered under "url_" plus the URL's hex hashCode; a decode failure
                        // leaves cape null.
                        cape = registerCape(NativeImage.read(bytes),
                                "url_" + Integer.toHexString(url.hashCode()));
                    } catch (Exception e) {
                        LOG.warn("Bad cape image {}", url, e);
                    }
                }
                CAPES.put(key, cape);
                LOADING.remove("cape:" + key);
            }));
            return null;
        } else {
            // Reached for specs containing ':' or '/' or ending in ".png". "red.png" becomes
            // forbiddennpc:textures/cape/red.png, and a result tryParse rejects is stored as null.
            String path = key.contains(":") || key.contains("/")
                    ? key : "forbiddennpc:textures/cape/" + key;
            if (!path.endsWith(".png")) path += ".png";
            location = ResourceLocation.tryParse(path);
        }
        CAPES.put(key, location);
        return location;
    }

    /** Load state of a cape spec: 1 = fetching, 2 = failed, 0 = ready or none. */
    public static int capeState(String spec) {
        if (spec == null || spec.isBlank()) return 0;
        String key = spec.trim();
        if (key.matches("[0-9a-f]{64}")) {
            key = "url:http://textures.minecraft.net/texture/" + key;
        } else if (key.startsWith("mojang:") && MOJANG_CAPES.containsKey(key.substring(7))) {
            key = "url:http://textures.minecraft.net/texture/"
                    + MOJANG_CAPES.get(key.substring(7));
        } else if (key.startsWith("http://") || key.startsWith("https://")) {
            key = "url:" + key;
        } else if (!key.contains(":") && !key.contains("/") && !key.endsWith(".png")) {
            key = "player:" + key;
        }
        // The in-flight check comes first; after that, a stored null means the load failed.
        if (LOADING.contains("cape:" + key)) return 1;
        if (CAPES.containsKey(key)) return CAPES.get(key) == null ? 2 : 0;
        // A spec that has never gone through cape() also reports 1.
        return 1; // not fetched yet
    }

    /** Minecraft official cape texture hashes, fetched by raw texture URL. */
    public static final java.util.LinkedHashMap<String, String> MOJANG_CAPES
            = new java.util.LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so iterating the names follows the order of
        // these puts.
        MOJANG_CAPES.put("pan", "28de4a81688ad18b49e735a273e086c18f1e3966956123ccb574034c06f5d336");
        MOJANG_CAPES.put("migrator", "2340c0e03dd24a11b15a8b33c2a7e9e32abb2051b2481d0ba7defd635ca7a933");
        MOJANG_CAPES.put("vanilla", "f9a76537647989f9a0b6d001e320dac591c359e9e61a31f4ce11c88f207f0ad4");
        MOJANG_CAPES.put("common", "5ec930cdd2629c8771655c60eebeb867b4b6559b0e6d3bc71c40c96347fa03f0");
        MOJANG_CAPES.put("cherry", "afd553b39358a24edfe3b8a9a939fa5fa4faa4d9a9c3d6af8eafb377fa05c2bb");
        MOJANG_CAPES.put("anniversary", "cd9d82ab17fd92022dbd4a86cde4c382a7540e117fae7b9a2853658505a80625");
        MOJANG_CAPES.put("purple_heart", "cb40a92e32b57fd732a00fc325e7afb00a7ca74936ad50d8e860152e482cfbde");
        MOJANG_CAPES.put("followers", "569b7f2a1d00d26f30efe3f9ab9ac817b1e6d35f4f3cfb0324ef2d328223d350");
        MOJANG_CAPES.put("mcc", "56c35628fe1c4d59dd52561a3d03bfa4e1a76d397c8b9c476c2f77cb6aebb1df");
        MOJANG_CAPES.put("office", "5c29410057e32abec02d870ecb52ec25fb45ea81e785a7854ae8429d7236ca26");
        MOJANG_CAPES.put("home", "1de21419009db483900da6298a1e6cbf9f1bc1523a0dcdc16263fab150693edd");
        MOJANG_CAPES.put("menace", "dbc21e222528e30dc88445314f7be6ff12d3aeebc3c192054fba7e3b3f8c77b1");
        MOJANG_CAPES.put("yearn", "308b32a9e303155a0b4262f9e5483ad4a22e3412e84fe8385a0bdd73dc41fa89");
        MOJANG_CAPES.put("copper", "5e6f3193e74cd16cdd6637d9bae5484e3a37ff2a14c2d157c659a07810b1bdca");
        MOJANG_CAPES.put("zombie_horse", "a3f6e4f14801f3ea55e3d95b9b4ef3b5e8802d947f669de93d6ec4b9354a436b");
        MOJANG_CAPES.put("experience", "7658c5025c77cfac7574aab3af94a46a8886e3b7722a895255fbf22ab8652434");
        MOJANG_CAPES.put("founders", "99aba02ef05ec6aa4d42db8ee43796d6cd50e4b2954ab29f0caeb85f96bf52a1");
        MOJANG_CAPES.put("mojang", "5786fe99be377dfb6858859f926c4dbc995751e91cee373468c5fbf4865e7151");
        MOJANG_CAPES.put("mojang_classic", "8f120319222a9f4a104e2f5cb97b2cda93199a2ee9e1585cb8d09d6f687cb761");
        MOJANG_CAPES.put("mojang_studios", "9e507afc56359978a3eb3e32367042b853cddd0995d17d0da995662913fb00f7");
        MOJANG_CAPES.put("minecon2011", "95323398ff217b3871d2a1059dc494e35a5c512f1405e2d6b37eb5265e9bfbad");
        MOJANG_CAPES.put("minecon2012", "a2e53f321de8a317109b9540a64c7149df6f7906f49ac9b690cbe77f43a5ce93");
        MOJANG_CAPES.put("minecon2013", "15327a2bf963647128f1b23de36f188614f1f938e1e2a64e8da0a6fe106cac63");
        MOJANG_CAPES.put("minecon2015", "b0c4b7f153e71ce443e119d0b8d0a3e0f2e5f74d846527b080ad1e8925743511");
        MOJANG_CAPES.put("minecon2016", "e7d8619995d4a8e1fbc4762199648ba8d03f194b7ca99a7dceeaa88a77077253");
        MOJANG_CAPES.put("millionth", "70efffaf86fe5bc089608d3cb297d3e276b9eb7a8f9f2fe6659c23a2d8b18edf");
        MOJANG_CAPES.put("birthday", "2056f2eebd759cce93460907186ef44e9192954ae12b227d817eb4b55627a7fc");
        MOJANG_CAPES.put("valentine", "e578ef995fabcf0a94768f9651ac3aaba30c59ef85d2438e9b3e0cc1d810652b");
        MOJANG_CAPES.put("prismarine", "d8f8d13a1adf9636a16c31d47f3ecc9bb8d8533108aa5ad2a01b13b1a0c55eac");
        MOJANG_CAPES.put("turtle", "5048ea61566353397247d2b7d946034de926b997d5e66c86483dfb1e031aee95");
        MOJANG_CAPES.put("translator", "1bf91499701404e21bd46b0191d63239a4ef76ebde88d27e4d430ac211df681e");
        MOJANG_CAPES.put("translator_chinese", "2262fb1d24912209490586ecae98aca8500df3eff91f2a07da37ee524e7e3cb6");
        MOJANG_CAPES.put("cheapsh0t", "ca29f5dd9e94fb1748203b92e36b66fda80750c87ebc18d6eafdb0e28cc1d05f");
        MOJANG_CAPES.put("moderator", "ae677f7d98ac70a533713518416df4452fe5700365c09cf45d0d156ea9396551");
        MOJANG_CAPES.put("mapmaker", "17912790ff164b93196f08ba71d0e62129304776d0f347334f8a6eae509f8a56");
        MOJANG_CAPES.put("scrolls", "3efadf6510961830f9fcc077f19b4daf286d502b5f5aafbd807c7bbffcaca245");
        MOJANG_CAPES.put("oxeye", "7706b5f5fc90329691e59277dcc66ba20572219fa8e5da472afd5235fad12cc8");
        MOJANG_CAPES.put("db", "bcfbe84c6542a4a5c213c1cacf8979b5e913dcb4ad783a8b80e3c4a7d5c8bdac");
        MOJANG_CAPES.put("spade", "2e002d5e1758e79ba51d08d92a0f3a95119f2f435ae7704916507b6c565a7da8");
        MOJANG_CAPES.put("snowman", "23ec737f18bfe4b547c95935fc297dd767bb84ee55bfd855144d279ac9bfd9fe");
        MOJANG_CAPES.put("bacon", "fd14214cd8073059e93d9c626260f5df85e5a959181537119df56cadaf5002cc");
        MOJANG_CAPES.put("blueprint", "fdcf48f01ec480d1d7cbec27f7ddce48c9da2be6724641109444dae58d4cd013");
    }

    /**
     * A 2:1 image is registered as it is. Any other image is copied onto a canvas of 64·f × 32·f,
     * anything beyond the canvas is cropped, and the rest of the canvas is left as allocated.
     */
    private static ResourceLocation registerCape(NativeImage image, String name) {
        // Images that are not 2:1 are copied onto a 64x32-based canvas.
        int width = image.getWidth();
        int height = image.getHeight();
        NativeImage fixed = image;
        if (width != height * 2) {
            // A 46:22 image uses width / 46 as its scale.
            int factor = Math.max(1, width * 22 == height * 46 ? width / 46
                    : (int) Math.ceil(Math.max(width, height * 2) / 64.0));
            fixed = new NativeImage(64 * factor, 32 * factor, true);
            for (int y = 0; y < Math.min(height, 32 * factor); y++)
                for (int x = 0; x < Math.min(width, 64 * factor); x++)
                    fixed.setPixelRGBA(x, y, image.getPixelRGBA(x, y));
            // The source is closed only when it was copied; otherwise it becomes the texture's own
            // pixels.
            image.close();
        }
        var location = ResourceLocation.fromNamespaceAndPath("forbiddennpc", "capes/" + name);
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(fixed));
        DYNAMIC.add(location);
        return location;
    }

    /**
     * Any image size is accepted here, since registerCape fixes the shape. Missing files and read
     * failures give null.
     */
    private static @Nullable ResourceLocation loadCape(String fileName) {
        if (!fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) fileName += ".png";
        Path file = FileSyncClient.file("capes", capeFolder(), fileName);
        if (file == null || !Files.isRegularFile(file)) return null;
        try (InputStream stream = Files.newInputStream(file)) {
            // Names are sanitised and hash-suffixed the same way as in loadFile.
            return registerCape(NativeImage.read(stream), fileName.toLowerCase(java.util.Locale.ROOT)
                    .replaceAll("[^a-z0-9_.-]", "_") + "_" + Integer.toHexString(fileName.hashCode()));
        } catch (Exception e) {
            LOG.warn("Could not load cape {}", fileName, e);
            return null;
        }
    }

    /*
     * Icons: a namespaced location is used directly; anything else is a PNG
     * from the icons folder (any size).
     */
    public static java.nio.file.Path iconFolder() {
        return com.veltalio.forbiddennpc.ModFolders.get("icons");
    }

    /**
     * Raw name to location. A null value records that no icon could be loaded, so the file is not
     * read again until reload().
     */
    private static final java.util.Map<String, ResourceLocation> ICONS
            = new java.util.HashMap<>();

    /** Icon name -> texture from a namespaced location or the icons folder; null if none. */
    public static @Nullable ResourceLocation icon(String rawName) {
        if (ICONS.containsKey(rawName)) return ICONS.get(rawName);
        ResourceLocation location = null;
        // Explicit namespaced location -> use it directly.
        if (rawName.contains(":") && !rawName.startsWith("file:")) {
            // A name with ':' that does not start with "file:" is a resource location, e.g.
            // "mymod:icons/star" becomes mymod:icons/star.png. An unparsable name gives null.
            location = ResourceLocation.tryParse(rawName.endsWith(".png") ? rawName : rawName + ".png");
        } else {
            // Otherwise it names a file in the icons folder, with or without "file:". No size
            // check is applied.
            String name = rawName.startsWith("file:") ? rawName.substring(5) : rawName;
            if (!name.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) name += ".png";
            Path file = FileSyncClient.file("icons", iconFolder(), name);
            if (file != null && Files.isRegularFile(file)) {
                try (InputStream stream = Files.newInputStream(file)) {
                    NativeImage image = NativeImage.read(stream);
                    location = ResourceLocation.fromNamespaceAndPath("forbiddennpc",
                            "icons/" + name.toLowerCase(java.util.Locale.ROOT)
                                    .replaceAll("[^a-z0-9_.-]", "_") + "_" + Integer.toHexString(name.hashCode()));
                    Minecraft.getInstance().getTextureManager()
                            .register(location, new DynamicTexture(image));
                    DYNAMIC.add(location);
                } catch (Exception e) {
                    LOG.warn("Could not load icon {}", name, e);
                }
            }
        }
        // The result, null included, is cached under the raw, untrimmed name.
        ICONS.put(rawName, location);
        return location; // null = no icon
    }

    /**
     * Shared loader for folder-based layers. The FileSyncClient category is the folder's own name,
     * and the image must be a whole multiple of w wide with the w:h ratio.
     */
    private static @Nullable ResourceLocation loadFrom(Path folder, String fileName,
            String prefix, int w, int h) {
        if (!fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) fileName += ".png";
        Path file = FileSyncClient.file(folder.getFileName().toString(), folder, fileName);
        if (file == null || !Files.isRegularFile(file)) return null;
        try (InputStream stream = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(stream);
            // With 64x64, a 128x128 image passes. A 128x64 image fails because 64·64 = 4096
            // differs from 64·128 = 8192.
            if (image.getWidth() % w != 0 || image.getHeight() * w != h * image.getWidth()) {
                LOG.warn("{} must be {}x{}, got {}x{}", fileName, w, h,
                        image.getWidth(), image.getHeight());
                image.close();
                return null;
            }
            // The location is the prefix plus the sanitised, hash-suffixed file name, as in
            // loadFile.
            var location = ResourceLocation.fromNamespaceAndPath("forbiddennpc",
                    prefix + fileName.toLowerCase(java.util.Locale.ROOT)
                            .replaceAll("[^a-z0-9_.-]", "_") + "_" + Integer.toHexString(fileName.hashCode()));
            Minecraft.getInstance().getTextureManager()
                    .register(location, new DynamicTexture(image));
            DYNAMIC.add(location);
            return location;
        } catch (Exception e) {
            LOG.warn("Could not load {}", fileName, e);
            return null;
        }
    }

    /** Every .png in a folder plus the synced names, sorted. */
    public static java.util.List<String> listIn(java.nio.file.Path folder) {
        // Like list(), but the FileSyncClient category is taken from the folder name, and
        // duplicate synced names are dropped as well.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String synced : FileSyncClient.names(folder.getFileName().toString())) {
            if (!names.contains(synced)) names.add(synced);
        }
        // With no folder, only the synced names return, unsorted.
        if (!Files.isDirectory(folder)) return names;
        try (var stream = Files.list(folder)) {
            stream.map(path -> path.getFileName().toString())
                    .filter(name -> name.toLowerCase(java.util.Locale.ROOT).endsWith(".png"))
                    .filter(name -> !names.contains(name))
                    .sorted(String.CASE_INSENSITIVE_ORDER).forEach(names::add);
        } catch (IOException e) {
            LOG.warn("Could not list {}", folder, e);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Creates the outfit + cape folders with README notes for modpack makers. */
    public static void ensureExtraFolders() {
        // Each README is written only when absent. One IOException ends the whole method, so a
        // failure on the outfit README skips the cape README.
        try {
            Files.createDirectories(outfitFolder());
            Files.createDirectories(capeFolder());
            Path readme = outfitFolder().resolve("README.txt");
            if (!Files.exists(readme)) {
                Files.writeString(readme, """
                        NPC Studios - outfits
                        PNG 64x64 in the skin layout, drawn over the NPC skin (hats, coats, armor looks).
                        Transparent pixels stay see-through. Pick it in the NPC panel, Look tab, Outfit.

                        PNG 64x64 w ukladzie skina, rysowany na skinie NPC (czapki, plaszcze, zbroje).
                        Przezroczyste piksele zostaja przezroczyste. Wybierz w panelu NPC, Wyglad, Stroj.
                        """);
            }
            Path capeReadme = capeFolder().resolve("README.txt");
            if (!Files.exists(capeReadme)) {
                Files.writeString(capeReadme, """
                        NPC Studios - capes
                        PNG 64x32 (or 128x64...) in the cape layout, like a Minecraft cape.
                        PNG 64x32 (albo 128x64...) w ukladzie peleryny z Minecrafta.
                        """);
            }
        } catch (IOException e) {
            LOG.warn("Could not create folders", e);
        }
    }

    /** Human label for a spec: "player:Nick" -> "@Nick", "file:x.png" -> "x.png", links -> "link: name", else raw. */
    public static String label(String spec) {
        // Blank shows "Steve" whatever the NPC's slim flag is; the prefix checks below run on the
        // untrimmed spec.
        if (spec == null || spec.isBlank()) return "Steve";
        if (spec.startsWith("file:")) return spec.substring(5);
        if (spec.startsWith("player:")) return "@" + spec.substring(7);
        if (spec.startsWith("http://") || spec.startsWith("https://") || spec.startsWith("url:")) {
            // A link shows its last path segment without the query: a spec ending in
            // "/knight.png?v=2" gives "link: knight.png". A "url:" spec with no '/' is shown
            // whole.
            String url = spec.substring(spec.lastIndexOf('/') + 1);
            int query = url.indexOf('?');
            return "link: " + (query >= 0 ? url.substring(0, query) : url);
        }
        return spec;
    }
}
