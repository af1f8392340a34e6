// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permission,
                              String textName, Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this(source, position, rotation, level, permission, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permission,
                               String textName, Component displayName, MinecraftServer server, @Nullable Entity entity,
                               boolean silent) {
        this.source = source;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(source, position, rotation, this.level, level, textName, displayName, server,
                entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, position, rotation, level, permission, textName, displayName, server,
                entity, true);
    }

    public boolean hasPermission(int level) { return permission >= level; }
    public Vec3 getPosition() { return position; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public Component getDisplayName() { return displayName; }
    @Nullable
    public Entity getEntity() { return entity; }

    @Nullable
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }

    /**
     * allowLogging is ignored in this stub; in the game, true also broadcasts the message to other
     * operators, and the game first checks whether the source accepts success output, a check this
     * stub skips.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (!silent) source.sendSystemMessage(message.get());
    }

    /**
     * Unlike the game, this stub does not ask the source whether it accepts failure output before
     * sending.
     */
    public void sendFailure(Component message) {
        if (!silent) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }
}
