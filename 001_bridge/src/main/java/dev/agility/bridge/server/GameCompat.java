/*
 * Server-side helpers that are kept in one place: the permission check, player lookup by name and
 * the dimension id.
 */
package dev.agility.bridge.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.PlayerList;

final class GameCompat {
    private GameCompat() {
    }

    static boolean allowed(CommandSourceStack source, int level) {
        // Level 0 is granted without asking the source. Any other number is converted with
        // PermissionLevel.byId before the check.
        return level == 0 || source.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(level)));
    }

    static ServerPlayer player(PlayerList list, String name) {
        return list.getPlayer(name);
    }

    static String dimension(ServerPlayer player) {
        // This returns the identifier string of the player's current level.
        return player.level().dimension().identifier().toString();
    }
}
