/*
 * A redirected call or field access: the receiver (null when static) and the arguments, or the
 * value being written.
 */
package dev.agility.api.transform;

public record RedirectContext(Object receiver, Object[] arguments) {
}
