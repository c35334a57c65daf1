/*
 * The side the game runs as: the client or a dedicated server.
 */
package dev.agility.api;

public enum Environment {
    CLIENT,
    SERVER
}
