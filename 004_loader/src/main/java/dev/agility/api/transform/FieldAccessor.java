/*
 * Reads and writes one field, private ones included; the instance is ignored for a static field.
 */
package dev.agility.api.transform;

public interface FieldAccessor {
    Object get(Object instance);
    void set(Object instance, Object value);
}
