/*
 * Stand-in of the game (not the game): a player on the server, with its connection and operator
 * level.
 */
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final String name;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, String name) {
        super(name);
        this.server = server;
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    public Level level() {
        return server.overworld();
    }

    /**
     * This only prints, whereas the game sends the text to the player's client as a system chat
     * packet.
     */
    public void sendSystemMessage(Component message) {
        System.out.println("to " + name + ": " + message.getString());
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, name, this, permissionLevel);
    }
}
