/*
 * Stand-in of the game (not the game): the version this stand-in plays.
 */
package net.minecraft;

public final class SharedConstants {
    public static final String VERSION = "1.21.11";

    private SharedConstants() {
    }
}
