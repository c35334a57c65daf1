/*
 * The four armour slots of a player.
 */
package dev.agility.api;

public enum ArmorSlot {
    HEAD,
    CHEST,
    LEGS,
    FEET
}
