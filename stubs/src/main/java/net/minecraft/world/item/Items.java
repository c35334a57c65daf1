/*
 * Stand-in of the game (not the game): the items the stand-in knows.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;

public final class Items {
    public static final Item AIR = new Item("Air", 0);

    private Items() {
    }

    /**
     * This registers only these eight items, far fewer than the game's item list.
     */
    public static void register(Registry<Item> registry) {
        registry.register("air", AIR);
        registry.register("stone", new Item("Stone", 0));
        registry.register("diamond_sword", new Item("Diamond Sword", 1561));
        registry.register("diamond_helmet", new Item("Diamond Helmet", 363));
        registry.register("diamond_chestplate", new Item("Diamond Chestplate", 528));
        registry.register("diamond_leggings", new Item("Diamond Leggings", 495));
        registry.register("diamond_boots", new Item("Diamond Boots", 429));
        registry.register("elytra", new Item("Elytra", 432));
    }
}
