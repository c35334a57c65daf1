/*
 * Replaces an argument or a return value; a result of the wrong type is refused and the original kept.
 */
package dev.agility.api.transform;

@FunctionalInterface
public interface ValueModifier {
    Object modify(Object value) throws Exception;
}
