/*
 * Adapts the game's GUI graphics to the shared Canvas drawing interface, so callers can draw
 * fills, rounded rectangles, text and item icons. A graphics object is attached by begin and
 * released by end, and every drawing call in between goes to that object. Rounded corners come
 * from a table of row insets that is built once, and item stacks are cached by ItemView so that an
 * icon drawn every frame is not rebuilt each time.
 */
package dev.agility.bridge;

import dev.agility.api.ItemView;
import dev.agility.api.ui.Canvas;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GameCanvas implements Canvas {
    /**
     * Index r holds the r row insets for a corner of radius r, for r from 0 to 16.
     */
    private static final int[][] CORNERS = corners();
    /**
     * Set only between begin and end, and null outside them, so drawing and size calls are only
     * valid inside that window.
     */
    private GuiGraphicsExtractor graphics;
    /**
     * Insertion order makes the first key the oldest entry, which is the one the cache evicts.
     */
    private final Map<ItemView, ItemStack> items = new LinkedHashMap<>();

    void begin(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    void end() {
        graphics = null;
    }

    @Override
    public int width() {
        return graphics.guiWidth();
    }

    @Override
    public int height() {
        return graphics.guiHeight();
    }

    @Override
    public void fill(int x, int y, int width, int height, int color) {
        // A zero or negative size draws nothing, so callers may pass sizes that have collapsed.
        if (width > 0 && height > 0) graphics.fill(x, y, x + width, y + height, color);
    }

    @Override
    public void roundedRect(int x, int y, int width, int height, int radius, int color) {
        // The radius is clamped to half the shorter side and to the table range. For example,
        // width 10, height 6 and radius 8 give r = min(8, 6 / 2) = 3.
        int r = Math.max(0, Math.min(16, Math.min(radius, Math.min(width, height) / 2)));
        if (r == 0) {
            fill(x, y, width, height, color);
            return;
        }
        // This is the band between the corners. When r is exactly half the height it has height 0,
        // and fill skips it.
        fill(x, y + r, width, height - r * 2, color);
        int[] inset = CORNERS[r];
        // Rows sharing the same inset are drawn as one strip at the top and bottom.
        for (int row = 0; row < r; row++) {
            // The inner while loop counts how many of the following rows share inset i.
            int i = inset[row], run = 1;
            while (row + run < r && inset[row + run] == i) run++;
            fill(x + i, y + row, width - i * 2, run, color);
            fill(x + i, y + height - row - run, width - i * 2, run, color);
            // This skips the rows already covered by the strip, so the loop's own increment moves
            // to the first row with a new inset.
            row += run - 1;
        }
    }

    @Override
    public void text(String value, int x, int y, int color) {
        graphics.text(Minecraft.getInstance().font, value, x, y, color, false);
    }

    @Override
    public int textWidth(String value) {
        return Minecraft.getInstance().font.width(value);
    }

    @Override
    public void item(ItemView value, int x, int y) {
        // An empty view draws nothing and is never cached.
        if (value.empty()) return;
        ItemStack stack = items.get(value);
        if (stack == null) {
            // The id must parse as an Identifier. Count and damage are copied onto the new stack,
            // so views that differ in any of those fields get separate cache entries.
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(value.id()));
            stack = new ItemStack(item, value.count());
            stack.setDamageValue(value.damage());
            // Small cache: drop the oldest stack once 16 are held.
            if (items.size() >= 16) items.remove(items.keySet().iterator().next());
            items.put(value, stack);
        }
        graphics.item(stack, x, y);
    }

    // Horizontal inset of each row of a rounded corner, for radii 0 to 16.
    private static int[][] corners() {
        int[][] all = new int[17][];
        for (int radius = 0; radius <= 16; radius++) {
            all[radius] = new int[radius];
            for (int row = 0; row < radius; row++) {
                double dy = radius - row - 0.5;
                // The inset is sampled at the centre of each row. For radius 2, row 0 has dy 1.5
                // and ceil(2 - sqrt(1.75) - 0.5) = 1, while row 1 has dy 0.5 and the value rounds
                // up to 0, so the table holds {1, 0}.
                all[radius][row] = (int) Math.ceil(radius - Math.sqrt(radius * radius - dy * dy) - 0.5);
            }
        }
        return all;
    }
}
