/*
 * Stand-in of the game (not the game): the permissions a command source holds.
 */
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
