/*
 * Test helper: freezes a hook registry, weaves fixture.Target with it and loads the result in a
 * class loader of its own.
 */
package dev.agility.loader;

import fixture.Target;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Freezes a hook registry, transforms the compiled bytes of fixture.Target with it, and defines
 * the result in a fresh child class loader. It then keeps one instance, whose methods tests call
 * by name through reflection.
 */
final class Woven {
    private final Object target;

    Woven(HookRegistry hooks) throws ReflectiveOperationException, IOException {
        hooks.freeze();
        byte[] bytes;
        try (InputStream input = Target.class.getResourceAsStream("Target.class")) {
            bytes = hooks.transform(input.readAllBytes());
        }
        // A new loader is needed because the parent already holds the unwoven Target under the
        // same name. defineClass is protected, hence the anonymous subclass with its own define
        // method.
        Class<?> type = new ClassLoader(Woven.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(Target.class.getName(), bytes, 0, bytes.length);
            }
        }.define();
        target = type.getDeclaredConstructor().newInstance();
    }

    Object call(String name, Object... arguments) throws ReflectiveOperationException {
        // This takes the first public method with that name, inherited ones included. Overloads
        // are not told apart, and an unknown name throws NoSuchElementException.
        Method method = Arrays.stream(target.getClass().getMethods()).filter(candidate -> candidate.getName().equals(name))
                .findFirst().orElseThrow();
        return method.invoke(target, arguments);
    }
}
