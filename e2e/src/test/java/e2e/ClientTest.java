/*
 * The client jobs, through the agent on the client console with mods in agility/mods.
 */
package e2e;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * End-to-end tests of client callbacks. Each test starts the client console with one test mod,
 * types commands such as tick, join, key press or packet, and then checks output. shows checks
 * that lines appear in order; hides checks that text never appears. A mod's own prints carry a
 * bracketed prefix, so they can be told apart from the game's lines.
 */
class ClientTest {
    @TempDir
    Path folder;

    @Test
    void startsTheExampleModOnTheFirstTick() throws Exception {
        // The example mod is copied as packaged, so its own properties apply unchanged.
        Console console = new Console(folder).example();
        console.client("hud show", "tick", "join", "tick 20", "key press 103");
        console.shows("screen Title", "hud show", "[Agility] Initialized example 1.0.0",
                "draw text \"Minecraft 1.21.11 / Agility (1 mod)\" 2 230 #ffffffff shadow", "ticked 1",
                "[example] tick 20", "ticked 21", "[example] Hello from the G key", "quit");
        // The FPS value varies, so only the start of that line is checked.
        assertTrue(console.output.contains("\ndraw text \"FPS "), console.output);
    }

    @Test
    void runsTickAndWorldCallbacks() throws Exception {
        Console console = Console.of(folder, "tickmod", TickMod.class, "client");
        console.client("tick", "join", "tick 12", "leave", "tick");
        // Twelve ticks run in the world. The three-tick callback must print 3, 6 and 9, while the
        // line for 12 must stay absent.
        console.shows("joined minecraft:overworld as Player", "[world] true", "[tick] 3", "[tick] 6", "[tick] 9",
                "ticked 13", "left the world", "[world] false");
        console.hides("[tick] 12");
    }

    @Test
    void runsFrameCallbacks() throws Exception {
        Console console = Console.of(folder, "tickmod", TickMod.class, "client");
        console.client("tick", "tick");
        // Each tick draws one frame before its "ticked" line.
        console.shows("[frame]", "ticked 1", "[frame]", "ticked 2");
    }

    @Test
    void drawsTheHudOnlyInAWorldWithoutScreens() throws Exception {
        Console console = Console.of(folder, "hud", HudMod.class, "client");
        console.client("tick", "join", "equip head diamond_helmet 1 5", "tick", "hud hide", "tick", "hud show",
                "key press 109", "tick");
        console.shows("equipped head minecraft:diamond_helmet", "[hud] 320x240 text 18", "draw fill 1 2 4 6 #ff00ff00",
                "draw fill 1 0 9 1 #ffff0000", "draw fill 1 5 9 6 #ffff0000", "draw fill 0 1 10 3 #ffff0000",
                "draw fill 0 3 10 5 #ffff0000", "draw text \"hi\" 5 6 #ffffffff",
                "draw item minecraft:diamond_helmet x1 damage 5/363 7 8", "ticked 2", "hud hide", "ticked 3",
                "screen menu", "ticked 4");
        // Splitting on "[hud]" gives 2 parts only when it appears once. The HUD is drawn only on
        // the second tick: in a world, HUD shown, no screen open.
        assertTrue(console.output.split("\\[hud]").length == 2, console.output);
    }

    /**
     * Bridges report different raw key codes (103/104 for 001, 71/72 for the others), while the
     * mod must see 71 and 72 through each bridge.
     */
    @ParameterizedTest
    @CsvSource({"001_bridge, 103, 104", "002_bridge, 71, 72", "003_bridge, 71, 72"})
    void letsTheFirstKeyCallbackConsumeAKey(String bridge, int g, int h) throws Exception {
        Console console = Console.of(folder, "keys", KeyMod.class, "client");
        console.bridge = bridge;
        console.client("tick", "join", "key press " + g + " 34 1", "key release " + h + " 35");
        // The first callback consumes the press, so neither the second callback nor the game sees
        // it. The release passes on to both.
        console.shows("[key] first 71 34 1 1", "[key] first 72 35 0 0", "[key] second 72", "game key " + h + " action 0");
        console.hides("[key] second 71");
        console.hides("game key " + g);
    }

    @Test
    void readsTheClientOnItsThreadOnly() throws Exception {
        Console console = Console.of(folder, "access", ClientAccessMod.class, "client");
        console.client("tick", "join", "move 3 0 4", "sprint on", "latency 42", "equip chest diamond_chestplate 1 3",
                "key press 97", "mouse press 0 1 1", "tick");
        // The thread refusal prints during initialization. The first tick, before join, gives
        // empty values (latency -1, air in the chest slot), and the last tick shows the move,
        // sprint, latency, equipment, key and mouse commands.
        console.shows("[client] Minecraft client access requires the client thread",
                "[client] fps 0 in world false A false left false PlayerSnapshot[present=false, x=0.0, y=0.0, z=0.0, "
                        + "speed=0.0, latency=-1, sprinting=false] ItemView[id=minecraft:air, name=Air, count=0, damage=0, maxDamage=0]",
                "[client] fps 1 in world true A true left true PlayerSnapshot[present=true, x=3.0, y=0.0, z=4.0, "
                        + "speed=100.0, latency=42, sprinting=true] ItemView[id=minecraft:diamond_chestplate, "
                        + "name=Diamond Chestplate, count=1, damage=3, maxDamage=528]");
    }

    @Test
    void showsModScreensAndReturnsBeneath() throws Exception {
        Console console = Console.of(folder, "screens", ScreenMod.class, "client");
        console.client("tick", "key press 109", "tick", "mouse press 0 10 20", "mouse release 0 10 20", "drag 0 10 20 3 4",
                "key press 111", "key press 27", "tick");
        // Clicks and releases are handled, the drag is ignored, key 111 opens menu+ on top of
        // menu, and escape (27) closes menu+ and goes back to the title screen.
        console.shows("screen Title", "screen menu", "draw text \"menu 0,0\" 1 1 #ffffffff",
                "[screen] menu click 10.0 20.0 0 current true open true", "screen menu handled click 0",
                "[screen] menu release 0", "screen menu handled release 0", "[screen] menu drag 3.0 4.0",
                "screen menu ignored drag 0", "[screen] menu closed", "screen menu+", "screen menu handled key 111",
                "[screen] menu+ closed", "screen Title", "screen menu+ handled key 27",
                "draw text \"Minecraft 1.21.11 / Agility (1 mod)\" 2 230 #ffffffff shadow");
    }

    @Test
    void letsPacketCallbacksCancel() throws Exception {
        Console console = Console.of(folder, "events", EventMod.class, "client");
        console.client("tick", "join", "packet out hello", "packet in secret", "packet in news");
        console.shows("[packet] hello outbound true", "sent packet hello", "[packet] secret outbound false",
                "[packet] news outbound false", "received packet news");
        // The mod cancels the inbound "secret" packet, so the game never reports receiving it.
        console.hides("received packet secret");
    }

    @Test
    void reportsWorldAndEntityRendering() throws Exception {
        Console console = Console.of(folder, "events", EventMod.class, "client");
        console.client("tick", "join", "move 1 2 3", "tick");
        // The camera y of 3.62 is the moved y of 2 plus 1.62, the height the entity render also
        // reports.
        console.shows("moved to 1 2 3", "[render] world Camera[x=1.0, y=3.62, z=3.0]", "[render] entity LocalPlayer 3.62");
    }

    @Test
    void runsTasksFromOtherThreadsAtTheNextTick() throws Exception {
        Console console = Console.of(folder, "scheduler", SchedulerMod.class, "client");
        console.client("tick");
        // A task submitted during initialization runs on the main thread before the first tick
        // completes.
        console.shows("[scheduler] submitted", "[Agility] Initialized scheduler 1.0.0", "[scheduler] ran on main", "ticked 1");
    }

    @Test
    void givesTheConfigFolderAndTheMods() throws Exception {
        // The second mod keeps the default environment "*".
        Console console = Console.of(folder, "scheduler", SchedulerMod.class, "client").mod("tickmod", TickMod.class);
        console.client("tick");
        console.shows("[info] agility/config/scheduler [ModInfo[id=scheduler, version=1.0.0], ModInfo[id=tickmod, version=1.0.0]]");
    }

    @Test
    void disablesFailingCallbacksAndGoesOn() throws Exception {
        Console console = Console.of(folder, "failing", FailingMod.class, "client");
        console.client("tick", "join", "key press 97", "packet out ping", "tick 2");
        // Each failing callback is reported once and dropped, while the healthy callback keeps
        // counting on each tick.
        console.shows("[Agility] Disabled failing callback failing/tick", "[healthy] 1",
                "[Agility] Disabled failing callback failing/frame", "[Agility] Disabled failing callback failing/key",
                "game key 97 action 1", "[Agility] Disabled failing event callback failing/packet", "sent packet ping",
                "[Agility] Disabled failing callback failing/world", "[healthy] 2",
                "[Agility] Disabled failing event callback failing/world-render",
                "[Agility] Disabled failing event callback failing/entity-render",
                "[Agility] Disabled failing callback failing/hud", "[healthy] 3");
        // Splitting on "failing/tick" gives 2 parts only when it appears once, so the disabled
        // callback is not reported again on later ticks.
        assertTrue(console.output.split("failing/tick").length == 2, console.output);
    }

    @Test
    void writesTheCallbackReportAtExit() throws Exception {
        Console console = Console.of(folder, "tickmod", TickMod.class, "client");
        // Options go before the classpath, so this system property reaches the game's JVM.
        console.options.add("-Dagility.profileEvery=2");
        console.client("tick 4");
        console.shows("quit", "[Agility] Callback report: agility/profile.json");
        String report = Files.readString(folder.resolve("agility/profile.json"));
        assertTrue(report.contains("\"ticks\": 4,\n  \"frames\": 4,\n  \"profileEvery\": 2,"), report);
        // Over 4 ticks, the three-tick callback is called once. The frame callback is called 4
        // times but sampled only 2 times, once every 2 calls.
        assertTrue(report.contains("{\"mod\": \"tickmod\", \"name\": \"every\", \"kind\": \"tick\", \"intervalTicks\": 3, "
                + "\"calls\": 1, \"samples\": 1,"), report);
        assertTrue(report.contains("{\"mod\": \"tickmod\", \"name\": \"frame\", \"kind\": \"frame\", \"intervalTicks\": null, "
                + "\"calls\": 4, \"samples\": 2,"), report);
    }
}
