/*
 * Stand-in of the game (not the game): a world, known by its dimension.
 */
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Level {
    private final ResourceKey dimension;

    public Level(String dimension) {
        this.dimension = new ResourceKey(Identifier.parse(dimension));
    }

    public ResourceKey dimension() {
        return dimension;
    }
}
