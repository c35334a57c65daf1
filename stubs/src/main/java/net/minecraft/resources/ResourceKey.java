/*
 * Stand-in of the game (not the game): the key of a registered thing, such as a dimension.
 */
package net.minecraft.resources;

public record ResourceKey(Identifier identifier) {
}
