/*
 * One local variable to capture: its slot and the JVM descriptor of its type.
 */
package dev.agility.api.transform;

public record LocalCapture(int slot, String descriptor) {
}
