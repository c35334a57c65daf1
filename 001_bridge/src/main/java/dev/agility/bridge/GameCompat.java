/*
 * Collects the client-side calls whose shape depends on the game's screen and input APIs, so other
 * classes reach them through one place. Key codes, actions and modifiers are converted through
 * KeyCodes before they reach the shared hooks.
 */
package dev.agility.bridge;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

final class GameCompat {
    private GameCompat() {
    }

    static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    static boolean hudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    static boolean keyDown(int key) {
        int sdl = KeyCodes.toSdl(key);
        // A negative result from the conversion is treated as an unmapped key and reported as not
        // held.
        return sdl >= 0 && InputConstants.isKeyDown(sdl);
    }

    static int key(KeyEvent event) {
        return KeyCodes.toGlfw(event.key());
    }

    static int scancode(KeyEvent event) {
        return event.keycode();
    }

    static int action(int action) {
        return KeyCodes.action(action);
    }

    static int modifiers(KeyEvent event) {
        return KeyCodes.modifiers(event.modifiers());
    }
}
