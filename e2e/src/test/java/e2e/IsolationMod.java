/*
 * Test mod: tells whether its class loader sees another mod's class.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ModContext;

public final class IsolationMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) {
        try {
            Class.forName("e2e.TickMod", false, getClass().getClassLoader());
            System.out.println("[isolation] " + context.modId() + " sees TickMod");
        } catch (ClassNotFoundException hidden) {
            System.out.println("[isolation] " + context.modId() + " cannot see TickMod");
        }
    }
}
