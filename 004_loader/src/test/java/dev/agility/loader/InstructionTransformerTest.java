/*
 * Instruction-site hooks woven into a small class: every site kind with its shift and ordinal,
 * captured locals read and written back, redirected calls and field reads, and the sites that are
 * refused.
 */
package dev.agility.loader;

import dev.agility.api.transform.FieldTarget;
import dev.agility.api.transform.HookOrder;
import dev.agility.api.transform.InjectionSite;
import dev.agility.api.transform.InjectionSite.FieldOperation;
import dev.agility.api.transform.LocalCapture;
import dev.agility.api.transform.MethodTarget;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InstructionTransformerTest {
    static final MethodTarget STEPS = new MethodTarget("fixture.Target", "steps", "()J");
    static final MethodTarget DESCRIBE = new MethodTarget("fixture.Target", "describe", "()Ljava/lang/String;");
    static final MethodTarget MAX = new MethodTarget("java.lang.Math", "max", "(II)I");
    static final FieldTarget COUNT = new FieldTarget("fixture.Target", "count", "I");
    static final FieldTarget LABEL = new FieldTarget("fixture.Target", "label", "Ljava/lang/String;");
    private final List<String> calls = new ArrayList<>();

    private void site(HookRegistry hooks, String name, InjectionSite site) {
        hooks.registerSite("mod/" + name, STEPS, site, HookOrder.DEFAULT, () -> calls.add(name));
    }

    @Test
    void runsHooksAtEachSiteKind() throws Exception {
        HookRegistry hooks = new HookRegistry();
        site(hooks, "tail", InjectionSite.tail());
        site(hooks, "return", InjectionSite.returns());
        site(hooks, "second-max", InjectionSite.invoke(MAX).withOrdinal(1));
        site(hooks, "after-write", InjectionSite.field(COUNT, FieldOperation.WRITE).after());
        site(hooks, "read", InjectionSite.field(COUNT, FieldOperation.READ));
        site(hooks, "ten", InjectionSite.constant(10));
        site(hooks, "head", InjectionSite.head());
        assertEquals(12L, new Woven(hooks).call("steps"));
        assertEquals(List.of("head", "read", "after-write", "read", "ten", "second-max", "tail", "return"), calls);
    }

    @Test
    void readsAndWritesCapturedLocals() throws Exception {
        HookRegistry hooks = new HookRegistry();
        hooks.registerCapture("mod/step", STEPS, InjectionSite.field(COUNT, FieldOperation.READ).withOrdinal(0),
                List.of(new LocalCapture(1, "I")), HookOrder.DEFAULT, context -> {
                    calls.add("step " + context.local(1));
                    assertThrows(IllegalArgumentException.class, () -> context.setLocal(1, 7L));
                    context.setLocal(1, 20);
                });
        hooks.registerCapture("mod/flag", new MethodTarget("fixture.Target", "flag", "(Z)I"), InjectionSite.head(),
                List.of(new LocalCapture(1, "Z")), HookOrder.DEFAULT, context -> calls.add("flag " + context.local(1)));
        Woven woven = new Woven(hooks);
        assertEquals(40L, woven.call("steps"));
        assertEquals(1, woven.call("flag", true));
        assertEquals(List.of("step 2", "flag 1"), calls);
    }

    @Test
    void redirectsCallsAndFieldReads() throws Exception {
        HookRegistry hooks = new HookRegistry();
        hooks.registerRedirect("mod/max", STEPS, InjectionSite.invoke(MAX), HookOrder.DEFAULT,
                context -> (Integer) context.arguments()[0] + (Integer) context.arguments()[1]);
        hooks.registerRedirect("mod/label", DESCRIBE, InjectionSite.field(LABEL, FieldOperation.READ).withOrdinal(1),
                HookOrder.DEFAULT, context -> "redirected");
        Woven woven = new Woven(hooks);
        assertEquals(15L, woven.call("steps"));
        assertEquals("5 redirected", woven.call("describe"));
    }

    @Test
    void refusesSitesThatCannotApply() {
        HookRegistry after = new HookRegistry();
        assertThrows(IllegalArgumentException.class, () -> after.registerRedirect("mod/after", STEPS,
                InjectionSite.invoke(MAX).after(), HookOrder.DEFAULT, context -> 0));
        HookRegistry twice = new HookRegistry();
        twice.registerRedirect("mod/one", STEPS, InjectionSite.invoke(MAX), HookOrder.DEFAULT, context -> 0);
        twice.registerRedirect("mod/two", STEPS, InjectionSite.invoke(MAX).withOrdinal(0), HookOrder.DEFAULT, context -> 0);
        assertThrows(IllegalArgumentException.class, () -> new Woven(twice));
        HookRegistry missing = new HookRegistry();
        site(missing, "third-max", InjectionSite.invoke(MAX).withOrdinal(2));
        assertThrows(IllegalArgumentException.class, () -> new Woven(missing));
    }
}
