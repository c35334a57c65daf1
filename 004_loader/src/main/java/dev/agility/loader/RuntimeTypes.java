/*
 * Checks whether a runtime value can stand in for a bytecode type and throws
 * `IllegalArgumentException` naming both when it cannot. Primitive sorts need exactly the matching
 * wrapper class, so an `Integer` is refused for a long. Void accepts only null. Array and object
 * types accept null or any instance of the named class.
 */
package dev.agility.loader;

import dev.agility.asm.Type;

final class RuntimeTypes {
    private RuntimeTypes() {
    }

    static void check(Type expected, Object value) throws ClassNotFoundException {
        boolean accepted = switch (expected.getSort()) {
            case Type.VOID -> value == null;
            case Type.BOOLEAN -> value instanceof Boolean;
            case Type.CHAR -> value instanceof Character;
            case Type.BYTE -> value instanceof Byte;
            case Type.SHORT -> value instanceof Short;
            case Type.INT -> value instanceof Integer;
            case Type.FLOAT -> value instanceof Float;
            case Type.LONG -> value instanceof Long;
            case Type.DOUBLE -> value instanceof Double;
            case Type.ARRAY, Type.OBJECT -> {
                if (value == null) {
                    yield true;
                }
                // `Class.forName` takes array names in descriptor form with dots, so
                // "[Ljava/lang/String;" becomes "[Ljava.lang.String;". Plain object types use the
                // class name.
                String name = expected.getSort() == Type.ARRAY
                        ? expected.getDescriptor().replace('/', '.') : expected.getClassName();
                // Passing false looks the class up without running its static initializer.
                Class<?> type = Class.forName(name, false, RuntimeTypes.class.getClassLoader());
                yield type.isInstance(value);
            }
            // Any other sort, such as a method type, never matches.
            default -> false;
        };
        if (!accepted) {
            throw new IllegalArgumentException("Replacement must match " + expected.getDescriptor()
                    + "; got " + (value == null ? "null" : value.getClass().getName()));
        }
    }
}
