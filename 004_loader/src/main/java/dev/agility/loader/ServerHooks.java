/*
 * Static targets of the code woven into the dedicated server. Each forwards to the LoaderRuntime
 * that the agent installed. A joining player is kept until the game has placed it, then handed on.
 */
package dev.agility.loader;

public final class ServerHooks {
    private static volatile LoaderRuntime runtime;
    private static Object joining;

    private ServerHooks() {
    }

    static void install(LoaderRuntime value) {
        runtime = value;
    }

    public static void beforeTick(Object server) {
        runtime.beforeServerTick(server);
    }

    public static void afterTick() {
        runtime.tick();
    }

    public static void stopping() {
        runtime.serverStopping();
    }

    public static void joining(Object player) {
        joining = player;
    }

    public static void joined() {
        Object player = joining;
        joining = null;
        runtime.playerJoined(player);
    }

    public static void leaving(Object player) {
        runtime.playerLeaving(player);
    }

    public static void commandsCreated(Object commands) {
        runtime.commandsCreated(commands);
    }

    public static boolean packet(Object connection, Object packet, boolean outbound) {
        return runtime.packet(connection, packet, outbound);
    }
}
