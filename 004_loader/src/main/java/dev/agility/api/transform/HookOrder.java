/*
 * A hook's priority in its method: higher runs first; DEFAULT is 0.
 */
package dev.agility.api.transform;

public record HookOrder(int priority) {
    public static final HookOrder DEFAULT = new HookOrder(0);
}
