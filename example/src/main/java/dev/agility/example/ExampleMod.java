/*
 * The example mod. On the client it draws a HUD line, answers the G key and reports every second
 * of ticks; on the server it adds /hello and greets joining players.
 */
package dev.agility.example;

import dev.agility.api.AgilityMod;
import dev.agility.api.Environment;
import dev.agility.api.ModContext;

public final class ExampleMod implements AgilityMod {
    /** GLFW_KEY_G and GLFW_PRESS. */
    private static final int KEY_G = 71;
    private static final int PRESS = 1;

    @Override
    public void onInitialize(ModContext context) {
        if (context.environment() == Environment.SERVER) {
            context.registerCommand("hello", 0, (source, arguments) ->
                    source.reply("Hello, " + (arguments.isBlank() ? source.name() : arguments) + "!"));
            context.onPlayerJoin("welcome", player ->
                    context.server().message(player.uuid(), "Welcome to " + context.server().motd() + ", " + player.name()));
            return;
        }
        context.onHud("fps", canvas -> canvas.text("FPS " + context.client().fps(), 4, 4, 0xFFFFFFFF));
        context.onKey("greet", (key, scancode, action, modifiers) -> {
            if (key != KEY_G || action != PRESS) {
                return false;
            }
            System.out.println("[example] Hello from the G key");
            return true;
        });
        context.everyTicks("seconds", 20, tick -> System.out.println("[example] tick " + tick));
    }
}
