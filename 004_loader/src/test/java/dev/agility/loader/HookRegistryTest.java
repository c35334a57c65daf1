/*
 * Method hooks that cannot be woven: an argument index past the method's, a JDK class, an injection
 * into a constructor, a method the class lacks, and a registration after the registry is frozen.
 */
package dev.agility.loader;

import dev.agility.api.transform.HookPoint;
import dev.agility.api.transform.MethodTarget;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class HookRegistryTest {
    static final MethodTarget ADD = new MethodTarget("fixture.Target", "add", "(II)I");

    @Test
    void refusesHooksThatCannotWeave() {
        HookRegistry hooks = new HookRegistry();
        assertThrows(IllegalArgumentException.class, () -> hooks.registerArgument("mod/a", ADD, 2, value -> value));
        assertThrows(IllegalArgumentException.class, () -> hooks.register("mod/b",
                new MethodTarget("java.lang.String", "length", "()I"), HookPoint.HEAD, () -> { }));
        assertThrows(IllegalArgumentException.class, () -> hooks.registerInjection("mod/init",
                new MethodTarget("fixture.Target", "<init>", "()V"), injection -> { }));
        hooks.register("mod/c", new MethodTarget("fixture.Target", "missing", "()V"), HookPoint.HEAD, () -> { });
        assertThrows(IllegalArgumentException.class, () -> new Woven(hooks));
        assertThrows(IllegalStateException.class, () -> hooks.register("mod/late", ADD, HookPoint.HEAD, () -> { }));
    }
}
