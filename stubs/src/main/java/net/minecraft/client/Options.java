/*
 * Stand-in of the game (not the game): the options the bridges read.
 */
package net.minecraft.client;

public final class Options {
    public boolean hideGui;
}
