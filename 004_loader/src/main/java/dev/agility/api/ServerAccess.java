/*
 * Read and act on the running dedicated server. Calls belong on the server thread.
 */
package dev.agility.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ServerAccess {
    long tickCount();
    double averageTickMillis();
    int playerCount();
    int maxPlayers();
    String motd();
    List<PlayerView> players();
    Optional<PlayerView> player(UUID uuid);
    Optional<PlayerView> player(String name);
    void broadcast(String message);
    boolean message(UUID uuid, String message);
    boolean kick(UUID uuid, String reason);
    void runCommand(String command);
}
