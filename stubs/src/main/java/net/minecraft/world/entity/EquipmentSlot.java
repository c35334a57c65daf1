/*
 * Stand-in of the game (not the game): the armour slots of a player.
 */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    HEAD,
    CHEST,
    LEGS,
    FEET
}
