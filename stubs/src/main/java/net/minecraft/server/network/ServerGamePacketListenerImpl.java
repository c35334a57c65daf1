/*
 * Stand-in of the game (not the game): the server's side of one player's connection.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    private final ServerPlayer player;
    private final int latency;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, int latency) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = latency;
    }

    public Connection getConnection() {
        return connection;
    }

    public int latency() {
        return latency;
    }

    /**
     * The game sends a disconnect packet and drops the player on close; here removal is immediate.
     */
    public void disconnect(Component reason) {
        System.out.println("kicked " + player.getScoreboardName() + ": " + reason.getString());
        server.getPlayerList().remove(player);
    }
}
