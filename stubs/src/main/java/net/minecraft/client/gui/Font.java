/*
 * Stand-in of the game (not the game): a font where every character is six pixels wide.
 */
package net.minecraft.client.gui;

public final class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
