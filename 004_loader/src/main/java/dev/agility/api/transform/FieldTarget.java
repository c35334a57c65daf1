/*
 * A field by dotted class name, name and JVM descriptor, such as ("a.b.C", "count", "I").
 */
package dev.agility.api.transform;

public record FieldTarget(String className, String fieldName, String descriptor) {
}
