// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

/** The integrated server: its levels, players, commands and scoreboard, kept in a world folder. */
public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    @Nullable private GameProfile singleplayerProfile;

    public MinecraftServer(Path worldFolder) { this.worldFolder = worldFolder; }

    /**
     * The game has no such public method and makes its own levels; here the caller must add them,
     * and the overworld must be among them, or overworld() gives null.
     */
    public void addLevel(ResourceKey<Level> key, ServerLevel level) { levels.put(key, level); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public Scoreboard getScoreboard() { return scoreboard; }

    /** One game tick: every level ticks its entities. */
    public void tickServer() {
        for (ServerLevel level : levels.values()) level.tick();
    }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }

    public boolean isDedicatedServer() { return false; }

    public void setSingleplayerProfile(@Nullable GameProfile profile) { singleplayerProfile = profile; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }
}
