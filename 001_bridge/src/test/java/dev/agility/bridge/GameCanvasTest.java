/*
 * The canvas on the stand-in's printing graphics: rounded corners from the inset table, and sizes
 * that collapse to nothing.
 */
package dev.agility.bridge;

import dev.agility.api.ItemView;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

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
        // Expected order for a 10x6 box with radius 2: the band between the corner rows (y 2 to 4)
        // first, then rows 0 and 5 inset by 1, then rows 1 and 4 inset by 0.
        assertEquals(List.of("draw fill 0 2 10 4 #ff00ff00",
                "draw fill 1 0 9 1 #ff00ff00", "draw fill 1 5 9 6 #ff00ff00",
                "draw fill 0 1 10 2 #ff00ff00", "draw fill 0 4 10 5 #ff00ff00"),
                drawn(() -> canvas.roundedRect(0, 0, 10, 6, 2, 0xFF00FF00)));
        // A radius of 4 on a box only 2 high is expected to give plain full-width rows, and -1
        // prints as #ffffffff.
        assertEquals(List.of("draw fill 5 5 8 6 #ffffffff", "draw fill 5 6 8 7 #ffffffff"),
                drawn(() -> canvas.roundedRect(5, 5, 3, 2, 4, -1)));
    }

    @Test
    void drawsNothingForCollapsedSizes() {
        // Zero or negative width or height, and an empty item, must print no lines at all.
        assertEquals(List.of(), drawn(() -> {
            canvas.fill(0, 0, 0, 5, -1);
            canvas.fill(0, 0, 5, -1, -1);
            canvas.roundedRect(0, 0, 0, 8, 3, -1);
            canvas.item(ItemView.EMPTY, 0, 0);
        }));
    }
}
