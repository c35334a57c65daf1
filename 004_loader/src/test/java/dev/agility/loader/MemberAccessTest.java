/*
 * Accessors and invokers on private, static and final members of a small class, and the owners
 * they refuse.
 */
package dev.agility.loader;

import dev.agility.api.transform.FieldAccessor;
import dev.agility.api.transform.FieldTarget;
import dev.agility.api.transform.MethodTarget;

import fixture.Target;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MemberAccessTest {
    @Test
    void readsAndWritesFields() {
        Target target = new Target();
        // count is an int field of Target, written and read here on an instance.
        FieldAccessor count = MemberAccess.accessor(new FieldTarget("fixture.Target", "count", "I"));
        count.set(target, 40);
        assertEquals(40, count.get(target));
        // steps now reflects the count of 40 that was just set.
        assertEquals(44L, target.steps());
        FieldAccessor label = MemberAccess.accessor(new FieldTarget("fixture.Target", "label", "Ljava/lang/String;"));
        // label is written with a null instance, as a static field.
        label.set(null, "changed");
        // describe shows the new static label.
        assertEquals("7 changed", target.describe());
        // Setting name fails with IllegalArgumentException, but only at the set call.
        assertThrows(IllegalArgumentException.class, () -> MemberAccess.accessor(
                new FieldTarget("fixture.Target", "name", "Ljava/lang/String;")).set(target, "other"));
        // The long descriptor does not match the int field, so the get is refused.
        assertThrows(IllegalArgumentException.class, () -> MemberAccess.accessor(
                new FieldTarget("fixture.Target", "count", "J")).get(target));
        // An owner in the loader's own package is refused when the accessor is created.
        assertThrows(IllegalArgumentException.class, () -> MemberAccess.accessor(
                new FieldTarget("dev.agility.loader.Engine", "tick", "J")));
    }

    @Test
    void callsPrivateMethods() throws Throwable {
        // Calling the private secret method with 21 returns 42.
        assertEquals(42, MemberAccess.invoker(new MethodTarget("fixture.Target", "secret", "(I)I")).invoke(new Target(), 21));
        // A descriptor that matches no method surfaces as NoSuchMethodException.
        assertThrows(NoSuchMethodException.class, () -> MemberAccess.invoker(
                new MethodTarget("fixture.Target", "secret", "(J)I")).invoke(new Target(), 21L));
        // An owner from the JDK is refused when the invoker is created.
        assertThrows(IllegalArgumentException.class, () -> MemberAccess.invoker(new MethodTarget("java.lang.Math", "abs", "(I)I")));
    }
}
