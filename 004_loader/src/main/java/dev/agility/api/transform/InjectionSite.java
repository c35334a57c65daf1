/*
 * An instruction in a method: the first one (HEAD), every return (RETURN), the last return (TAIL), a
 * call, a field read or write, or a constant. The hook runs before or after it; a non-negative
 * ordinal picks one match, counted from 0, and -1 takes them all.
 */
package dev.agility.api.transform;

public record InjectionSite(Kind kind, Shift shift, MethodTarget method, FieldTarget field,
                            FieldOperation operation, Object constant, int ordinal) {
    public enum Kind { HEAD, RETURN, TAIL, INVOKE, FIELD, CONSTANT }

    public enum Shift { BEFORE, AFTER }

    public enum FieldOperation { READ, WRITE }

    public static InjectionSite head() {
        return new InjectionSite(Kind.HEAD, Shift.BEFORE, null, null, null, null, -1);
    }

    public static InjectionSite returns() {
        return new InjectionSite(Kind.RETURN, Shift.BEFORE, null, null, null, null, -1);
    }

    public static InjectionSite tail() {
        return new InjectionSite(Kind.TAIL, Shift.BEFORE, null, null, null, null, -1);
    }

    public static InjectionSite invoke(MethodTarget method) {
        return new InjectionSite(Kind.INVOKE, Shift.BEFORE, method, null, null, null, -1);
    }

    public static InjectionSite field(FieldTarget field, FieldOperation operation) {
        return new InjectionSite(Kind.FIELD, Shift.BEFORE, null, field, operation, null, -1);
    }

    public static InjectionSite constant(Object constant) {
        return new InjectionSite(Kind.CONSTANT, Shift.BEFORE, null, null, null, constant, -1);
    }

    public InjectionSite after() {
        return new InjectionSite(kind, Shift.AFTER, method, field, operation, constant, ordinal);
    }

    public InjectionSite withOrdinal(int ordinal) {
        return new InjectionSite(kind, shift, method, field, operation, constant, ordinal);
    }
}
