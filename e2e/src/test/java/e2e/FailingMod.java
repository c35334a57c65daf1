/*
 * Test mod: a failing callback of every kind on its side, beside a healthy tick callback.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.Environment;
import dev.agility.api.ModContext;

/**
 * On the server, ServerTest expects each throwing callback to be reported as disabled, while the
 * healthy tick callback keeps printing its tick.
 */
public final class FailingMod implements AgilityMod {
    /**
     * Declared boolean so the same call fits callbacks that must return a value, such as the
     * packet and key callbacks, as well as void ones; it never returns normally.
     */
    private static boolean fail() {
        throw new IllegalStateException("broken");
    }

    @Override
    public void onInitialize(ModContext context) {
        context.everyTicks("tick", 1, tick -> fail());
        context.everyTicks("healthy", 1, tick -> System.out.println("[healthy] " + tick));
        context.onPacket("packet", event -> fail());
        // The early return keeps the client-only registrations below off the server.
        if (context.environment() == Environment.SERVER) {
            context.onPlayerJoin("join", player -> fail());
            context.onPlayerLeave("leave", player -> fail());
            context.onServerStopping("stopping", () -> fail());
            return;
        }
        context.afterFrame("frame", () -> fail());
        context.onHud("hud", canvas -> fail());
        context.onKey("key", (key, scancode, action, modifiers) -> fail());
        context.onWorldChange("world", inWorld -> fail());
        context.onWorldRender("world-render", event -> fail());
        context.onEntityRender("entity-render", event -> fail());
    }
}
