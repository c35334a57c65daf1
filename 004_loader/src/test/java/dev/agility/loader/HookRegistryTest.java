/*
 * Method hooks woven into a small class: HEAD and RETURN observers in priority order, an injection
 * that cancels with a return value, argument and return modifiers, refused replacements of the
 * wrong type, and the conflicts between hooks that modify one method.
 */
package dev.agility.loader;

import dev.agility.api.transform.HookOrder;
import dev.agility.api.transform.HookPoint;
import dev.agility.api.transform.MethodTarget;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HookRegistryTest {
    static final MethodTarget ADD = new MethodTarget("fixture.Target", "add", "(II)I");
    static final MethodTarget GREET = new MethodTarget("fixture.Target", "greet", "(Ljava/lang/String;)Ljava/lang/String;");
    private final List<String> calls = new ArrayList<>();

    @Test
    void runsHeadAndReturnHooksByPriority() throws Exception {
        HookRegistry hooks = new HookRegistry();
        hooks.register("mod/low", ADD, HookPoint.HEAD, new HookOrder(-1), () -> calls.add("low"));
        hooks.register("mod/return", ADD, HookPoint.RETURN, () -> calls.add("return"));
        hooks.register("mod/high", ADD, HookPoint.HEAD, new HookOrder(5), () -> calls.add("high"));
        assertEquals(5, new Woven(hooks).call("add", 2, 3));
        assertEquals(List.of("high", "low", "return"), calls);
        assertThrows(IllegalStateException.class, () -> hooks.register("mod/late", ADD, HookPoint.HEAD, () -> { }));
    }

    @Test
    void cancelsAndModifiesValues() throws Exception {
        HookRegistry hooks = new HookRegistry();
        hooks.registerInjection("mod/silence", GREET, context -> {
            if (context.arguments()[0].equals("nobody")) context.cancel("silence");
        });
        hooks.registerReturn("mod/shout", GREET, value -> ((String) value).toUpperCase());
        hooks.registerArgument("mod/plus", ADD, 1, value -> (Integer) value + 100);
        hooks.registerArgument("mod/wrong", ADD, 1, value -> "two");
        hooks.registerReturn("mod/long", ADD, new HookOrder(1), value -> 1L);
        Woven woven = new Woven(hooks);
        assertEquals("silence", woven.call("greet", "nobody"));
        assertEquals("HELLO YOU", woven.call("greet", "you"));
        assertEquals(105, woven.call("add", 2, 3));
        assertEquals(105, woven.call("add", 2, 3));
        assertTrue(hooks.profiles().stream().anyMatch(hook -> hook.name().equals("wrong") && !hook.active()));
        assertEquals(List.of("mod/silence and mod/shout", "mod/plus and mod/wrong"),
                hooks.conflicts().stream().map(conflict -> conflict.substring(0, conflict.indexOf(" both"))).toList());
        assertTrue(hooks.diagnostics().contains("{\"name\":\"mod/plus\",\"target\":\"" + ADD + "\",\"kind\":\"ARGUMENT\","
                + "\"point\":\"HEAD\",\"priority\":0,\"site\":null,\"argumentIndex\":1,"), hooks.diagnostics());
    }

    @Test
    void refusesHooksThatCannotWeave() {
        HookRegistry hooks = new HookRegistry();
        assertThrows(IllegalArgumentException.class, () -> hooks.registerArgument("mod/a", ADD, 2, value -> value));
        assertThrows(IllegalArgumentException.class, () -> hooks.register("mod/b",
                new MethodTarget("java.lang.String", "length", "()I"), HookPoint.HEAD, () -> { }));
        hooks.register("mod/c", new MethodTarget("fixture.Target", "missing", "()V"), HookPoint.HEAD, () -> { });
        assertThrows(IllegalArgumentException.class, () -> new Woven(hooks));
    }
}
