/*
 * Stand-in of the game (not the game): who runs a command, the console or a player, with an
 * operator level. Replies and failures print with whom they went to.
 */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionSet;

import java.util.function.Supplier;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final String name;
    private final ServerPlayer player;
    private final int level;

    public CommandSourceStack(MinecraftServer server, String name, ServerPlayer player, int level) {
        this.server = server;
        this.name = name;
        this.player = player;
        this.level = level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return name;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public PermissionSet permissions() {
        return permission -> permission instanceof Permission.HasCommandLevel(var required) && required.id() <= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        System.out.println("to " + name + ": " + message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println("failure to " + name + ": " + message.getString());
    }
}
