/*
 * What an injection sees at the start of a method: the instance (null for a static method) and the
 * arguments. cancel skips the method's body and returns the given value instead.
 */
package dev.agility.api.transform;

public final class InjectionContext {
    private final Object instance;
    private final Object[] arguments;
    private boolean cancelled;
    private Object returnValue;

    public InjectionContext(Object instance, Object[] arguments) {
        this.instance = instance;
        this.arguments = arguments;
    }

    public Object instance() {
        return instance;
    }

    public Object[] arguments() {
        return arguments.clone();
    }

    public void cancel(Object returnValue) {
        this.cancelled = true;
        this.returnValue = returnValue;
    }

    public boolean cancelled() {
        return cancelled;
    }

    public Object returnValue() {
        return returnValue;
    }
}
