/*
 * Where a method hook runs: at the start of the method or before each of its returns.
 */
package dev.agility.api.transform;

public enum HookPoint {
    HEAD,
    RETURN
}
