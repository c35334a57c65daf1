/*
 * Mod discovery, dependency resolution and isolation as the agent meets them at the start.
 */
package e2e;

import dev.agility.api.ModInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * End-to-end tests of what the agent does with mods before the game runs. They cover skipping mods
 * meant for the other side, ordering dependencies first, and keeping mods' classes apart. They
 * also cover refusing a wrong API version, a missing or too-old dependency, or a jar that bundles
 * an API class. Each case uses its own subfolder, so jars from one case never appear in the next.
 */
class DiscoveryTest {
    @TempDir
    Path folder;

    @Test
    void skipsOtherSidesAndRefusesBadMods() throws Exception {
        // A client-only mod run on the server is skipped, and the server still starts and ticks.
        Console console = new Console(folder.resolve("skip")).mod("tickmod", TickMod.class, "environment=client");
        console.server("tick");
        console.shows("[Agility] Skipping client mod tickmod on the server", "server started", "ticked 1");
        // api=2 must stop the client before any tick, with exit code 1.
        console = new Console(folder.resolve("refuse")).mod("badapi", TickMod.class, "api=2");
        console.client("tick");
        console.shows("[Agility] Cannot start: badapi needs an unsupported Agility API version");
        console.hides("ticked");
        assertEquals(1, console.exitCode);
    }

    @Test
    void loadsDependenciesFirstAndRefusesMissingOnes() throws Exception {
        // app is added first, but lib 1.2 satisfies ">=1" and must be initialized before app.
        Console console = new Console(folder.resolve("order")).mod("app", TickMod.class, "depends=lib >=1")
                .mod("lib", KeyMod.class, "version=1.2");
        console.client("tick");
        console.shows("[Agility] Initialized lib 1.2", "[Agility] Initialized app 1.0.0");
        // lib keeps the default version 1.0.0, which fails ">=2".
        console = new Console(folder.resolve("missing")).mod("app", TickMod.class, "depends=lib >=2").mod("lib", KeyMod.class);
        console.client("tick");
        console.shows("[Agility] Cannot start: app requires lib >=2, installed 1.0.0");
        assertEquals(1, console.exitCode);
    }

    @Test
    void isolatesModsAndRefusesBundledRuntimeClasses() throws Exception {
        // The same IsolationMod class goes into two jars. Only "sees", which depends on tickmod,
        // can load TickMod, and it defines its own copy of IsolationMod.
        Console console = new Console(folder.resolve("isolated")).mod("tickmod", TickMod.class)
                .mod("sees", IsolationMod.class, "depends=tickmod").mod("blind", IsolationMod.class);
        console.client("tick");
        console.shows("[isolation] blind cannot see TickMod", "[isolation] sees sees TickMod",
                "[isolation] sees defined e2e.IsolationMod");
        // The API's real ModInfo.class bytes are bundled under their own name, which must make the
        // start fail with exit code 1.
        try (InputStream api = ModInfo.class.getResourceAsStream("ModInfo.class")) {
            console = new Console(folder.resolve("bundled")).mod("bundled", TickMod.class,
                    Map.of("dev/agility/api/ModInfo.class", api.readAllBytes()));
        }
        console.client("tick");
        console.shows("[Agility] Cannot start: bundled.jar bundles a reserved/runtime class: dev.agility.api.ModInfo. "
                + "Compile against the API; relocate bundled libraries that collide with the runtime.");
        assertEquals(1, console.exitCode);
    }
}
