/*
 * The client bridge refuses to be built or used off the client thread.
 */
package dev.agility.bridge;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameClientTest {
    @Test
    void refusesOtherThreads() {
        new Minecraft();
        GameClient client = new GameClient();
        assertTrue(client.screenOpen());
        ExecutionException error = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(client::fps).get());
        assertEquals("Minecraft client access requires the client thread", error.getCause().getMessage());
        assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(GameClient::new).get());
    }
}
