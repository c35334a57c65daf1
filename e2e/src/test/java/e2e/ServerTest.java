/*
 * The server jobs, through the agent on the dedicated server console with mods in agility/mods.
 */
package e2e;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/**
 * Each test writes a mod into a temporary folder, runs console lines through Console.server, then
 * checks the output with shows and hides.
 */
class ServerTest {
    /**
     * The uuid that the expected PlayerView line carries for Steve.
     */
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
    @TempDir
    Path folder;

    @Test
    void startsTheExampleModOnTheFirstServerTick() throws Exception {
        Console console = new Console(folder).example();
        // /hello before the first tick is expected to fail as unknown, since the example mod is
        // initialized only at that tick.
        console.server("/hello", "tick", "join Steve", "as Steve /hello");
        console.shows("server started", "failure to Server: Unknown or incomplete command: hello",
                "[Agility] Initialized example 1.0.0", "ticked 1", "to everyone: Steve joined the game",
                "to Steve: Welcome to A Minecraft Server, Steve", "to Steve: Hello, Steve!");
    }

    @Test
    void runsTickAndStoppingCallbacks() throws Exception {
        Console console = Console.of(folder, "servermod", ServerMod.class, "server");
        // Four ticks print ServerMod's every-second-tick line twice, at ticks 2 and 4; stop then
        // runs the stopping callback.
        console.server("tick 4", "stop");
        console.shows("[server] tick 2 count 2 players 0/20 A Minecraft Server",
                "[server] tick 4 count 4 players 0/20 A Minecraft Server", "ticked 4", "[server] stopping",
                "stopping the server", "[Agility] Callback report: agility/profile.json");
    }

    @Test
    void reportsPlayersJoiningAndLeaving() throws Exception {
        Console console = Console.of(folder, "servermod", ServerMod.class, "server");
        // The 25 after the name shows up as the latency in the joined PlayerView.
        console.server("tick", "join Steve 25", "leave Steve");
        console.shows("to everyone: Steve joined the game", "[server] joined PlayerView[uuid=" + STEVE + ", name=Steve, "
                + "dimension=minecraft:overworld, x=0.0, y=0.0, z=0.0, latency=25]", "[server] left Steve",
                "to everyone: Steve left the game");
    }

    @Test
    void runsModCommandsWithTheirRules() throws Exception {
        Console console = Console.of(folder, "servermod", ServerMod.class, "server");
        // The lines run in order: /ban fails as unknown until op Steve 3, /gone is disabled until
        // reload removes it, and the double space in "a  b" is kept.
        console.server("tick", "join Steve", "/who", "as Steve /who a  b", "as Steve /ban Alex", "op Steve 3",
                "as Steve /ban Alex", "/boom", "/gone", "reload", "/gone", "/who again");
        console.shows("[server] /say from servermod conflicts with an existing command",
                "[server] Command /who is already registered by servermod", "to Server: Server player false level 2 true []",
                "to Steve: Steve player true level 2 false [a  b]", "failure to Steve: Unknown or incomplete command: ban Alex",
                "failure to Steve: cannot ban Alex", "failure to Server: /boom failed: IllegalStateException: boom",
                "failure to Server: /gone is disabled", "commands reloaded",
                "failure to Server: Unknown or incomplete command: gone", "to Server: Server player false level 2 true [again]");
    }

    @Test
    void actsOnTheServer() throws Exception {
        Console console = Console.of(folder, "servermod", ServerMod.class, "server");
        console.server("tick", "join Steve", "join Alex", "/act find Steve", "/act message Steve", "/act broadcast hello all",
                "/act run say hi", "/act kick Alex", "tick");
        // Kicking Alex runs the leave callback and its broadcast before the reply, and the last
        // tick counts one player left.
        console.shows("to Server: Steve of [Steve, Alex]", "to Steve: psst", "to Server: sent true", "to everyone: hello all",
                "to everyone: [Server] hi", "kicked Alex: bye", "[server] left Alex", "to everyone: Alex left the game",
                "to Server: kicked true", "[server] tick 2 count 2 players 1/20 A Minecraft Server");
    }

    @Test
    void runsTasksFromOtherThreadsAtTheNextTick() throws Exception {
        Console console = Console.of(folder, "scheduler", SchedulerMod.class, "server");
        console.server("tick");
        // The task submitted during initialization runs on the main thread only at the first tick,
        // after Initialized is printed.
        console.shows("[scheduler] submitted", "[Agility] Initialized scheduler 1.0.0", "[scheduler] ran on main", "ticked 1");
    }

    @Test
    void letsPacketCallbacksCancel() throws Exception {
        Console console = Console.of(folder, "events", EventMod.class, "server");
        console.server("tick", "join Steve", "packet out hello", "packet in secret");
        // Only the outbound hello is sent; the inbound secret, for which the callback returned
        // true, is checked to be absent.
        console.shows("[packet] hello outbound true", "sent packet hello", "[packet] secret outbound false");
        console.hides("received packet secret");
    }

    @Test
    void disablesFailingCallbacksAndGoesOn() throws Exception {
        Console console = Console.of(folder, "failing", FailingMod.class, "server");
        console.server("tick", "join Steve", "packet in ping", "leave Steve", "tick");
        // Each failing callback is disabled on its first throw; the failing packet callback does
        // not stop ping from being received, and healthy runs at both ticks.
        console.shows("[Agility] Disabled failing callback failing/tick", "[healthy] 1",
                "[Agility] Disabled failing callback failing/join", "[Agility] Disabled failing event callback failing/packet",
                "received packet ping", "[Agility] Disabled failing callback failing/leave", "[healthy] 2",
                "[Agility] Disabled failing callback failing/stopping", "stopping the server");
    }
}
