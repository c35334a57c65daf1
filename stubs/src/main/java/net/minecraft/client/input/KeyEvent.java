/*
 * Stand-in of the game (not the game): a key event; keycode() and scancode() both give the scancode.
 */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public int keycode() {
        return scancode;
    }
}
