/*
 * Stand-in of the game (not the game): frame timing handed to renderers; the stand-in has none to keep.
 */
package net.minecraft.client;

public final class DeltaTracker {
}
