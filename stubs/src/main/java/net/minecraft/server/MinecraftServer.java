/*
 * Stand-in of the game (not the game): the dedicated server. tickServer advances one tick and
 * keeps the last hundred tick times; reloading builds a new command tree.
 */
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

public class MinecraftServer {
    private final Thread thread = Thread.currentThread();
    private final PlayerList playerList = new PlayerList(this, 20);
    private final Level overworld = new Level("minecraft:overworld");
    private final long[] tickTimes = new long[100];
    private final String motd;
    private Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(String motd) {
        this.motd = motd;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getAverageTickTimeNanos() {
        int recorded = Math.min(tickCount, tickTimes.length);
        return recorded == 0 ? 0 : Arrays.stream(tickTimes, 0, recorded).sum() / recorded;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Level overworld() {
        return overworld;
    }

    public String getMotd() {
        return motd;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", null, 4);
    }

    /**
     * The game's tickServer runs every level, player and scheduled task for the tick; here
     * hasTimeLeft is ignored and only the count rises, so each stored time is close to zero.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long started = System.nanoTime();
        tickCount++;
        tickTimes[(tickCount - 1) % tickTimes.length] = System.nanoTime() - started;
    }

    public void reloadCommands() {
        commands = new Commands();
        playerList.getPlayers().forEach(commands::sendCommands);
        System.out.println("commands reloaded");
    }

    public void stopServer() {
        System.out.println("stopping the server");
    }
}
