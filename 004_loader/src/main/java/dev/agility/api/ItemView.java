/*
 * A copy of one item stack: its registry id, name, count and damage. EMPTY stands for an empty slot.
 */
package dev.agility.api;

public record ItemView(String id, String name, int count, int damage, int maxDamage) {
    public static final ItemView EMPTY = new ItemView("minecraft:air", "Air", 0, 0, 0);

    public boolean empty() {
        return count <= 0;
    }
}
