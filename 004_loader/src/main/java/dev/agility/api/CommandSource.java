/*
 * The sender of a command: the console or a player, with its permission check and its replies.
 */
package dev.agility.api;

import java.util.Optional;
import java.util.UUID;

public interface CommandSource {
    String name();
    Optional<UUID> player();
    boolean hasPermission(int level);
    void reply(String message);
    void fail(String message);
}
