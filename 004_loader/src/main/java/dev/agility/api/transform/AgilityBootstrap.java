/*
 * A mod's bootstrap class, named by `bootstrap` in agility.mod.properties. It runs in the agent
 * before the game's classes load and registers the hooks woven into them.
 */
package dev.agility.api.transform;

public interface AgilityBootstrap {
    void onBootstrap(BootstrapContext context) throws Exception;
}
