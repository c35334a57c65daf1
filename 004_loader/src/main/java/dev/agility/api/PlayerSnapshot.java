/*
 * A copy of the local player's state; EMPTY stands for no player or world. Speed is in blocks per
 * second and latency is -1 when unknown.
 */
package dev.agility.api;

public record PlayerSnapshot(boolean present, double x, double y, double z, double speed, int latency,
                             boolean sprinting) {
    public static final PlayerSnapshot EMPTY = new PlayerSnapshot(false, 0, 0, 0, 0, -1, false);
}
