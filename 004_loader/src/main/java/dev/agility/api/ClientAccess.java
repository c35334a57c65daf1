/*
 * Read the client's state and show screens. Calls from any thread but the client thread are refused.
 * Keys are GLFW numbers; mouse buttons are 0 left, 1 right, 2 middle.
 */
package dev.agility.api;

import dev.agility.api.ui.ClientScreen;

public interface ClientAccess {
    int fps();
    boolean inWorld();
    boolean screenOpen();
    boolean isCurrentScreen(ClientScreen screen);
    boolean keyDown(int key);
    boolean mouseDown(int button);
    void openScreen(ClientScreen screen);
    void closeScreen();
    PlayerSnapshot player();
    ItemView armor(ArmorSlot slot);
}
