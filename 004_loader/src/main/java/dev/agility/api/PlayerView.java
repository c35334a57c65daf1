/*
 * A copy of one online player's state on the server; latency is -1 without a connection.
 */
package dev.agility.api;

import java.util.UUID;

public record PlayerView(UUID uuid, String name, String dimension, double x, double y, double z, int latency) {
}
