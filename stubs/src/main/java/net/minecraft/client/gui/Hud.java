/*
 * Stand-in of the game (not the game): the in-game overlay. The stand-in draws none of its own.
 */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

public final class Hud {
    public boolean isHidden() {
        return Minecraft.getInstance().options.hideGui;
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }
}
