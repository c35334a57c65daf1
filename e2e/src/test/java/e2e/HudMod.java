/*
 * Test mod: draws on the HUD with every Canvas member, and opens a screen on the M key.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ArmorSlot;
import dev.agility.api.ModContext;
import dev.agility.api.ui.Canvas;
import dev.agility.api.ui.ClientScreen;

/**
 * On each HUD callback it prints the canvas size and a text width, then draws with fill,
 * roundedRect, text and item, the last showing the head armor slot.
 */
public final class HudMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) {
        context.onHud("hud", canvas -> {
            System.out.println("[hud] " + canvas.width() + "x" + canvas.height() + " text " + canvas.textWidth("abc"));
            canvas.fill(1, 2, 3, 4, 0xFF00FF00);
            canvas.roundedRect(0, 0, 10, 6, 3, 0xFFFF0000);
            canvas.text("hi", 5, 6, 0xFFFFFFFF);
            canvas.item(context.client().armor(ArmorSlot.HEAD), 7, 8);
        });
        context.onKey("menu", (key, scancode, action, modifiers) -> {
            // 77 is the M key; any other key returns false and stays unconsumed.
            if (key != 77) return false;
            context.client().openScreen(new ClientScreen() {
                public String title() {
                    return "menu";
                }

                // An empty render: the screen only has to open, and it draws nothing.
                public void render(Canvas canvas, int mouseX, int mouseY, float partialTick) {
                }
            });
            return true;
        });
    }
}
