/*
 * Entry points that game-side hooks call to forward key presses, HUD rendering, the version label
 * and incoming packets to the loader's ClientHooks. beginHud must run before hud in each frame,
 * because hud draws on the canvas that beginHud attached and then always detaches it.
 */
package dev.agility.bridge;

import dev.agility.loader.Branding;
import dev.agility.loader.ClientHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

public final class GameHooks {
    /**
     * A single canvas is reused for every HUD frame.
     */
    private static final GameCanvas HUD = new GameCanvas();

    private GameHooks() {
    }

    public static boolean key(KeyEvent event, int action) {
        return ClientHooks.key(GameCompat.key(event), GameCompat.scancode(event),
                GameCompat.action(action), GameCompat.modifiers(event));
    }

    public static void beginHud(GuiGraphicsExtractor graphics) {
        HUD.begin(graphics);
    }

    public static void hud() {
        try {
            // The HUD is skipped when there is no world, when any screen is open, or when the HUD
            // is hidden.
            if (Minecraft.getInstance().level == null || GameCompat.screen() != null || GameCompat.hudHidden())
                return;

            ClientHooks.hud(HUD);
        } finally {
            // This runs even on the early return or an exception, so the frame's graphics are
            // never kept after the frame ends.
            HUD.end();
        }
    }

    public static void version(GuiGraphicsExtractor graphics, Font font, String value, int x, int y, int color) {
        graphics.text(font, Branding.versionLabel(value), x, y, color);
    }

    public static boolean packet(Object connection, Object packet, boolean outbound) {
        // Only connections that receive clientbound packets are passed on. In every other case the
        // result is false and ClientHooks.packet is not called.
        return ((Connection) connection).getReceiving() == PacketFlow.CLIENTBOUND
                && ClientHooks.packet(connection, packet, outbound);
    }
}
