/*
 * Test mod: two key callbacks; the first consumes G.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ModContext;

public final class KeyMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) {
        // Registered first, so it is offered each key before "second".
        context.onKey("first", (key, scancode, action, modifiers) -> {
            System.out.println("[key] first " + key + " " + scancode + " " + action + " " + modifiers);
            // Returning true for 71, the G key, consumes it, so the second callback is not
            // expected to see G.
            return key == 71;
        });
        context.onKey("second", (key, scancode, action, modifiers) -> {
            System.out.println("[key] second " + key);
            return false;
        });
    }
}
