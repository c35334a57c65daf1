/*
 * Static helpers read the running client's current screen, HUD-hidden flag, held keys and
 * key-event fields, giving the package one place to reach them.
 */
package dev.agility.bridge;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

final class GameCompat {
    private GameCompat() {}

    static Screen screen() { return Minecraft.getInstance().screen; }
    static boolean hudHidden() { return Minecraft.getInstance().options.hideGui; }

    static boolean keyDown(int keyCode) {
        // Codes outside space to the last GLFW key report not pressed without polling the window,
        // so -1 returns false.
        if (keyCode < GLFW.GLFW_KEY_SPACE || keyCode > GLFW.GLFW_KEY_LAST) return false;
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), keyCode);
    }

    static int key(KeyEvent event) { return event.key(); }
    static int scancode(KeyEvent event) { return event.scancode(); }
    /**
     * Returns its argument unchanged.
     */
    static int action(int action) { return action; }
    static int modifiers(KeyEvent event) { return event.modifiers(); }
}
