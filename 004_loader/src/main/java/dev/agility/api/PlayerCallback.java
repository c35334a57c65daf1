/*
 * Told of a player joining or leaving the server.
 */
package dev.agility.api;

@FunctionalInterface
public interface PlayerCallback {
    void onPlayer(PlayerView player) throws Exception;
}
