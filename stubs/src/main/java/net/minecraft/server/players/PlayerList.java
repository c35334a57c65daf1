/*
 * Stand-in of the game (not the game): the players online, joining, leaving and broadcasts.
 */
package net.minecraft.server.players;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlayerList {
    private final MinecraftServer server;
    private final int maxPlayers;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /** The cookie is the login's data: in the stand-in, the latency measured at login. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, Object cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, (Integer) cookie);
        players.add(player);
        server.getCommands().sendCommands(player);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " joined the game"), false);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " left the game"), false);
    }

    /**
     * This returns a copy, unlike the game, which hands out its live list.
     */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(String name) {
        return players.stream().filter(player -> player.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    /**
     * This only prints and ignores overlay, whereas the game sends the message to every online
     * player.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println("to everyone: " + message.getString());
    }
}
