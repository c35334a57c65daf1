/*
 * Stand-in of the game (not the game): key actions and the held-key query, by the window or on the
 * game's own window. Key codes are whatever the game was given.
 */
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public final class InputConstants {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public static boolean isKeyDown(int key) {
        return isKeyDown(Minecraft.getInstance().getWindow(), key);
    }
}
