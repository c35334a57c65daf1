/*
 * Stand-in of the game (not the game): mouse buttons held down, and clicks, releases and drags
 * handed to the open screen.
 */
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import java.util.HashSet;
import java.util.Set;

public final class MouseHandler {
    private final Set<Integer> held = new HashSet<>();
    double x;
    double y;

    public boolean isLeftPressed() {
        return held.contains(0);
    }

    public boolean isRightPressed() {
        return held.contains(1);
    }

    public boolean isMiddlePressed() {
        return held.contains(2);
    }

    public void button(int button, boolean press, double x, double y) {
        this.x = x;
        this.y = y;
        if (press) {
            held.add(button);
        } else {
            held.remove(button);
        }
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(x, y, button);
            // Double clicks are never reported here, since the flag is always false; the game sets
            // it when a second press follows the first closely.
            report(screen, (press ? "click " : "release ") + button,
                    press ? screen.mouseClicked(event, false) : screen.mouseReleased(event));
        }
    }

    public void drag(int button, double x, double y, double deltaX, double deltaY) {
        this.x = x;
        this.y = y;
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            report(screen, "drag " + button, screen.mouseDragged(new MouseButtonEvent(x, y, button), deltaX, deltaY));
        }
    }

    private static void report(Screen screen, String what, boolean handled) {
        System.out.println("screen " + screen.getTitle().getString() + (handled ? " handled " : " ignored ") + what);
    }
}
