/*
 * Wraps an API ClientScreen as a game Screen. Rendering and input are forwarded to the delegate,
 * and the screen records which screen to restore when it closes. Each wrapper owns its own canvas,
 * which is attached only for the length of one render call.
 */
package dev.agility.bridge;

import dev.agility.api.ui.ClientScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class GameScreen extends Screen {
    final ClientScreen delegate;
    /**
     * This is the screen restored by onClose. It may be null.
     */
    final Screen previous;
    private final GameCanvas canvas = new GameCanvas();

    GameScreen(ClientScreen delegate, Screen previous) {
        super(Component.literal(delegate.title()));
        this.delegate = delegate;
        this.previous = previous;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        canvas.begin(graphics);
        // The finally block releases the graphics even if the delegate's render throws.
        try {
            delegate.render(canvas, mouseX, mouseY, partialTick);
        } finally {
            canvas.end();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(previous);
    }

    @Override
    public void removed() {
        // The delegate is told about every removal, including when another screen replaces this
        // one.
        delegate.closed();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys the delegate does not consume fall through to the base Screen handling.
        return delegate.keyPressed(GameCompat.key(event), GameCompat.scancode(event), GameCompat.modifiers(event))
                || super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Mouse events go only to the delegate, so the delegate's result is the whole answer.
        return delegate.mouseClicked(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return delegate.mouseReleased(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return delegate.mouseDragged(event.x(), event.y(), event.button(), deltaX, deltaY);
    }
}
