/*
 * The server bridge: commands registered into the stand-in's dispatcher with their permission,
 * bare and greedy arguments and results, names the game already has, the thread check, and
 * permission level 0.
 */
package dev.agility.bridge.server;

import dev.agility.loader.ServerCommand;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameServerTest {
    private final MinecraftServer server = new MinecraftServer("motd");
    private final GameServer bridge = new GameServer(server);
    private final List<String> runs = new ArrayList<>();

    private ServerCommand command(String name, int level) {
        return new ServerCommand() {
            public String name() { return name; }
            public String modId() { return "mod"; }
            public int permissionLevel() { return level; }
            public boolean enabled() { return true; }
            public boolean execute(dev.agility.api.CommandSource source, String arguments) {
                runs.add(source.name() + " [" + arguments + "]");
                return !arguments.isEmpty();
            }
        };
    }

    private int run(CommandSourceStack source, String input) throws CommandSyntaxException {
        return server.getCommands().getDispatcher().execute(input, source);
    }

    @Test
    void registersCommandsWithTheirPermission() throws CommandSyntaxException {
        bridge.install(command("home", 0));
        bridge.install(command("ban", 3));
        ServerPlayer player = new ServerPlayer(server, "Steve");
        assertEquals(0, run(player.createCommandSourceStack(), "home"));
        assertEquals(1, run(player.createCommandSourceStack(), "home set  north"));
        assertThrows(CommandSyntaxException.class, () -> run(player.createCommandSourceStack(), "ban Alex"));
        assertEquals(1, run(server.createCommandSourceStack(), "ban Alex"));
        assertEquals(List.of("Steve []", "Steve [set  north]", "Server [Alex]"), runs);
        IllegalArgumentException taken = assertThrows(IllegalArgumentException.class, () -> bridge.install(command("say", 0)));
        assertEquals("/say from mod conflicts with an existing command", taken.getMessage());
    }

    @Test
    void grantsLevelZeroAndRefusesOtherThreads() throws InterruptedException {
        CommandSource player = new CommandSource(new ServerPlayer(server, "Steve").createCommandSourceStack());
        assertTrue(player.hasPermission(0));
        assertEquals(List.of(false, true), List.of(player.hasPermission(1), new CommandSource(server.createCommandSourceStack()).hasPermission(4)));
        ExecutionException error = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(bridge::tickCount).get());
        assertEquals("Minecraft server access requires the server thread", error.getCause().getMessage());
    }
}
