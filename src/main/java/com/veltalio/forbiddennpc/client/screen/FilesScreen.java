/*
 * Lists the folders and files the mod uses as cards, each with an Open button, in a vertically
 * scrolled column. collect rebuilds the Place list on every init, init lays out one 40-pixel row
 * per place plus a row of three footer buttons, and renderBackground draws the cards at the same
 * offsets so each button lands on its card. Scrolling changes scroll and rebuilds the widgets,
 * which reruns init and collect. Places inside the world get a null path when no integrated server
 * is running, and their button is disabled.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.ModFolders;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.server.NpcFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

/**
 * Every place NPC Studios reads or writes, with a button each: the selected
 * NPC's folder, its backups, the whole npcstudios/npcs and npcstudios/scenes
 * folders and the server config inside the world, plus the config folders
 * and the client config. Paths inside the world are only reachable in
 * singleplayer. A **Write now** button asks for the files to be written from
 * the current state.
 */
public class FilesScreen extends Screen {
    private final Screen parent;

    /**
     * key picks the translation keys, path is null when the place is out of reach, and shown is
     * the text printed on the card.
     */
    private record Place(String key, @Nullable Path path, String shown) {}

    private final List<Place> places = new ArrayList<>();
    private int x0;
    private int w;
    private int scroll;
    /**
     * Height of the whole layout without scrolling, used by mouseScrolled to bound scroll.
     */
    private int contentH;

    public FilesScreen(Screen parent) {
        super(Component.translatable("gui.forbiddennpc.files.title"));
        this.parent = parent;
    }

    /** Recomputed on every init. Null paths = no singleplayer world. */
    private void collect() {
        places.clear();
        IntegratedServer srv = minecraft.getSingleplayerServer();
        // Stays null in multiplayer, which makes every world-relative path below null as well.
        Path world = srv == null ? null : srv.getWorldPath(LevelResource.ROOT).normalize();

        NpcEntity sel = ClientNpcState.selected();
        if (sel != null) {
            // The NPC's folder name comes from NpcFiles.folder, built from its display name and
            // UUID.
            String folder = NpcFiles.folder(sel.getName().getString(), sel.getUUID());
            places.add(new Place("npc",
                    world == null ? null : world.resolve("npcstudios").resolve("npcs").resolve(folder),
                    "<world>/npcstudios/npcs/" + folder));
            places.add(new Place("backups",
                    world == null ? null : world.resolve("forbiddennpc").resolve("backups").resolve(sel.getUUID().toString()),
                    "<world>/forbiddennpc/backups/" + sel.getUUID()));
        }
        places.add(new Place("all_npcs",
                world == null ? null : world.resolve("npcstudios").resolve("npcs"),
                "<world>/npcstudios/npcs"));
        places.add(new Place("scenes",
                world == null ? null : world.resolve("npcstudios").resolve("scenes"),
                "<world>/npcstudios/scenes"));
        // Ten config subfolders under the mod's config root; these are local, so their paths are
        // never null.
        for (String sub : new String[]{
                "animations", "models", "skins", "outfits", "capes",
                "icons", "images", "themes", "presets", "code"}) {
            places.add(new Place("cfg_" + sub, ModFolders.root().resolve(sub),
                    "config/npcstudios/" + sub));
        }
        places.add(new Place("client_cfg",
                FMLPaths.CONFIGDIR.get().resolve("forbiddennpc-client.toml"),
                "config/forbiddennpc-client.toml"));
        places.add(new Place("server_cfg",
                world == null ? null : world.resolve("serverconfig").resolve("forbiddennpc-server.toml"),
                "<world>/serverconfig/forbiddennpc-server.toml"));
    }

    @Override
    protected void init() {
        collect();
        w = Math.min(width - 20, 460);
        x0 = (width - w) / 2;
        // Rows start 36 pixels down, below the title and help line; subtracting scroll moves every
        // row and widget up together.
        int y = 36 - scroll;
        for (Place pl : places) {
            Path path = pl.path;
            boolean has = path != null;
            FlatButton open = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.files.open"), b -> {
                try {
                    // Copied into a local because the captured path is effectively final and p may
                    // be replaced by its parent.
                    Path p = path;
                    if (!Files.exists(p)) {
                        // A name with a dot is treated as a file, so its folder is created
                        // instead; a missing forbiddennpc-client.toml leads to creating the config
                        // folder.
                        if (p.getFileName().toString().contains(".")) p = p.getParent();
                        Files.createDirectories(p);
                    }
                    // Opens a folder directly, or for an existing file the folder holding it; any
                    // exception is swallowed, so a failed open leaves the screen as it was.
                    Util.getPlatform().openPath(Files.isDirectory(p) ? p : p.getParent());
                } catch (Exception ignored) {}
            }).bounds(x0 + w - 64, y + 4, 60, 18).build());
            // Null paths cannot be opened, so the button is disabled and its tooltip explains why.
            open.active = has;
            if (!has) open.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.files.on_server")));
            y += 40;
        }

        // Footer actions, side by side.
        int gap = 4;
        // Three equal footer buttons with two 4-pixel gaps; at w = 460 each is (460 - 8) / 3 = 150
        // wide.
        int fw = (w - 2 * gap) / 3;
        // Sends a tag with the WriteFiles flag through ClientNpcState.send; the button is only
        // active while an NPC is selected.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.files.write_now"), b -> {
                    CompoundTag t = new CompoundTag();
                    t.putBoolean("WriteFiles", true);
                    ClientNpcState.send(t);
                })
                .bounds(x0, y + 6, fw, 20).style(FlatButton.Style.PRIMARY)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.files.write_hint"))).build())
                .active = ClientNpcState.selected() != null;
        // Opens NeoForge's configuration screen for this mod's container, with this screen as its
        // parent; orElseThrow throws if no container has that id.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.files.settings"), b ->
                        minecraft.setScreen(new ConfigurationScreen(
                                ModList.get().getModContainerById("forbiddennpc").orElseThrow(), this)))
                .bounds(x0 + fw + gap, y + 6, fw, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.files.settings_hint"))).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.done"), b -> onClose())
                .bounds(x0 + 2 * (fw + gap), y + 6, fw, 20).build());
        // y already has scroll subtracted, so adding it back gives the unscrolled height; 34
        // covers the 6-pixel offset, the 20-pixel buttons and a bottom margin.
        contentH = y + 34 + scroll;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Furthest scroll that still shows the bottom; contentH 600 on a 400-high screen gives
        // 204, and content that fits gives 0.
        int max = Math.max(0, contentH - height + 4);
        // Each wheel step moves 24 pixels; wheel up (positive scrollY) lowers scroll toward the
        // top.
        int s = Mth.clamp(scroll - (int) (scrollY * 24), 0, max);
        // rebuildWidgets clears the widgets and reruns init, so it only runs when the offset
        // really changed.
        if (s != scroll) { scroll = s; rebuildWidgets(); }
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        // The cards go under the widgets, so each row's Open button shows on its card.
        int y = 36 - scroll;
        for (Place pl : places) {
            Panel.round(g, x0, y, w, 36, 0xFF1B1F27, 0xFF2E3440);
            // Every cfg_ key shares the files.cfg heading with the folder name as argument, so
            // cfg_skins gives files.cfg with files.dir.skins; other keys use their own heading,
            // and the replace leaves them unchanged.
            g.drawString(font, Component.translatable("gui.forbiddennpc.files."
                            + (pl.key.startsWith("cfg_") ? "cfg" : pl.key),
                    Component.translatable("gui.forbiddennpc.files.dir." + pl.key.replace("cfg_", ""))),
                    x0 + 6, y + 5, 0xFFFFFFFF, false);
            // Checked on every frame, so a folder created by Open turns green without rebuilding
            // the screen.
            boolean exists = pl.path != null && Files.exists(pl.path);
            // Cut to the card width minus 80 so the text stops before the 60-wide Open button at
            // the right.
            g.drawString(font, font.plainSubstrByWidth(pl.shown, w - 80),
                    x0 + 6, y + 17, exists ? 0xFF7FD4A0 : 0xFF8A92A3, false);
            // Status line: exists, on the server when the path is null, or empty when the path is
            // known but missing.
            g.drawString(font, Component.translatable(exists ? "gui.forbiddennpc.files.exists"
                            : pl.path == null ? "gui.forbiddennpc.files.server" : "gui.forbiddennpc.files.empty")
                            .withStyle(ChatFormatting.ITALIC),
                    x0 + 6, y + 27, 0xFF6C7384, false);
            y += 40;
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Title and help line are offset by scroll too, so they move with the cards.
        g.drawString(font, Panel.heading(title), x0, 8 - scroll, Panel.TITLE, false);
        g.drawString(font, Component.translatable("gui.forbiddennpc.files.help"), x0, 20 - scroll, Panel.MUTED, false);
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { minecraft.setScreen(parent); }
}
