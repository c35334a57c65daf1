/*
 * The captured locals at an instruction site, by slot. setLocal writes a value back into the
 * method; it refuses a value that does not fit the slot's type, and discardChanges restores the
 * captured values.
 */
package dev.agility.api.transform;

import java.lang.invoke.MethodType;

public final class InstructionContext {
    private final Object instance;
    private final int[] slots;
    private final Object[] captured;
    private final Object[] values;
    private final Class<?>[] types;

    public InstructionContext(Object instance, int[] slots, Object[] values, Class<?>[] types) {
        this.instance = instance;
        this.slots = slots;
        this.captured = values.clone();
        this.values = values;
        this.types = types;
    }

    public Object instance() {
        return instance;
    }

    public Object local(int slot) {
        return values[index(slot)];
    }

    public void setLocal(int slot, Object value) {
        int index = index(slot);
        Class<?> type = types[index];
        // Primitive slots take exactly their wrapper, so an Integer is refused for a long.
        boolean fits = type.isPrimitive()
                ? value != null && MethodType.methodType(type).wrap().returnType() == value.getClass()
                : value == null || type.isInstance(value);
        if (!fits) {
            throw new IllegalArgumentException("Local " + slot + " holds " + type.getName() + "; got "
                    + (value == null ? "null" : value.getClass().getName()));
        }
        values[index] = value;
    }

    public void discardChanges() {
        System.arraycopy(captured, 0, values, 0, values.length);
    }

    private int index(int slot) {
        for (int index = 0; index < slots.length; index++) {
            if (slots[index] == slot) {
                return index;
            }
        }
        throw new IllegalArgumentException("Local " + slot + " was not captured");
    }
}
