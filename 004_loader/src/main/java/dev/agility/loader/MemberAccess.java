/*
 * Gives loader code lazy, reflection-backed access to fields and methods of game classes that are
 * named by class name, member name and JVM descriptor. Both factories return anonymous objects
 * that find the member only on first use, through a double-checked lock on a volatile field, and
 * then keep a handle. The private lookup into the declaring class lets the handles reach private
 * members. The two static searches walk the class hierarchy with a visited set and return the
 * first declared member whose name and descriptor match.
 */
package dev.agility.loader;

import dev.agility.api.transform.FieldAccessor;
import dev.agility.api.transform.FieldTarget;
import dev.agility.api.transform.MethodInvoker;
import dev.agility.api.transform.MethodTarget;
import dev.agility.asm.Type;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

final class MemberAccess {
    private MemberAccess() {
    }

    /**
     * Checks dotted class names by raw prefix. For example, "java.util.List" and
     * "dev.agility.loader.X" are rejected, while "javafx.X" passes because the reserved prefix
     * includes the dot.
     */
    static void checkOwner(String owner) {
        if (owner.startsWith("java.") || owner.startsWith("javax.") || owner.startsWith("jdk.")
                || owner.startsWith("sun.") || owner.startsWith("dev.agility."))
            throw new IllegalArgumentException("Target is reserved: " + owner);
    }

    /**
     * The owner check runs when the accessor is created, but loading the class and finding the
     * field wait until the first get or set. A missing or mismatched field therefore surfaces only
     * at that first use.
     */
    static FieldAccessor accessor(FieldTarget target) {
        checkOwner(target.className());
        return new FieldAccessor() {
            // The field is volatile so that the unsynchronized fast path in resolve sees a fully
            // built Resolved once another thread has published it.
            private volatile Resolved resolved;

            private record Resolved(VarHandle handle, boolean isStatic, boolean isFinal, boolean isVolatile) {
            }

            // Failures are never cached: resolved stays null, so every later call retries the
            // whole lookup and throws again.
            private Resolved resolve() {
                Resolved value = resolved;
                if (value != null)
                    return value;
                synchronized (this) {
                    if (resolved != null)
                        return resolved;
                    try {
                        // Passing false for initialization means the lookup does not run the
                        // target class's static initializers; the class is loaded through this
                        // class's own loader.
                        Field field = field(Class.forName(target.className(), false,
                                MemberAccess.class.getClassLoader()), target, new HashSet<>());
                        if (field == null)
                            throw new IllegalArgumentException("Missing field or descriptor mismatch: " + target);
                        // The lookup targets the declaring class, which can be a superclass or
                        // interface found by the search, so private access is granted where the
                        // field actually lives. An IllegalAccessException here is a
                        // ReflectiveOperationException and gets wrapped below.
                        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(field.getDeclaringClass(),
                                MethodHandles.lookup());
                        resolved = new Resolved(lookup.unreflectVarHandle(field),
                                Modifier.isStatic(field.getModifiers()), Modifier.isFinal(field.getModifiers()),
                                Modifier.isVolatile(field.getModifiers()));
                        return resolved;
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Cannot resolve field " + target, exception);
                    }
                }
            }

            @Override
            public Object get(Object instance) {
                Resolved value = resolve();
                // A VarHandle for a static field has no receiver coordinate, so instance is
                // ignored in that case. Volatile fields are read with volatile semantics and all
                // others with plain get.
                return value.isStatic ? value.isVolatile ? value.handle.getVolatile() : value.handle.get()
                        : value.isVolatile ? value.handle.getVolatile(instance) : value.handle.get(instance);
            }

            @Override
            public void set(Object instance, Object value) {
                Resolved field = resolve();
                // The check comes before any handle call, so writing a final field always gives
                // this IllegalArgumentException rather than an error from the handle's own
                // unsupported set mode.
                if (field.isFinal)
                    throw new IllegalArgumentException("Cannot write final field " + target);
                // This uses the same four-way choice as get: static fields take no receiver and
                // volatile fields take a volatile write.
                if (field.isStatic) {
                    if (field.isVolatile)
                        field.handle.setVolatile(value);
                    else
                        field.handle.set(value);
                } else if (field.isVolatile)
                    field.handle.setVolatile(instance, value);
                else
                    field.handle.set(instance, value);
            }
        };
    }

    /**
     * Validation through HookRegistry happens when the invoker is built; the method itself is
     * resolved on the first invoke.
     */
    static MethodInvoker invoker(MethodTarget target) {
        HookRegistry.validate(target);
        return new MethodInvoker() {
            private volatile Resolved resolved;

            private record Resolved(MethodHandle handle, boolean isStatic) {
            }

            // Unlike the field resolver, this one lets reflective failures escape as checked
            // exceptions through invoke's throws Throwable, including NoSuchMethodException when
            // the search finds nothing.
            private Resolved resolve() throws ReflectiveOperationException {
                if (resolved != null)
                    return resolved;
                synchronized (this) {
                    if (resolved != null)
                        return resolved;
                    Method method = method(Class.forName(target.className(), false,
                            MemberAccess.class.getClassLoader()), target, new HashSet<>());
                    if (method == null)
                        throw new NoSuchMethodException(target.toString());
                    // The spreader gathers all parameters into one trailing Object[]. For a static
                    // target with descriptor "(II)I", the handle goes from (int,int)int to
                    // (Object[])int. The array must then hold exactly two elements, or the spread
                    // fails.
                    MethodHandle handle = MethodHandles.privateLookupIn(
                            method.getDeclaringClass(), MethodHandles.lookup())
                            .unreflect(method).asSpreader(Object[].class, method.getParameterCount());
                    boolean isStatic = Modifier.isStatic(method.getModifiers());
                    // Instance methods keep their receiver as a leading Object, so for virtual
                    // methods the handle still dispatches on the receiver's runtime class.
                    MethodType type = isStatic ? MethodType.methodType(Object.class, Object[].class)
                            : MethodType.methodType(Object.class, Object.class, Object[].class);
                    // asType turns the handle into the fully generic shape: arguments are unboxed
                    // and cast, primitive results are boxed, and a void result becomes null. This
                    // is what lets invoke call invokeExact with a fixed call-site type.
                    resolved = new Resolved(handle.asType(type), isStatic);
                    return resolved;
                }
            }

            @Override
            public Object invoke(Object instance, Object... arguments) throws Throwable {
                Resolved method = resolve();
                // The call-site types are exactly (Object[])Object and (Object,Object[])Object,
                // matching the shapes made by asType. For static targets, instance is ignored.
                return method.isStatic ? method.handle.invokeExact(arguments)
                        : method.handle.invokeExact(instance, arguments);
            }
        };
    }

    /**
     * The search checks declared fields first, then each interface recursively, then the
     * superclass. This order matters when an interface constant and a superclass field share a
     * name and descriptor. Descriptors compare in JVM form, for example "I" for int or
     * "Ljava/lang/String;" for String.
     */
    private static Field field(Class<?> type, FieldTarget target, Set<Class<?>> visited) {
        if (type == null || !visited.add(type))
            return null;
        for (Field field : type.getDeclaredFields())
            if (field.getName().equals(target.fieldName())
                    && Type.getDescriptor(field.getType()).equals(target.descriptor()))
                return field;
        for (Class<?> interfaceType : type.getInterfaces()) {
            Field field = field(interfaceType, target, visited);
            if (field != null)
                return field;
        }
        return field(type.getSuperclass(), target, visited);
    }

    /**
     * The method search checks declared methods, including private and static ones, then the whole
     * superclass chain, then interfaces. A concrete inherited method therefore wins over an
     * interface default with the same name and descriptor.
     */
    private static Method method(Class<?> type, MethodTarget target, Set<Class<?>> visited) {
        if (type == null || !visited.add(type))
            return null;
        for (Method method : type.getDeclaredMethods())
            if (method.getName().equals(target.methodName())
                    && Type.getMethodDescriptor(method).equals(target.descriptor()))
                return method;
        Method inherited = method(type.getSuperclass(), target, visited);
        if (inherited != null)
            return inherited;
        for (Class<?> interfaceType : type.getInterfaces()) {
            Method method = method(interfaceType, target, visited);
            if (method != null)
                return method;
        }
        return null;
    }
}
