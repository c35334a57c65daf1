/*
 * Stand-in of the game (not the game): a kind of item, with its name and durability.
 */
package net.minecraft.world.item;

public record Item(String name, int maxDamage) {
}
