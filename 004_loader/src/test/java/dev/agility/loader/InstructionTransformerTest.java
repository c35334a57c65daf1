/*
 * Instruction-site hooks woven into a small class: captured locals read and written back, also
 * before a constructor's super call, and the sites that are refused.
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
    static final MethodTarget MAX = new MethodTarget("java.lang.Math", "max", "(II)I");
    static final FieldTarget COUNT = new FieldTarget("fixture.Target", "count", "I");
    private final List<String> calls = new ArrayList<>();

    @Test
    void readsAndWritesCapturedLocals() throws Exception {
        HookRegistry hooks = new HookRegistry();
        // Fires at the first read of the count field inside steps. It captures local slot 1 as an
        // int.
        hooks.registerCapture("mod/step", STEPS, InjectionSite.field(COUNT, FieldOperation.READ).withOrdinal(0),
                List.of(new LocalCapture(1, "I")), HookOrder.DEFAULT, context -> {
                    calls.add("step " + context.local(1));
                    // Writing a long into a slot captured as int is refused.
                    assertThrows(IllegalArgumentException.class, () -> context.setLocal(1, 7L));
                    // The hook writes 20 back into the slot, and the woven code continues with
                    // that value.
                    context.setLocal(1, 20);
                });
        // Slot 1 of flag holds its boolean argument. The call logged below shows it read as the
        // int 1 for true.
        hooks.registerCapture("mod/flag", new MethodTarget("fixture.Target", "flag", "(Z)I"), InjectionSite.head(),
                List.of(new LocalCapture(1, "Z")), HookOrder.DEFAULT, context -> calls.add("flag " + context.local(1)));
        // A head hook on a constructor runs before the super call, so no instance exists yet.
        hooks.registerCapture("mod/init", new MethodTarget("fixture.Target", "<init>", "()V"), InjectionSite.head(),
                List.of(), HookOrder.DEFAULT, context -> calls.add("init " + context.instance()));
        Woven woven = new Woven(hooks);
        // Expected result of steps with the captured local rewritten to 20.
        assertEquals(40L, woven.call("steps"));
        assertEquals(1, woven.call("flag", true));
        // The constructor hook fired first, with a null instance.
        assertEquals(List.of("init null", "step 2", "flag 1"), calls);
    }

    @Test
    void refusesSitesThatCannotApply() {
        // A redirect cannot use an after site, and this is refused at registration.
        HookRegistry after = new HookRegistry();
        assertThrows(IllegalArgumentException.class, () -> after.registerRedirect("mod/after", STEPS,
                InjectionSite.invoke(MAX).after(), HookOrder.DEFAULT, context -> 0));
        HookRegistry twice = new HookRegistry();
        // No ordinal covers every Math.max call, which overlaps the next redirect's ordinal 0. Two
        // redirects on one call are refused when the class is woven.
        twice.registerRedirect("mod/one", STEPS, InjectionSite.invoke(MAX), HookOrder.DEFAULT, context -> 0);
        twice.registerRedirect("mod/two", STEPS, InjectionSite.invoke(MAX).withOrdinal(0), HookOrder.DEFAULT, context -> 0);
        assertThrows(IllegalArgumentException.class, () -> new Woven(twice));
        HookRegistry missing = new HookRegistry();
        // Ordinal 2 means the third Math.max call in steps. The site is not found when weaving, so
        // weaving fails.
        missing.registerSite("mod/third-max", STEPS, InjectionSite.invoke(MAX).withOrdinal(2), HookOrder.DEFAULT, () -> { });
        assertThrows(IllegalArgumentException.class, () -> new Woven(missing));
    }
}
