/*
 * Stand-in of the game (not the game): the title screen, which draws the version label.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(Minecraft.getInstance().font, "Minecraft " + SharedConstants.VERSION, 2,
                graphics.guiHeight() - 10, 0xFFFFFFFF);
    }
}
