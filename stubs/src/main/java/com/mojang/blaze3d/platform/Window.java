/*
 * Stand-in of the game (not the game): the game window, which knows which keys are held down.
 */
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final Set<Integer> held = new HashSet<>();

    public long handle() {
        return 1L;
    }

    public void setKey(int key, boolean down) {
        if (down) {
            held.add(key);
        } else {
            held.remove(key);
        }
    }

    boolean isKeyDown(int key) {
        return held.contains(key);
    }
}
