/*
 * Runs at the start of a method and may cancel it.
 */
package dev.agility.api.transform;

@FunctionalInterface
public interface InjectionCallback {
    void inject(InjectionContext context) throws Exception;
}
