/*
 * Stores scenes as SNBT files in a per-world folder and drives their server-side playback. play
 * sends a scene to its viewers and queues a Running entry in the shared RUNNING list. onTick, fed
 * by the post-tick server event, advances every entry and fires the Acts whose T matches the
 * current tick. When an entry reaches Len it is removed and may start the scene named by Next.
 * onTool dispatches client tool requests to list, load, save, delete, teleport, stop or play
 * scenes.
 */
package com.veltalio.forbiddennpc.scene;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import com.veltalio.forbiddennpc.network.InfoPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Le scene: salvate sotto {@code npcstudios/scenes/<nome>.snbt}; i loro
 *  {@code Acts} girano sul server mentre i client le riproducono da copia propria. */
public final class SceneServer {

    private static final org.slf4j.Logger LOG = com.mojang.logging.LogUtils.getLogger();

    private SceneServer() {}

    /**
     * Upper bound on Len in ticks. play clamps Len into 20..MAX_LEN.
     */
    public static final int MAX_LEN = 6000;

    /** Scene in riproduzione: il tick corrente vive nell'array mutabile del record. */
    private record Running(CompoundTag scene, ServerLevel level, List<java.util.UUID> players, int[] tick) {}
    /**
     * onTick iterates over a copy of this list, while SceneStop and ScenePlay drop the entries
     * watched by a player.
     */
    private static final List<Running> RUNNING = new java.util.ArrayList<>();

    public static Path folder(MinecraftServer server) {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("npcstudios").resolve("scenes");
        // A failure to create the folder is ignored, so the later read or write fails instead.
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        return dir;
    }

    public static String clean(String raw) {
        // Every character outside a-z, 0-9, underscore and hyphen becomes an underscore, so no
        // separators or dots reach the path. For example, " My Scene!" becomes "my_scene_".
        String s = raw.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        // Names that differ only after 40 characters map to the same file.
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    public static List<String> list(MinecraftServer server) {
        List<String> out = new java.util.ArrayList<>();
        try (Stream<Path> files = Files.list(folder(server))) {
            // Strips the five-character ".snbt" suffix and sorts the names. An I/O error leaves
            // the list empty or partial.
            files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".snbt"))
                    .map(n -> n.substring(0, n.length() - 5))
                    .sorted().forEach(out::add);
        } catch (Exception ignored) {}
        return out;
    }

    public static CompoundTag load(MinecraftServer server, String name) {
        String n = clean(name);
        // Returns null for a name that clean empties, and also for a missing or unparsable file.
        if (n.isEmpty()) return null;
        try {
            return TagParser.parseTag(Files.readString(folder(server).resolve(n + ".snbt"), StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
    }

    public static boolean save(MinecraftServer server, CompoundTag scene) {
        String name = clean(scene.getString("Name"));
        if (name.isEmpty()) return false;
        // Writes the cleaned name back into the caller's tag so the Name field matches the file.
        // Any existing file with that name is overwritten.
        scene.putString("Name", name);
        try {
            Files.writeString(folder(server).resolve(name + ".snbt"), scene.toString(),
                    StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            LOG.warn("Could not save scene {}", name, e);
            return false;
        }
    }

    public static void play(ServerLevel level, String name, List<ServerPlayer> viewers) {
        CompoundTag scene = load(level.getServer(), name);
        if (scene != null) play(level, scene, viewers);
    }

    /** Invia "scene_play" a ogni spettatore e registra la scena per eseguirne
     *  gli Acts sul server a partire dal tick "From". */
    public static void play(ServerLevel level, CompoundTag scene, List<ServerPlayer> viewers) {
        if (viewers.isEmpty()) return;
        // Len is written back so clients and onTick share it. A missing Len becomes 20, and 9000
        // becomes 6000.
        int len = Math.max(20, Math.min(MAX_LEN, scene.getInt("Len")));
        scene.putInt("Len", len);
        List<java.util.UUID> watchers = new java.util.ArrayList<>();
        for (ServerPlayer p : viewers) {
            watchers.add(p.getUUID());
            PacketDistributor.sendToPlayer(p, new InfoPayload("scene_play", scene));
        }
        // From is clamped only locally. With From 50 and Len 40, playback starts at 40 and ends on
        // its first tick.
        int from = Math.max(0, Math.min(len, scene.getInt("From")));
        // The tick sits in a one-element array because record fields are final.
        RUNNING.add(new Running(scene, level, watchers, new int[]{from}));
    }

    public static void onTick(ServerTickEvent.Post event) {
        if (RUNNING.isEmpty()) return;
        // Iterates a copy because finished runs are removed and chained scenes are appended during
        // the loop.
        for (Running run : new java.util.ArrayList<>(RUNNING)) {
            // Post-increment: this call handles t, and the next call handles t+1.
            int t = run.tick[0]++;
            ListTag acts = run.scene.getList("Acts", 10);
            net.minecraft.nbt.ListTag origTag = run.scene.getList("Origin", 6);
            // Origin must hold exactly three doubles (tag type 6). Otherwise it falls back to the
            // first watcher's position, and stays null if that player is offline.
            net.minecraft.world.phys.Vec3 orig = origTag.size() == 3
                    ? new net.minecraft.world.phys.Vec3(origTag.getDouble(0), origTag.getDouble(1),
                    origTag.getDouble(2)) : null;
            ServerPlayer watcher = run.players.isEmpty() ? null
                    : run.level.getServer().getPlayerList().getPlayer(run.players.get(0));
            if (orig == null && watcher != null) orig = watcher.position();
            for (int i = 0; i < acts.size(); i++) {
                CompoundTag act = acts.getCompound(i);
                // Acts sharing a tick fire in list order. Without an origin none fire, but the
                // tick still advances.
                if (act.getInt("T") != t || orig == null) continue;
                // A step whose NPC cannot be found is simply skipped.
                NpcEntity actor = NpcScripts.find(run.level, orig, act.getString("Npc"));
                if (actor != null) actor.scripts().runTemp(act.getCompound("Step"), watcher);
            }
            // Ends after the Acts of tick Len have run, so a scene started at 0 runs Len+1 ticks.
            if (t >= run.scene.getInt("Len")) {
                RUNNING.remove(run);
                // Concatenazione: se la scena ha una successiva ("Next"), riparte per
                // gli spettatori ancora online; niente autoriferimento, al massimo 32 livelli.
                String next = run.scene.getString("Next");
                // A missing Depth counts as 0, so a chain runs at most 32 further scenes. A loop
                // such as A to B to A is cut only by this cap.
                if (!next.isEmpty() && !next.equals(run.scene.getString("Name"))
                        && run.scene.getInt("Depth") < 32) {
                    // Only viewers still online carry over. With none left, or an unreadable next
                    // file, the chain ends.
                    List<ServerPlayer> viewers = new java.util.ArrayList<>();
                    for (java.util.UUID id : run.players) {
                        ServerPlayer vp = run.level.getServer().getPlayerList().getPlayer(id);
                        if (vp != null) viewers.add(vp);
                    }
                    CompoundTag nextScene = load(run.level.getServer(), next);
                    if (nextScene != null && !viewers.isEmpty()) {
                        // Depth is set on the freshly loaded tag, so any Depth saved in the file
                        // is replaced.
                        nextScene.putInt("Depth", run.scene.getInt("Depth") + 1);
                        play(run.level, nextScene, viewers);
                    }
                }
            }
        }
    }

    public static void onTool(ServerPlayer player, CompoundTag m) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        switch (m.getString("Action")) {
            case "SceneList" -> {
                CompoundTag reply = new CompoundTag();
                ListTag names = new ListTag();
                // Names covers every file, but Info gets rows only for scenes that parse, so the
                // two lists are matched by Name, not by index.
                ListTag info = new ListTag(); // riepilogo per ogni scena leggibile
                for (String name : list(server)) {
                    names.add(StringTag.valueOf(name));
                    CompoundTag s = load(server, name);
                    if (s == null) continue;
                    CompoundTag row = new CompoundTag();
                    row.putString("Name", name);
                    row.putString("Next", s.getString("Next"));
                    row.putInt("Len", s.getInt("Len"));
                    // Only the sizes of the compound lists (tag type 10) are sent.
                    row.putInt("Cams", s.getList("Cam", 10).size());
                    row.putInt("Acts", s.getList("Acts", 10).size());
                    row.putInt("Subs", s.getList("Subs", 10).size());
                    info.add(row);
                }
                reply.put("Names", names);
                reply.put("Info", info);
                PacketDistributor.sendToPlayer(player, new InfoPayload("scene_list", reply));
            }
            case "SceneLoad" -> {
                CompoundTag scene = load(server, m.getString("Name"));
                if (scene != null) PacketDistributor.sendToPlayer(player, new InfoPayload("scene_edit", scene));
            }
            case "SceneSave" -> {
                CompoundTag scene = m.getCompound("Scene");
                // On success the message shows the cleaned name, because save rewrote it.
                boolean ok = save(server, scene);
                player.displayClientMessage(Component.translatable(
                        ok ? "msg.forbiddennpc.scene_saved" : "msg.forbiddennpc.scene_bad",
                        scene.getString("Name")), true);
            }
            case "SceneDelete" -> {
                try {
                    // Passing the name through clean keeps deletion to .snbt files in the scenes
                    // folder. A missing file is not an error.
                    Files.deleteIfExists(folder(server).resolve(clean(m.getString("Name")) + ".snbt"));
                } catch (Exception ignored) {}
            }
            case "SceneTp" -> { // teleport con l'occhio del giocatore nel punto dato
                net.minecraft.nbt.ListTag p = m.getList("Pos", 6);
                if (p.size() == 3) {
                    // Pos is an eye position, so eye height is subtracted to get the feet. A Pos Y
                    // of 70.0 with eye height 1.62 gives 68.38.
                    player.teleportTo(player.serverLevel(), p.getDouble(0),
                            p.getDouble(1) - player.getEyeHeight(), p.getDouble(2),
                            m.getFloat("Yaw"), m.getFloat("Pitch"));
                }
            }
            // Stops every scene this player watches, including scenes shared with other viewers.
            case "SceneStop" ->
                    RUNNING.removeIf(r -> r.players.contains(player.getUUID()));
            case "ScenePlay" -> {
                // An inline Scene tag, such as unsaved edits, takes priority over loading by Name.
                CompoundTag scene = m.contains("Scene") ? m.getCompound("Scene")
                        : load(server, m.getString("Name"));
                if (scene != null) {
                    RUNNING.removeIf(r -> r.players.contains(player.getUUID()));
                    // From goes into the tag before play, so the client copy receives it too.
                    if (m.contains("From")) scene.putInt("From", m.getInt("From"));
                    play(player.serverLevel(), scene, List.of(player));
                }
            }
            default -> {}
        }
    }
}
