/*
 * Test mod: a tick callback every three ticks that closes itself at tick 9, and world changes.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ModContext;
import dev.agility.api.Subscription;

public final class TickMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) {
        Subscription[] every = new Subscription[1];
        every[0] = context.everyTicks("every", 3, tick -> {
            System.out.println("[tick] " + tick);
            if (tick >= 9) every[0].close();
        });
        context.onWorldChange("world", inWorld -> System.out.println("[world] " + inWorld));
        context.afterFrame("frame", () -> System.out.println("[frame]"));
    }
}
