/*
 * Drawing on the HUD or a mod's screen, in GUI pixels with ARGB colours. Sizes of zero or less draw
 * nothing.
 */
package dev.agility.api.ui;

import dev.agility.api.ItemView;

public interface Canvas {
    int width();
    int height();
    void fill(int x, int y, int width, int height, int color);
    void roundedRect(int x, int y, int width, int height, int radius, int color);
    void text(String value, int x, int y, int color);
    int textWidth(String value);
    void item(ItemView item, int x, int y);
}
