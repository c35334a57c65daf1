/*
 * Stand-in of the game (not the game): where the world is seen from.
 */
package net.minecraft.client;

public record Camera(double x, double y, double z) {
}
