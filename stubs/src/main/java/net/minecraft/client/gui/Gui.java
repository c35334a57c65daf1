/*
 * Stand-in of the game (not the game): the GUI layer, holding the HUD and reporting the open screen.
 */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    public final Hud hud = new Hud();

    public Screen screen() {
        return Minecraft.getInstance().screen;
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        hud.render(graphics, deltaTracker);
    }
}
