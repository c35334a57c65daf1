/*
 * Server access extended with a player-view lookup and command installation, either for one
 * command or for a list tied to a source.
 */
package dev.agility.loader;

import dev.agility.api.PlayerView;
import dev.agility.api.ServerAccess;

import java.util.List;

public interface ServerBridge extends ServerAccess {
    PlayerView view(Object serverPlayer);
    void install(ServerCommand command);
    void installAll(Object source, List<ServerCommand> commands);
}
