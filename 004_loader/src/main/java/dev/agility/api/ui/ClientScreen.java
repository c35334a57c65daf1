/*
 * A mod's own screen. It renders through a Canvas and gets keys (GLFW numbers) and mouse input;
 * an input method returns true when it handled the input. closed runs when the screen is removed.
 */
package dev.agility.api.ui;

public interface ClientScreen {
    String title();

    void render(Canvas canvas, int mouseX, int mouseY, float partialTick);

    default void closed() {
    }

    default boolean keyPressed(int key, int scancode, int modifiers) {
        return false;
    }

    default boolean mouseClicked(double x, double y, int button) {
        return false;
    }

    default boolean mouseReleased(double x, double y, int button) {
        return false;
    }

    default boolean mouseDragged(double x, double y, int button, double deltaX, double deltaY) {
        return false;
    }
}
