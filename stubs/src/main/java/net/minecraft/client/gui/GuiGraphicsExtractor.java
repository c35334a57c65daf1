/*
 * Stand-in of the game (not the game): there is no renderer, so each drawing call prints one line
 * with its values, colours as ARGB hex.
 */
package net.minecraft.client.gui;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class GuiGraphicsExtractor {
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        System.out.printf("draw fill %d %d %d %d #%08x%n", x1, y1, x2, y2, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        System.out.printf("draw text \"%s\" %d %d #%08x%s%n", text, x, y, color, shadow ? " shadow" : "");
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void item(ItemStack stack, int x, int y) {
        System.out.printf("draw item %s x%d damage %d/%d %d %d%n", BuiltInRegistries.ITEM.getKey(stack.getItem()),
                stack.getCount(), stack.getDamageValue(), stack.getMaxDamage(), x, y);
    }
}
