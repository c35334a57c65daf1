/*
 * Receives a key event in GLFW numbers. Returning true consumes the key: the game and later
 * callbacks do not see it.
 */
package dev.agility.api;

@FunctionalInterface
public interface KeyCallback {
    boolean onKey(int key, int scancode, int action, int modifiers) throws Exception;
}
