/*
 * Stand-in of the game (not the game): the client's side of a world connection, with the tab list.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new HashMap<>();

    public ClientPacketListener(Connection connection, UUID self) {
        this.connection = connection;
        players.put(self, new PlayerInfo());
    }

    public Connection getConnection() {
        return connection;
    }

    public PlayerInfo getPlayerInfo(UUID uuid) {
        return players.get(uuid);
    }
}
