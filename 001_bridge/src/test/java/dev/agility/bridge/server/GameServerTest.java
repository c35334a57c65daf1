/*
 * The server bridge: permission level 0 and the thread check.
 */
package dev.agility.bridge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JUnit builds a new instance for each test method, so each test gets its own server and bridge.
 */
class GameServerTest {
    private final MinecraftServer server = new MinecraftServer("motd");
    private final GameServer bridge = new GameServer(server);

    @Test
    void grantsLevelZeroAndRefusesOtherThreads() throws InterruptedException {
        // A player source passes level 0 and fails level 1, while the server's own source passes
        // level 4.
        CommandSource player = new CommandSource(new ServerPlayer(server, "Steve").createCommandSourceStack());
        assertTrue(player.hasPermission(0));
        assertEquals(List.of(false, true), List.of(player.hasPermission(1), new CommandSource(server.createCommandSourceStack()).hasPermission(4)));
        // runAsync runs tickCount on a pool thread, which the bridge refuses; get wraps the
        // failure in ExecutionException, so the message is read from its cause.
        ExecutionException error = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(bridge::tickCount).get());
        assertEquals("Minecraft server access requires the server thread", error.getCause().getMessage());
    }
}
