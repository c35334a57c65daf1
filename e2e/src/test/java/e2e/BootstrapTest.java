/*
 * Mods' bootstrap hooks woven into the stand-in's classes through the agent.
 */
package e2e;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * End-to-end tests that start the client or server console with one mod whose bootstrap class
 * registers hooks. They check the printed lines and their order, and the hooks.json and
 * profile.json files written under agility. Most tests go through a helper that packs the hook mod
 * with a targets resource and client mappings. The last test reuses one folder for a server run
 * and then a client run.
 */
class BootstrapTest {
    /**
     * This is packed as agility.targets.properties. Each prefix gives an owner, name and
     * descriptor, and hidden.kind=field marks the second target as a field.
     */
    private static final String TARGETS = """
            width.owner=net.minecraft.client.gui.Font
            width.name=width
            width.descriptor=(Ljava/lang/String;)I
            hidden.owner=net.minecraft.client.Options
            hidden.name=hideGui
            hidden.descriptor=Z
            hidden.kind=field
            """;
    @TempDir
    Path folder;

    private Console client(String... commands) throws Exception {
        // The extra lines override the default properties: client only, HookMod as the bootstrap
        // class, and client mappings.
        Console console = new Console(folder).mod("hook", HookMod.class, Map.of("agility.targets.properties",
                TARGETS.getBytes(StandardCharsets.UTF_8)), "environment=client", "bootstrap=" + HookMod.class.getName(),
                "mappings=client");
        console.client(commands);
        return console;
    }

    @Test
    void listsHooksAndWarnsOfConflicts() throws Exception {
        Console console = client("tick");
        // Two hooks at priority 0 that both modify Font.width must produce this conflict warning.
        assertTrue(console.output.contains("[Agility] Warning: hook/cancel and hook/double both modify MethodTarget["
                + "className=net.minecraft.client.gui.Font, methodName=width, descriptor=(Ljava/lang/String;)I]; priorities 0 and 0"),
                console.output);
        String hooks = Files.readString(folder.resolve("agility/hooks.json"));
        // The first entry of hooks.json must be hook/low, a HEAD observer on Minecraft.tick with
        // priority -5.
        assertTrue(hooks.startsWith("[{\"name\":\"hook/low\",\"target\":\"MethodTarget[className=net.minecraft.client.Minecraft, "
                + "methodName=tick, descriptor=()V]\",\"kind\":\"OBSERVER\",\"point\":\"HEAD\",\"priority\":-5,"), hooks);
        // The profile report must list the high hook with one call after a single tick.
        assertTrue(Files.readString(folder.resolve("agility/profile.json")).contains(
                "{\"mod\": \"hook\", \"name\": \"high\", \"kind\": \"observer\", \"target\": \"net.minecraft.client.Minecraft.tick()V\", "
                + "\"point\": \"HEAD\", \"calls\": 1,"));
    }

    @Test
    void runsHeadAndReturnHooksByPriority() throws Exception {
        // The high hook runs before the low one at HEAD, both run before the mod is initialized,
        // and the return hook runs before the tick is reported.
        client("tick").shows("[hook] head high", "[hook] head low", "[Agility] Initialized hook 1.0.0", "[hook] return", "ticked 1");
    }

    @Test
    void modifiesArgumentsAndReturnValues() throws Exception {
        // Only hook/wrong is disabled after it fails. The other hooks still report a width of 99
        // and draw the title line in upper case.
        client("join", "tick", "leave", "tick").shows("[Agility] Disabled failing method hook hook/wrong",
                "[hook] hud width 99 24", "draw text \"MINECRAFT 1.21.11 / AGILITY (1 MOD)\" 2 230 #ffffffff shadow");
    }

    @Test
    void runsHooksAtInstructionSites() throws Exception {
        client("tick").shows("[hook] ticks written", "[hook] return", "[hook] second frame times read", "[hook] constant 320",
                "[hook] before render", "[hook] after render", "[hook] tail", "ticked 1");
    }

    @Test
    void capturesAndRewritesLocals() throws Exception {
        // The captured local is a repeat press (action 2), and the game receives it rewritten as
        // action 1.
        client("join", "key repeat 65").shows("[hook] KeyEvent[key=65, scancode=0, modifiers=0] action 2", "game key 65 action 1");
    }

    @Test
    void redirectsCallsAndFieldReads() throws Exception {
        // The HUD-hide command still takes effect while the hooks report the redirected camera
        // height and width.
        client("join", "hud hide", "tick").shows("hud hide", "[hook] entity at camera height 1.62", "[hook] hud width 99 24");
    }

    @Test
    void reachesPrivateMembers() throws Exception {
        client("tick", "join", "tick", "leave", "tick").shows("[hook] ticks 2 player LocalPlayer", "left the world", "ticked 101");
    }

    @Test
    void resolvesAliases() throws Exception {
        // Aliases from the targets resource resolve to the Font.width method and the
        // Options.hideGui field.
        client("tick").shows("[hook] aliases tick runTick net.minecraft.client.gui.Font.width net.minecraft.client.Options.hideGui",
                "screen Title");
    }

    @Test
    void hooksTheServerAndChecksMappings() throws Exception {
        // No environment line is given, so the default "*" applies, with server mappings.
        Console console = new Console(folder).mod("serverhook", ServerHookMod.class,
                "bootstrap=" + ServerHookMod.class.getName(), "mappings=server");
        console.server("tick 2");
        // Two server ticks give two "server tick" lines with counts 0 and 1, and initialization
        // falls between them.
        console.shows("[hook] server tick", "[hook] count 0", "[Agility] Initialized serverhook 1.0.0", "[hook] max players 100",
                "[hook] server tick", "[hook] count 1", "ticked 2");
        // The same folder and jar run as the client must refuse to start and exit with code 1.
        console.client("tick");
        console.shows("[Agility] Cannot start: serverhook was remapped with server mappings and cannot hook the client; "
                + "build a separate client JAR");
        assertEquals(1, console.exitCode);
    }
}
