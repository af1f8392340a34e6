/*
 * Builds the Brigadier command tree for editing NPCs under "fnpc", restricted to permission level
 * 2, and registers "npcstudios" as an alias that redirects into the same node. Most subcommands
 * find their target through npc(): the executing entity if it is an NPC, otherwise the NPC the
 * executing player has selected. A command that edits something then calls done(), which reports
 * success and resends the selected NPC's data to the executing player. Waypoint edits go through
 * point(), which records the NPC in the static field touched so that the following done() can call
 * pathChanged() on it once; point() must therefore be followed by done() within the same command.
 */
package com.veltalio.forbiddennpc.command;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcPart;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.network.NpcDataPayload;
import com.veltalio.forbiddennpc.network.NpcNetwork;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.Waypoint;
import com.veltalio.forbiddennpc.registry.ModEntities;
import com.veltalio.forbiddennpc.scene.SceneServer;
import com.veltalio.forbiddennpc.sync.FileSync;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Command tree behind the {@code /fnpc} selection model (and its {@code /npcstudios} alias). */
public final class NpcCommands {

    /**
     * Thrown by npc() when neither the executor nor the player's selection gives an NPC.
     */
    private static final SimpleCommandExceptionType NO_NPC =
            new SimpleCommandExceptionType(Component.translatable("msg.forbiddennpc.no_selection"));
    /**
     * Thrown when a nearest-NPC search within 16 blocks finds nothing.
     */
    private static final SimpleCommandExceptionType NONE_NEAR =
            new SimpleCommandExceptionType(Component.translatable("msg.forbiddennpc.none_near"));
    /**
     * Carries the rejected one-based index so the message can show the number the user typed.
     */
    private static final DynamicCommandExceptionType BAD_INDEX =
            new DynamicCommandExceptionType(i -> Component.translatable("msg.forbiddennpc.bad_index", i));

    /**
     * Set by point() and cleared by done(), so it holds a value only between those two calls
     * inside a single command execution.
     */
    private static NpcEntity touched;

    private NpcCommands() {
    }

    /**
     * Called once with the server dispatcher; the alias is registered last because it needs the
     * finished root node returned by register.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every child inherits this permission check, since the check sits on the root literal.
        var root = Commands.literal("fnpc")
                .requires(s -> s.hasPermission(2));

        // A greedy string takes the rest of the input, so a name may contain spaces.
        root.then(Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(NpcCommands::create)));
        // Needs a player executor, because the selection is stored per player.
        root.then(Commands.literal("select").executes(NpcCommands::selectNearest));
        // The entity is discarded before done() runs, so the success message and the sync still
        // follow the removal.
        root.then(Commands.literal("remove").executes(c -> {
            npc(c).discard();
            return done(c);
        }));
        root.then(Commands.literal("name")
                .then(Commands.argument("text", StringArgumentType.greedyString())
                        .executes(c -> {
                            npc(c).setNpcName(StringArgumentType.getString(c, "text"));
                            return done(c);
                        })));
        root.then(Commands.literal("skin")
                .then(Commands.argument("skin", StringArgumentType.greedyString())
                        .executes(c -> {
                            npc(c).setSkin(StringArgumentType.getString(c, "skin"));
                            return done(c);
                        })));
        root.then(Commands.literal("model")
                .then(Commands.literal("wide").executes(c -> setSlim(c, false)))
                .then(Commands.literal("slim").executes(c -> setSlim(c, true))));
        // Brigadier rejects values outside 0.1 to 20 before the lambda runs.
        root.then(Commands.literal("speed")
                .then(Commands.argument("blocks_per_second", FloatArgumentType.floatArg(0.1f, 20.0f))
                        .executes(c -> {
                            npc(c).setSpeed(FloatArgumentType.getFloat(c, "blocks_per_second"));
                            return done(c);
                        })));
        root.then(Commands.literal("greeting")
                .then(Commands.argument("text", StringArgumentType.greedyString())
                        .executes(c -> {
                            npc(c).setGreeting(StringArgumentType.getString(c, "text"));
                            return done(c);
                        })));
        root.then(Commands.literal("run")
                .then(Commands.argument("commands", StringArgumentType.greedyString())
                        .executes(c -> {
                            npc(c).runAction(StringArgumentType.getString(c, "commands"));
                            return done(c);
                        })));

        // "run" and "var" end in greedy or word arguments, so script names may contain spaces but
        // variable names may not.
        root.then(Commands.literal("script")
                .then(Commands.literal("run")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(c -> {
                                    NpcEntity npc = npc(c);
                                    String name = StringArgumentType.getString(c, "name");
                                    // When no script by that name exists, a failure message is
                                    // sent, but the command still falls through to done() and
                                    // returns 1.
                                    if (!npc.scripts().runNamed(npc, name, c.getSource().getPlayer())) {
                                        c.getSource().sendFailure(
                                                Component.translatable("msg.forbiddennpc.script_missing", name));
                                    }
                                    return done(c);
                                })))
                .then(Commands.literal("stop").executes(c -> {
                    npc(c).scripts().stopAll();
                    return done(c);
                }))
                .then(Commands.literal("var")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(c -> {
                                            // Writes the script variable map directly, with no
                                            // validation of the name or value.
                                            npc(c).scripts().vars.put(
                                                    StringArgumentType.getString(c, "name"),
                                                    StringArgumentType.getString(c, "value"));
                                            return done(c);
                                        })))));

        // Pushes the synced files to the server, then scans again to count them for the message,
        // which is broadcast to operators because the flag is true.
        root.then(Commands.literal("files").executes(c -> {
            FileSync.sendAll(c.getSource().getServer());
            int count = FileSync.scan().size();
            c.getSource().sendSuccess(() -> Component.translatable(
                    "msg.forbiddennpc.files_sent", count), true);
            return count;
        }));

        // Without a player selector the scene plays only for the executor, which must be a player;
        // otherwise getPlayerOrException throws.
        root.then(Commands.literal("scene")
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> {
                            ServerPlayer me =
                                    c.getSource().getPlayerOrException();
                            SceneServer.play(
                                    c.getSource().getLevel(),
                                    StringArgumentType.getString(c, "name"),
                                    List.of(me));
                            return 1;
                        })
                        .then(Commands.argument("players",
                                        EntityArgument.players())
                                .executes(c -> {
                                    // The selector result is copied into a new ArrayList before
                                    // being passed on, and the command returns how many players
                                    // were targeted.
                                    var players =
                                            EntityArgument
                                                    .getPlayers(c, "players");
                                    SceneServer.play(
                                            c.getSource().getLevel(),
                                            StringArgumentType.getString(c, "name"),
                                            new ArrayList<>(players));
                                    return players.size();
                                }))));

        // Without a range argument, signals reach NPCs within 32 blocks; an explicit range must
        // lie between 1 and 256.
        root.then(Commands.literal("signal")
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> signal(c, 32.0F))
                        .then(Commands.argument("range", FloatArgumentType.floatArg(1.0F, 256.0F))
                                .executes(c -> signal(c, FloatArgumentType.getFloat(c, "range"))))));

        // These four literals each call a single NpcEntity method and then done(); none of them
        // goes through point(), so touched stays null.
        var path = Commands.literal("path")
                .then(Commands.literal("start").executes(c -> {
                    npc(c).startPath();
                    return done(c);
                }))
                .then(Commands.literal("stop").executes(c -> {
                    npc(c).stopPath();
                    return done(c);
                }))
                .then(Commands.literal("restart").executes(c -> {
                    npc(c).restartPath();
                    return done(c);
                }))
                .then(Commands.literal("clear").executes(c -> {
                    npc(c).clearPath();
                    return done(c);
                }))
                .then(Commands.literal("here").executes(NpcCommands::addHere))
                .then(Commands.literal("list").executes(NpcCommands::list));
        var modeCmd = Commands.literal("mode");
        // One literal is built for each path mode, named by its id(); each lambda captures its own
        // loop value, so every literal sets a different mode.
        for (NpcPath.Mode mode : NpcPath.Mode.values()) {
            modeCmd.then(Commands.literal(mode.id()).executes(c -> {
                NpcEntity npc = npc(c);
                npc.getPath().setMode(mode);
                // The path object is changed in place, so the entity is told explicitly that its
                // path has changed.
                npc.pathChanged();
                return done(c);
            }));
        }
        path.then(modeCmd);
        // Smoothing is limited to the range 0 to 1 by the argument type.
        path.then(Commands.literal("smooth")
                .then(Commands.argument("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                        .executes(c -> {
                            NpcEntity npc = npc(c);
                            npc.getPath().setSmooth(FloatArgumentType.getFloat(c, "value"));
                            npc.pathChanged();
                            return done(c);
                        })));
        root.then(path);

        // The argument only enforces a lower bound of 1; index() checks the upper bound against
        // the current path size.
        root.then(Commands.literal("point")
                .then(Commands.argument("index", IntegerArgumentType.integer(1))
                        .then(Commands.literal("wait")
                                .then(Commands.argument("seconds",
                                                FloatArgumentType.floatArg(0.0f, 3600.0f))
                                        .executes(c -> {
                                            // Seconds are turned into ticks at 20 per second and
                                            // rounded; for example, 1.26 s gives 25.2, which
                                            // rounds to 25 ticks.
                                            point(c).waitTicks = Math.round(
                                                    FloatArgumentType.getFloat(c, "seconds") * 20);
                                            return done(c);
                                        })))
                        .then(Commands.literal("look")
                                .then(Commands.literal("none").executes(c -> {
                                    // NaN is the value stored for "no look direction".
                                    point(c).lookYaw = Float.NaN;
                                    return done(c);
                                }))
                                .then(Commands.literal("me").executes(c -> {
                                    // The executor's yaw is read from the y component of the
                                    // source rotation.
                                    point(c).lookYaw = c.getSource().getRotation().y;
                                    return done(c);
                                }))
                                .then(Commands.argument("yaw", FloatArgumentType.floatArg(-360, 360))
                                        .executes(c -> {
                                            point(c).lookYaw = FloatArgumentType.getFloat(c, "yaw");
                                            return done(c);
                                        })))
                        .then(Commands.literal("action")
                                .then(Commands.literal("clear").executes(c -> {
                                    point(c).action = "";
                                    return done(c);
                                }))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("commands", StringArgumentType.greedyString())
                                                .executes(c -> {
                                                    point(c).action = StringArgumentType.getString(c, "commands");
                                                    return done(c);
                                                }))))
                        .then(Commands.literal("move").executes(c -> {
                            NpcEntity npc = npc(c);
                            // The point is moved to the executor's position; pathChanged() is
                            // called here, and done() calls it again through touched.
                            point(c).pos = c.getSource().getPosition();
                            npc.pathChanged();
                            return done(c);
                        }))
                        .then(Commands.literal("insert").executes(c -> {
                            NpcEntity npc = npc(c);
                            int idx = index(c, npc);
                            npc.getPath().insert(idx,
                                    new Waypoint(c.getSource().getPosition()));
                            npc.pathChanged();
                            return done(c);
                        }))
                        .then(Commands.literal("remove").executes(c -> {
                            NpcEntity npc = npc(c);
                            npc.removePoint(index(c, npc));
                            return done(c);
                        }))));

        // One literal is built for each body part, and each takes three angles between −360 and
        // 360 as axes 0, 1 and 2.
        var pose = Commands.literal("pose");
        for (NpcPart part : NpcPart.values()) {
            pose.then(Commands.literal(part.id())
                    .then(Commands.argument("x", FloatArgumentType.floatArg(-360, 360))
                            .then(Commands.argument("y", FloatArgumentType.floatArg(-360, 360))
                                    .then(Commands.argument("z", FloatArgumentType.floatArg(-360, 360))
                                            .executes(c -> {
                                                NpcEntity npc = npc(c);
                                                // Edits a copy and installs it through setBasePose,
                                                // so the entity's current pose object is never
                                                // changed in place.
                                                NpcPose base = npc.getBasePose().copy();
                                                base.set(part, 0, FloatArgumentType.getFloat(c, "x"));
                                                base.set(part, 1, FloatArgumentType.getFloat(c, "y"));
                                                base.set(part, 2, FloatArgumentType.getFloat(c, "z"));
                                                npc.setBasePose(base);
                                                return done(c);
                                            })))));
        }
        pose.then(Commands.literal("reset").executes(c -> {
            // A new NpcPose replaces the current one outright, rather than having its parts zeroed
            // one by one.
            npc(c).setBasePose(new NpcPose());
            return done(c);
        }));
        root.then(pose);

        // Shows debug output for the resolved NPC, or for the nearest one when none is selected;
        // it does not call done(), so no sync takes place.
        root.then(Commands.literal("debug").executes(c -> {
            NpcEntity npc;
            try {
                npc = npc(c);
            } catch (CommandSyntaxException e) {
                Vec3 me = c.getSource().getPosition();
                // The box is a cube of half-width 16 around the source position, and the nearest
                // NPC is chosen by squared distance.
                npc = c.getSource().getLevel().getEntitiesOfClass(NpcEntity.class,
                                new AABB(me, me).inflate(16.0))
                        .stream().min(Comparator.comparingDouble(e2 -> e2.distanceToSqr(me)))
                        .orElseThrow(NONE_NEAR::create);
            }
            for (Component line : npc.debugLines()) {
                c.getSource().sendSystemMessage(line);
            }
            return 1;
        }));

        // The redirect sends everything after "npcstudios" into the children of the fnpc node, so
        // "/npcstudios path list" behaves exactly like "/fnpc path list".
        var node = dispatcher.register(root);
        dispatcher.register(Commands.literal("npcstudios")
                .requires(s -> s.hasPermission(2))
                .redirect(node));
    }

    // -- helpers ----------------------------------------------------------------

    private static NpcEntity npc(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // An NPC running the command, for example through execute as, takes priority over any
        // player selection.
        if (c.getSource().getEntity() instanceof NpcEntity npc) {
            return npc;
        }
        if (c.getSource().getEntity() instanceof ServerPlayer player) {
            NpcEntity held = NpcSelection.get(player);
            if (held != null) {
                return held;
            }
        }
        // Also reached when the executor is a player with no selection, or when there is no
        // executing entity at all.
        throw NO_NPC.create();
    }

    private static int index(CommandContext<CommandSourceStack> c, NpcEntity npc)
            throws CommandSyntaxException {
        // Converts the one-based user index to a zero-based one; with 3 points, 3 gives 2, while 4
        // or 0 throws BAD_INDEX with the typed value.
        int index = IntegerArgumentType.getInteger(c, "index");
        if (index < 1 || index > npc.getPath().size()) {
            throw BAD_INDEX.create(index);
        }
        return index - 1;
    }

    private static Waypoint point(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        NpcEntity npc = npc(c);
        // touched is set only after the lookup succeeds, so a bad index leaves it null.
        Waypoint point = npc.getPath().get(index(c, npc));
        touched = npc;
        return point;
    }

    private static int done(CommandContext<CommandSourceStack> c) {
        // Calls pathChanged() once for the NPC whose waypoint was edited, then clears touched so
        // the next command starts with it null.
        if (touched != null) {
            touched.pathChanged();
            touched = null;
        }
        // The false flag keeps the message from being broadcast to other operators.
        c.getSource().sendSuccess(() -> Component.translatable("msg.forbiddennpc.done"), false);
        sync(c);
        return 1;
    }

    private static void sync(CommandContext<CommandSourceStack> c) {
        // Sends the executing player's selected NPC, which is not always the NPC the command
        // changed, for example when the command runs as an NPC.
        if (c.getSource().getEntity() instanceof ServerPlayer player) {
            NpcEntity held = NpcSelection.get(player);
            if (held != null) {
                // OPEN_NONE is passed so the data refreshes without opening anything.
                NpcNetwork.sendData(player, held, NpcDataPayload.OPEN_NONE);
            }
        }
    }

    private static int setSlim(CommandContext<CommandSourceStack> c, boolean slim)
            throws CommandSyntaxException {
        npc(c).setSlim(slim);
        return done(c);
    }

    // -- subcommands ------------------------------------------------------------

    /** {@code signal <name> [range]}. */
    private static int signal(CommandContext<CommandSourceStack> c, float range) {
        String name = StringArgumentType.getString(c, "name");
        Vec3 me = c.getSource().getPosition();
        int woken = 0;
        for (NpcEntity npc : c.getSource().getLevel().getEntitiesOfClass(NpcEntity.class,
                new AABB(me, me).inflate(range))) {
            // getPlayer() gives null when the executor is not a player, so scripts may receive no
            // player.
            npc.scripts().fire(npc, NpcScripts.On.SIGNAL, name,
                    c.getSource().getPlayer());
            woken++;
        }
        // The counter is copied into a final local so the message lambda can capture it.
        int count = woken;
        c.getSource().sendSuccess(() -> Component.translatable(
                "msg.forbiddennpc.signal_sent", name, count), false);
        return count;
    }

    private static int create(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        // Returns 0 with no message if the entity type could not create an instance.
        NpcEntity npc = ModEntities.NPC.get().create(level);
        if (npc == null) {
            return 0;
        }
        Vec3 spot = source.getPosition();
        // The NPC is placed at the executor's position and faces the executor's yaw with pitch 0;
        // the head yaw is set separately to match.
        npc.moveTo(spot.x, spot.y, spot.z, source.getRotation().y, 0);
        npc.setYHeadRot(source.getRotation().y);
        npc.setNpcName(StringArgumentType.getString(c, "name"));
        level.addFreshEntity(npc);

        // Only a player executor gets the new NPC selected, so the sync in done() sends its data
        // right away.
        if (source.getEntity() instanceof ServerPlayer player) {
            NpcSelection.select(player, npc);
        }
        return done(c);
    }

    /**
     * The distance is measured to the player, and no "done" message is sent; only the sync runs.
     */
    private static int selectNearest(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        Vec3 me = player.position();
        NpcEntity nearest = player.serverLevel().getEntitiesOfClass(NpcEntity.class,
                        new AABB(me, me).inflate(16.0))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .orElseThrow(NONE_NEAR::create);
        NpcSelection.select(player, nearest);
        sync(c);
        return 1;
    }

    private static int addHere(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        NpcEntity npc = npc(c);
        // addPoint's return value is shown plus one, which matches the one-based numbering that
        // point commands use.
        int index = npc.addPoint(c.getSource().getPosition());
        c.getSource().sendSuccess(() -> Component.translatable(
                "msg.forbiddennpc.point_added", index + 1), false);
        sync(c);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        NpcEntity npc = npc(c);
        NpcPath path = npc.getPath();
        var source = c.getSource();

        // Locale.ROOT keeps the decimal point as a period whatever the server's default locale is.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        "%s | mode: %s | smooth: %.2f | speed: %.1f b/s | points: %d",
                        npc.getDisplayName().getString(), path.mode().id(), path.smooth(),
                        npc.getSpeed(), path.size()))
                .withStyle(ChatFormatting.GOLD), false);

        // Each waypoint gets its own gray line and shows only the fields that are set; for
        // example, 30 wait ticks appears as "wait 1.5s".
        for (int i = 0; i < path.size(); i++) {
            Waypoint point = path.get(i);
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "#%d  %.1f %.1f %.1f",
                    i + 1, point.pos.x, point.pos.y, point.pos.z));
            if (point.waitTicks > 0) {
                line.append(String.format(Locale.ROOT, "  wait %.1fs", point.waitTicks / 20.0f));
            }
            if (point.hasLook()) {
                line.append(String.format(Locale.ROOT, "  look %.0f", point.lookYaw));
            }
            if (!point.action.isEmpty()) {
                line.append("  action: ").append(point.action);
            }
            String text = line.toString();
            source.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GRAY), false);
        }
        // The number of waypoints becomes the command result, so it is 0 when the path is empty.
        return path.size();
    }
}
