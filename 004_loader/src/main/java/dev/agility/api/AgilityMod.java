/*
 * A mod's entrypoint, named by `entrypoint` in agility.mod.properties. The loader builds it with its
 * no-argument constructor on the first game tick and hands it the mod's context.
 */
package dev.agility.api;

public interface AgilityMod {
    void onInitialize(ModContext context) throws Exception;
}
