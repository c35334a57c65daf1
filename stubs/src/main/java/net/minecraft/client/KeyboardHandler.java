/*
 * Stand-in of the game (not the game): a key event from the window. An open screen gets presses
 * and repeats; otherwise the game takes the key.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class KeyboardHandler {
    public void keyPress(long window, int action, KeyEvent event) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            System.out.println("game key " + event.key() + " action " + action);
        } else if (action != InputConstants.RELEASE) {
            System.out.println("screen " + screen.getTitle().getString()
                    + (screen.keyPressed(event) ? " handled" : " ignored") + " key " + event.key());
        }
    }
}
