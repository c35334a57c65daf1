/*
 * Replaces a call or field access; its result stands for the original's (null for void).
 */
package dev.agility.api.transform;

@FunctionalInterface
public interface RedirectCallback {
    Object redirect(RedirectContext context) throws Exception;
}
