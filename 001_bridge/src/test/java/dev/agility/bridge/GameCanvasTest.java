/*
 * The canvas on the stand-in's printing graphics: rounded corners from the inset table, sizes that
 * collapse to nothing, and the item cache, which keeps the sixteen newest stacks.
 */
package dev.agility.bridge;

import dev.agility.api.ItemView;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GameCanvasTest {
    private final GameCanvas canvas = new GameCanvas();

    private List<String> drawn(Runnable drawing) {
        PrintStream out = System.out;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        System.setOut(new PrintStream(lines, true));
        try {
            canvas.begin(new GuiGraphicsExtractor(320, 240));
            drawing.run();
            canvas.end();
        } finally {
            System.setOut(out);
        }
        return lines.toString().lines().toList();
    }

    @Test
    void roundsCornersRowByRow() {
        assertEquals(List.of("draw fill 0 2 10 4 #ff00ff00",
                "draw fill 1 0 9 1 #ff00ff00", "draw fill 1 5 9 6 #ff00ff00",
                "draw fill 0 1 10 2 #ff00ff00", "draw fill 0 4 10 5 #ff00ff00"),
                drawn(() -> canvas.roundedRect(0, 0, 10, 6, 2, 0xFF00FF00)));
        assertEquals(List.of("draw fill 5 5 8 6 #ffffffff", "draw fill 5 6 8 7 #ffffffff"),
                drawn(() -> canvas.roundedRect(5, 5, 3, 2, 4, -1)));
    }

    @Test
    void drawsNothingForCollapsedSizes() {
        assertEquals(List.of(), drawn(() -> {
            canvas.fill(0, 0, 0, 5, -1);
            canvas.fill(0, 0, 5, -1, -1);
            canvas.roundedRect(0, 0, 0, 8, 3, -1);
            canvas.item(ItemView.EMPTY, 0, 0);
        }));
    }

    @Test
    void cachesTheSixteenNewestStacks() throws ReflectiveOperationException {
        List<String> lines = drawn(() -> {
            for (int count = 1; count <= 17; count++) canvas.item(new ItemView("minecraft:stone", "Stone", count, 0, 0), 0, 0);
            canvas.item(new ItemView("diamond_sword", "Sword", 1, 7, 1561), 4, 5);
        });
        assertEquals("draw item minecraft:diamond_sword x1 damage 7/1561 4 5", lines.getLast());
        Field field = GameCanvas.class.getDeclaredField("items");
        field.setAccessible(true);
        Map<?, ?> items = (Map<?, ?>) field.get(canvas);
        assertEquals(16, items.size());
        assertEquals(new ItemView("minecraft:stone", "Stone", 3, 0, 0), items.keySet().iterator().next());
    }
}
