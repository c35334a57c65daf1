/*
 * Calls one method, private ones included; the instance is ignored for a static method.
 */
package dev.agility.api.transform;

public interface MethodInvoker {
    Object invoke(Object instance, Object... arguments) throws Throwable;
}
