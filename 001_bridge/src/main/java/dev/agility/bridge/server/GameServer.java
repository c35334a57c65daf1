/*
 * Implements the loader's ServerBridge on top of a running server. It offers stats, player
 * snapshots, messaging, kicks and console commands, and it registers loader commands with the
 * Brigadier dispatcher. Most public methods require the server thread. The installAll path instead
 * receives a Commands object directly, so it can add commands before the server is running. Every
 * registered command goes through run, which wraps the source and turns the command's boolean
 * result into a Brigadier result.
 */
package dev.agility.bridge.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.agility.api.PlayerView;
import dev.agility.loader.ServerBridge;
import dev.agility.loader.ServerCommand;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class GameServer implements ServerBridge {
    private final MinecraftServer server;

    public GameServer(Object value) {
        // The argument must be a MinecraftServer, and the instance can only be built on that
        // server's thread.
        this.server = (MinecraftServer) value;
        checkThread();
    }

    private void checkThread() {
        if (!server.isSameThread())
            throw new IllegalStateException("Minecraft server access requires the server thread");
    }

    @Override
    public long tickCount() {
        checkThread();
        return server.getTickCount();
    }

    @Override
    public double averageTickMillis() {
        checkThread();
        // Nanoseconds are converted to milliseconds. For example, 50,000,000 ns becomes 50.0.
        return server.getAverageTickTimeNanos() / 1_000_000.0;
    }

    @Override
    public int playerCount() {
        checkThread();
        return server.getPlayerList().getPlayerCount();
    }

    @Override
    public int maxPlayers() {
        checkThread();
        return server.getPlayerList().getMaxPlayers();
    }

    @Override
    public String motd() {
        checkThread();
        return server.getMotd();
    }

    @Override
    public List<PlayerView> players() {
        checkThread();
        // This returns snapshots of the players online right now, not live objects.
        return server.getPlayerList().getPlayers().stream().map(GameServer::snapshot).toList();
    }

    @Override
    public Optional<PlayerView> player(UUID uuid) {
        checkThread();
        return Optional.ofNullable(server.getPlayerList().getPlayer(uuid)).map(GameServer::snapshot);
    }

    @Override
    public Optional<PlayerView> player(String name) {
        checkThread();
        return Optional.ofNullable(GameCompat.player(server.getPlayerList(), name)).map(GameServer::snapshot);
    }

    @Override
    public void broadcast(String message) {
        checkThread();
        server.getPlayerList().broadcastSystemMessage(Component.literal(message), false);
    }

    @Override
    public boolean message(UUID uuid, String message) {
        checkThread();
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        // Both message and kick return false when no online player has that UUID.
        if (player == null) return false;
        player.sendSystemMessage(Component.literal(message));
        return true;
    }

    @Override
    public boolean kick(UUID uuid, String reason) {
        checkThread();
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null) return false;
        player.connection.disconnect(Component.literal(reason));
        return true;
    }

    @Override
    public void runCommand(String command) {
        checkThread();
        // The command runs as the server's own command source.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    @Override
    public PlayerView view(Object value) {
        // The value must be a ServerPlayer. Unlike the other public methods, this one does not
        // check the thread.
        return snapshot((ServerPlayer) value);
    }

    @Override
    public void install(ServerCommand command) {
        checkThread();
        register(server.getCommands().getDispatcher(), command);
        // Each online player is sent the refreshed command tree, so their client learns of the new
        // command.
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            server.getCommands().sendCommands(player);
    }

    @Override
    public void installAll(Object value, List<ServerCommand> commands) {
        CommandDispatcher<CommandSourceStack> dispatcher = ((Commands) value).getDispatcher();
        for (ServerCommand command : commands) {
            // Disabled commands are skipped. A name conflict is printed and the remaining commands
            // are still registered.
            if (!command.enabled()) continue;

            try {
                register(dispatcher, command);
            } catch (IllegalArgumentException error) {
                System.err.println("[Agility] " + error.getMessage());
            }
        }
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher, ServerCommand command) {
        // An existing root command with the same name is never replaced. A conflict throws
        // instead.
        if (dispatcher.getRoot().getChild(command.name()) != null)
            throw new IllegalArgumentException("/" + command.name() + " from " + command.modId()
                    + " conflicts with an existing command");

        // A bare call runs with empty arguments. Otherwise all text after the name becomes one
        // greedy string, and both paths share the same permission requirement.
        dispatcher.register(Commands.literal(command.name())
                .requires(source -> GameCompat.allowed(source, command.permissionLevel()))
                .executes(context -> run(command, context, ""))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                        .executes(context -> run(command, context, StringArgumentType.getString(context, "arguments")))));
    }

    private static int run(ServerCommand command, CommandContext<CommandSourceStack> context, String arguments) {
        // true maps to Brigadier result 1 and false maps to 0.
        return command.execute(new CommandSource(context.getSource()), arguments) ? 1 : 0;
    }

    private static PlayerView snapshot(ServerPlayer player) {
        // Latency is -1 when the player has no connection.
        return new PlayerView(player.getUUID(), player.getScoreboardName(), GameCompat.dimension(player),
                player.getX(), player.getY(), player.getZ(), player.connection == null ? -1 : player.connection.latency());
    }
}
