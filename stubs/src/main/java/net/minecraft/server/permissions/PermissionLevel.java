/*
 * Stand-in of the game (not the game): an operator level from 0 to 4.
 */
package net.minecraft.server.permissions;

public record PermissionLevel(int id) {
    public static PermissionLevel byId(int id) {
        if (id < 0 || id > 4) {
            throw new IllegalArgumentException("Permission level must be 0-4: " + id);
        }
        return new PermissionLevel(id);
    }
}
