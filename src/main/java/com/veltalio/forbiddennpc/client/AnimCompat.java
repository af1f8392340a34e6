/*
 * Detects animation-related mods and resource packs and holds the player's auto-animation
 * preferences. entries builds one status list and caches it until refresh. Pack rows come from
 * .jem models and pack names, and mod rows from ModList lookups by id and then by name fragment.
 * auto and nowFor decide for each NPC whether pack animations apply, while tick turns first-person
 * hand rendering off during scenes. Preferences load lazily from UiPrefs and are written back on
 * every set.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.SceneScreen;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcLook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Проверка модов и ресурс-паков анимаций, настройки авто-анимации NPC.
 */
public final class AnimCompat {

    private AnimCompat() {}

    /**
     * ON means present and usable, MISSING means absent, NEEDS means a pack is selected but EMF or
     * ETF is missing, and PACK_OFF means a pack is available but not selected.
     */
    public enum State { ON, MISSING, NEEDS, PACK_OFF }

    /**
     * detail holds the pack title, the names of missing mods, or the mod name with its version.
     */
    public record Entry(String key, State state, String detail) {}

    /**
     * Name fragments are lowercase because they are matched against lowercased text.
     */
    private static final String[][] MODS = {
        // key, id модов (через запятую — любой подходящий), фрагменты имени для поиска
        {"emf", "entity_model_features", "entity model features"},
        {"etf", "entity_texture_features", "entity texture features"},
        {"skinlayers", "skinlayers3d", "3d skin layers"},
        {"nea", "notenoughanimations", "not enough animations"},
        {"playeranim", "playeranimator,player_animation_lib,playeranimatorlib", "playeranimator,player animator"},
        {"bettercombat", "bettercombat", "better combat"},
        {"emotecraft", "emotecraft,emotes", "emotecraft"},
        {"punchy", "punchy,punchyfpa", "punchy"},
        {"fpm", "firstperson,firstpersonmod", "first-person model,first person model"},
        {"geckolib", "geckolib", "geckolib"},
    };

    private static List<Entry> cache;
    /**
     * Both are set only as a side effect of entries.
     */
    private static boolean playerPack, faPack;
    /**
     * -1 means the value has not yet been read from UiPrefs.
     */
    private static int mode = -1, hands = -1, layers = -1;

    /**
     * The next call to entries rescans everything.
     */
    public static void refresh() { cache = null; }

    /** 0 — выкл, 1 — только при паке анимаций игрока, иначе — всегда. */
    public static int mode() { if (mode < 0) mode = UiPrefs.num("anim.auto", 1); return mode; }
    public static void setMode(int m) { mode = m; UiPrefs.put("anim.auto", m); }
    public static boolean hideHands() { if (hands < 0) hands = UiPrefs.num("anim.hands", 1); return hands == 1; }
    public static void setHideHands(boolean v) { hands = v ? 1 : 0; UiPrefs.put("anim.hands", hands); }
    /** Разрешать авто-анимацию и NPC со слоями скина или плащом. */
    public static boolean withLayers() { if (layers < 0) layers = UiPrefs.num("anim.layers", 0); return layers == 1; }
    public static void setWithLayers(boolean v) { layers = v ? 1 : 0; UiPrefs.put("anim.layers", layers); }

    /**
     * Unknown keys give false.
     */
    public static boolean loaded(String key) {
        for (Entry e : entries())
            if (e.key().equals(key)) return e.state() == State.ON;
        return false;
    }

    /** Есть ли пак анимаций игрока и загружен ли EMF. */
    public static boolean playerAnims() { entries(); return playerPack && loaded("emf"); }

    /** Включать ли анимацию паков для этого NPC, исходя из настройки. */
    public static boolean auto(NpcEntity npc) {
        NpcLook look = npc.getLook();
        if (look.anims == 1) return false; // явный запрет важнее настройки
        int m = mode();
        // Mode 1 also requires a player animation pack and EMF.
        if (m == 0 || (m == 1 && !playerAnims())) return false;
        // со слоями или плащом — только если это разрешено
        return withLayers() || (look.layers.isEmpty() && look.cape.isEmpty());
    }

    public static List<Entry> entries() {
        if (cache != null) return cache;
        List<Entry> out = new ArrayList<>();
        boolean emf = mod("entity_model_features", "entity model features") != null;
        boolean etf = mod("entity_texture_features", "entity texture features") != null;

        // gap = true searches the selected packs, false searches all available packs.
        String faGap = pack(true, false), faOff = pack(false, false);
        String plGap = pack(true, true), plOff = pack(false, true);
        playerPack = jem("player") != null || plGap != null;
        faPack = faGap != null || (jem("zombie") != null);
        // Both mods missing gives "EMF, ETF", only ETF missing gives "ETF", and both present gives
        // an empty string.
        String missing = (emf ? "" : "EMF") + (!emf && !etf ? ", " : "") + (etf ? "" : "ETF");
        // The detail prefers the selected pack's title, then the id of the pack supplying
        // zombie.jem.
        out.add(packEntry("fa", faGap != null ? faGap : (faPack ? jem("zombie") : null), faOff, missing));
        out.add(packEntry("fa_player", plGap != null ? plGap : jem("player"), plOff, missing));

        for (String[] m : MODS) {
            IModInfo info = null;
            // Exact ids are tried first; name fragments are used only if none of them is loaded.
            for (String id : m[1].split(",")) {
                info = mod(id, null);
                if (info != null) break;
            }
            if (info == null)
                for (String name : m[2].split(",")) {
                    // An empty id skips the direct lookup and goes straight to fragment search.
                    info = mod("", name);
                    if (info != null) break;
                }
            out.add(info == null ? new Entry(m[0], State.MISSING, "")
                    : new Entry(m[0], State.ON, info.getDisplayName() + " " + version(info)));
        }
        cache = out;
        return out;
    }

    /** Версия мода через рефлексию; при недоступном методе — пустая строка. */
    private static String version(IModInfo info) {
        try {
            return String.valueOf(IModInfo.class
                    .getMethod("getVersion").invoke(info));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static Entry packEntry(String key, String gap, String off, String missing) {
        // With a selected pack the state is ON only when neither required mod is missing.
        if (gap != null) return new Entry(key, missing.isEmpty() ? State.ON : State.NEEDS, missing.isEmpty() ? gap : missing);
        if (off != null) return new Entry(key, State.PACK_OFF, off);
        return new Entry(key, State.MISSING, "");
    }

    private static IModInfo mod(String id, String name) {
        ModList list = ModList.get();
        if (list == null) return null;
        // An exact loaded id returns its info. Otherwise, with a non-null name, every mod is
        // scanned for the fragment.
        if (!id.isEmpty() && list.isLoaded(id))
            return list.getModContainerById(id).map(ModContainer::getModInfo).orElse(null);
        if (name == null) return null;
        for (var m : list.getMods()) { // поиск по фрагменту id или имени
            if ((m.getModId() + " " + m.getDisplayName()).toLowerCase(Locale.ROOT).contains(name)) return m;
        }
        return null;
    }

    /** Имя пака, из которого берётся модель .jem, или null. */
    private static String jem(String which) {
        Minecraft mc = Minecraft.getInstance();
        // The optifine path is tried before the emf one.
        for (String dir : new String[] {"optifine/cem/", "emf/cem/"})
            try {
                var r = mc.getResourceManager().getResource(
                        ResourceLocation.withDefaultNamespace(dir + which + ".jem"));
                // Returns the source pack id with a leading "file/" removed.
                if (r.isPresent()) return clean(r.get().sourcePackId());
            } catch (RuntimeException ignored) {}
        return null;
    }

    /** Эвристика по id/имени пака. */
    private static String pack(boolean gap, boolean player) {
        PackRepository repo = Minecraft.getInstance().getResourcePackRepository();
        var packs = gap ? repo.getSelectedPacks() : repo.getAvailablePacks();
        for (var p : packs) {
            // Lowercases the text and turns underscores and hyphens into spaces, so "My_Pack-X"
            // becomes "my pack x".
            String s = (p.getId() + " " + p.getTitle().getString()).toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
            boolean fresh = s.contains("fresh") || s.contains("fa ") || s.contains("fa+") || s.contains("fa:");
            if (!fresh) continue;
            boolean ours = s.contains("player");
            // For player packs the name must contain "player"; otherwise it must lack "player" and
            // contain "anim". The pack title is returned.
            if (player ? ours : !ours && s.contains("anim")) return p.getTitle().getString();
        }
        return null;
    }

    private static String clean(String id) { return id.startsWith("file/") ? id.substring(5) : id; }

    // ── скрывать руку игрока во время сцены/камеры ─────────────────────────────
    private static boolean handsOff;

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Hands are hidden whenever SceneMonitor is active, and during scene playback or the scene
        // camera only when hideHands is set.
        boolean off = SceneMonitor.active() || (hideHands() && (ScenePlayer.active() || SceneScreen.camMode));
        // setRenderHand is called only when the state changes.
        if (off != handsOff) {
            handsOff = off;
            mc.gameRenderer.setRenderHand(!off);
        }
    }

    /** Какой рендер у NPC сейчас: «packs» или «own»; пусто для модели не игрока. */
    public static Optional<String> nowFor(NpcEntity npc) {
        String model = npc.getModel();
        // A custom model other than the player gets no label.
        if (!model.isEmpty() && !"minecraft:player".equals(model)) return Optional.empty();
        // An explicit player model always uses packs; the default model does so only when auto
        // allows it.
        if ("minecraft:player".equals(model) || auto(npc)) return Optional.of("packs");
        return Optional.of("own");
    }
}
