/*
 * Stand-in of the game (not the game): a stack of one item, with its count and damage.
 */
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private final int count;
    private int damage;
    private int maxDamage;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.maxDamage = item.maxDamage();
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    /**
     * This is always the item's name here, whereas the game shows a stack's custom name when one
     * is set.
     */
    public Component getHoverName() {
        return Component.literal(item.name());
    }

    public int getCount() {
        return count;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = damage;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public void setMaxDamage(int maxDamage) {
        this.maxDamage = maxDamage;
    }
}
