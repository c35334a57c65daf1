/*
 * Engine registration rules: tick intervals, callback names taken across kinds, and the command
 * rules.
 */
package dev.agility.loader;

import dev.agility.api.ModContext;
import dev.agility.api.Subscription;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EngineTest {
    /**
     * Records install calls made on the fake server bridge, in order.
     */
    private final List<String> calls = new ArrayList<>();

    /** A server recording installed commands. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        // The proxy returns null for every method. Only install calls are recorded, under the name
        // of the command they carry.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> {
            if (method.getName().equals("install")) calls.add("install /" + ((ServerCommand) arguments[0]).name());
            return null;
        });
    }

    @Test
    void refusesBadIntervalsAndTakenNames() {
        // Engine(0) is built without a server bridge, and each context call names the owning mod.
        ModContext context = new Engine(0).context("mod", getClass().getClassLoader());
        context.everyTicks("every", 3, tick -> { });
        // Zero is refused as a tick interval.
        assertThrows(IllegalArgumentException.class, () -> context.everyTicks("zero", 0, tick -> { }));
        // "every" was already taken by everyTicks, so afterFrame refuses it. Callback names are
        // shared across all callback kinds of a mod.
        assertThrows(IllegalArgumentException.class, () -> context.afterFrame("every", () -> { }));
    }

    @Test
    void checksCommandNamesLevelsAndOwners() {
        Engine engine = new Engine(0, fake(ServerBridge.class), Path.of("config"), List.of());
        ModContext first = engine.context("first", getClass().getClassLoader());
        ModContext second = engine.context("second", getClass().getClassLoader());
        Subscription home = first.registerCommand("home", 2, (source, arguments) -> { });
        // Command names are refused with uppercase letters, so "Home" fails even though "home" is
        // free again only later.
        assertThrows(IllegalArgumentException.class, () -> first.registerCommand("Home", 0, (source, arguments) -> { }));
        // Level 5 is refused, while levels 2 and 0 are accepted.
        assertThrows(IllegalArgumentException.class, () -> first.registerCommand("spawn", 5, (source, arguments) -> { }));
        IllegalArgumentException taken = assertThrows(IllegalArgumentException.class,
                () -> second.registerCommand("home", 0, (source, arguments) -> { }));
        // The message names the mod that owns the command.
        assertEquals("Command /home is already registered by first", taken.getMessage());
        // Closing the subscription frees the name, so the second mod can register it next.
        home.close();
        second.registerCommand("home", 0, (source, arguments) -> { });
        // One install per successful registration. The refused registrations never reach the
        // bridge.
        assertEquals(List.of("install /home", "install /home"), calls);
        // After the close, only the second mod's command remains in the engine's list.
        assertEquals(List.of("second"), engine.commands().stream().map(ServerCommand::modId).toList());
        // This engine, built with a server bridge, refuses key listeners.
        assertThrows(UnsupportedOperationException.class, () -> first.onKey("key", (key, scancode, action, modifiers) -> true));
    }
}
