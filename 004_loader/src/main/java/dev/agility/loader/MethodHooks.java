/*
 * Supplies the static targets that rewritten bytecode calls, each with an integer id that indexes
 * a shared array of Dispatch entries. install swaps the whole array at once. Each entry point
 * forwards to the matching function of the entry at that id and hands its result straight back to
 * the injected code.
 */
package dev.agility.loader;

import dev.agility.api.transform.InjectionContext;
import dev.agility.api.transform.InstructionContext;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/** Injected call target for observer, modifier, injection, capture and redirect hooks. */
public final class MethodHooks {
    /**
     * There is one entry per hook id, and only the function matching the injected call kind is
     * ever used. The three-argument constructor leaves capture and redirect null, so ids used by
     * capture or redirect need the five-argument form.
     */
    record Dispatch(Runnable observer, UnaryOperator<Object> modifier,
                    BiFunction<Object, Object[], InjectionContext> injection,
                    Consumer<InstructionContext> capture,
                    BiFunction<Object, Object[], RedirectResult> redirect) {
        Dispatch(Runnable observer, UnaryOperator<Object> modifier,
                 BiFunction<Object, Object[], InjectionContext> injection) {
            this(observer, modifier, injection, null, null);
        }
    }

    public record RedirectResult(boolean replaced, Object value) {
    }

    /**
     * Until install runs, the array is empty, and every entry point throws
     * ArrayIndexOutOfBoundsException for any id.
     */
    private static volatile Dispatch[] callbacks = new Dispatch[0];

    private MethodHooks() {
    }

    /**
     * The array is copied, so later edits to the caller's array have no effect. Readers see either
     * the old array or the new one, never a mix.
     */
    static void install(Dispatch[] dispatches) {
        callbacks = dispatches.clone();
    }

    /**
     * The same context object the callback may have changed is returned, so the injected code
     * reads the callback's edits from it.
     */
    public static InstructionContext capture(int id, Object instance, int[] slots,
                                             Object[] values, Class<?>[] types) {
        InstructionContext context = new InstructionContext(instance, slots, values, types);
        callbacks[id].capture().accept(context);
        return context;
    }

    /**
     * The callback's RedirectResult tells the injected code whether it replaced the call and what
     * value to use.
     */
    public static RedirectResult redirect(int id, Object instance, Object[] arguments) {
        return callbacks[id].redirect().apply(instance, arguments);
    }

    public static void invoke(int id) {
        callbacks[id].observer().run();
    }

    public static Object modify(Object value, int id) {
        return callbacks[id].modifier().apply(value);
    }

    public static InjectionContext enter(int id, Object instance, Object[] arguments) {
        return callbacks[id].injection().apply(instance, arguments);
    }
}
