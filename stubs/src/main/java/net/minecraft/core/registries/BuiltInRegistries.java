/*
 * Stand-in of the game (not the game): the item registry, holding the stand-in's items.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Identifier.parse("air"));

    static {
        Items.register(ITEM);
    }

    private BuiltInRegistries() {
    }
}
