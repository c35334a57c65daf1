/*
 * Test mod: tells whether its class loader sees another mod's class, and defines a copy of itself
 * without a name, which the agent's transformer lets through.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ModContext;

import java.io.InputStream;

public final class IsolationMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) throws Exception {
        try {
            Class.forName("e2e.TickMod", false, getClass().getClassLoader());
            System.out.println("[isolation] " + context.modId() + " sees TickMod");
        } catch (ClassNotFoundException hidden) {
            System.out.println("[isolation] " + context.modId() + " cannot see TickMod");
        }
        byte[] code;
        try (InputStream input = IsolationMod.class.getResourceAsStream("IsolationMod.class")) {
            code = input.readAllBytes();
        }
        Class<?> nameless = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(null, code, 0, code.length);
            }
        }.define();
        System.out.println("[isolation] " + context.modId() + " defined " + nameless.getName());
    }
}
