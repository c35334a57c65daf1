/*
 * A method by dotted class name, name and JVM descriptor, such as ("a.b.C", "run", "(I)V").
 */
package dev.agility.api.transform;

public record MethodTarget(String className, String methodName, String descriptor) {
}
