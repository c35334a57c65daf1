/*
 * Told when the client joins (true) or leaves (false) a world.
 */
package dev.agility.api;

@FunctionalInterface
public interface WorldCallback {
    void changed(boolean inWorld) throws Exception;
}
