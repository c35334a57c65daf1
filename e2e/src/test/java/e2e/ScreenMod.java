/*
 * Test mod: the M key opens a screen that draws, reports its input, opens another over itself
 * with O and closes with Escape.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ModContext;
import dev.agility.api.ui.Canvas;
import dev.agility.api.ui.ClientScreen;

public final class ScreenMod implements AgilityMod {
    /**
     * Each nested screen is a new Menu whose title gains a plus, so opening one over "menu" gives
     * "menu+".
     */
    private record Menu(String title, ModContext context) implements ClientScreen {
        public void render(Canvas canvas, int mouseX, int mouseY, float partialTick) {
            canvas.text(title + " " + mouseX + "," + mouseY, 1, 1, 0xFFFFFFFF);
        }

        public void closed() {
            System.out.println("[screen] " + title + " closed");
        }

        public boolean keyPressed(int key, int scancode, int modifiers) {
            // 79 is the O key and 256 is Escape; O opens another Menu over this one, and Escape
            // closes the current screen.
            if (key == 79) context.client().openScreen(new Menu(title + "+", context));
            if (key == 256) context.client().closeScreen();
            // Only those two keys are reported as handled.
            return key == 79 || key == 256;
        }

        public boolean mouseClicked(double x, double y, int button) {
            // Being a record, this Menu equals any Menu with the same title and context.
            System.out.println("[screen] " + title + " click " + x + " " + y + " " + button + " current "
                    + context.client().isCurrentScreen(this) + " open " + context.client().screenOpen());
            return true;
        }

        public boolean mouseReleased(double x, double y, int button) {
            System.out.println("[screen] " + title + " release " + button);
            return true;
        }

        public boolean mouseDragged(double x, double y, int button, double deltaX, double deltaY) {
            System.out.println("[screen] " + title + " drag " + deltaX + " " + deltaY);
            // Unlike a click or a release, a drag is reported but not claimed as handled.
            return false;
        }
    }

    @Override
    public void onInitialize(ModContext context) {
        context.onKey("open", (key, scancode, action, modifiers) -> {
            // 77 is the M key; other keys pass on unconsumed.
            if (key != 77) return false;
            context.client().openScreen(new Menu("menu", context));
            return true;
        });
    }
}
