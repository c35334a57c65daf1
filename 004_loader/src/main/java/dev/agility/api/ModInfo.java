/*
 * The id and version of one loaded mod.
 */
package dev.agility.api;

public record ModInfo(String id, String version) {
}
