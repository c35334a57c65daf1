/*
 * Engine dispatch: the tick schedule, key consumption, world changes, the command rules and the
 * disabling of failing callbacks.
 */
package dev.agility.loader;

import dev.agility.api.ClientAccess;
import dev.agility.api.ModContext;
import dev.agility.api.Subscription;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EngineTest {
    private final List<String> calls = new ArrayList<>();
    private boolean inWorld;

    /** A client whose world presence the test sets, or a server recording installed commands. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> {
            if (method.getName().equals("install")) calls.add("install /" + ((ServerCommand) arguments[0]).name());
            return method.getName().equals("inWorld") ? inWorld : null;
        });
    }

    private ModContext client(Engine engine) {
        return engine.context("mod", getClass().getClassLoader());
    }

    @Test
    void runsTickCallbacksOnTheirIntervalUntilClosed() {
        Engine engine = new Engine(0);
        ModContext context = client(engine);
        engine.tick();
        Subscription[] every = new Subscription[1];
        every[0] = context.everyTicks("every", 3, tick -> {
            calls.add("tick " + tick);
            if (tick == 7) every[0].close();
        });
        for (int tick = 0; tick < 12; tick++) engine.tick();
        assertEquals(List.of("tick 4", "tick 7"), calls);
        assertFalse(every[0].isActive());
        assertThrows(IllegalArgumentException.class, () -> context.everyTicks("zero", 0, tick -> { }));
        assertThrows(IllegalArgumentException.class, () -> context.afterFrame("every", () -> { }));
    }

    @Test
    void stopsKeyDispatchAtTheFirstConsumer() {
        Engine engine = new Engine(0);
        ModContext context = client(engine);
        context.onKey("first", (key, scancode, action, modifiers) -> calls.add("first " + key) && key == 71);
        context.onKey("second", (key, scancode, action, modifiers) -> !calls.add("second " + key));
        assertTrue(engine.key(71, 34, 1, 0));
        assertFalse(engine.key(72, 35, 1, 0));
        assertEquals(List.of("first 71", "first 72", "second 72"), calls);
    }

    @Test
    void reportsWorldChangesOnce() {
        Engine engine = new Engine(0, fake(ClientAccess.class), Path.of("config"));
        engine.context("mod", getClass().getClassLoader()).onWorldChange("world", present -> calls.add("world " + present));
        engine.tick();
        inWorld = true;
        engine.tick();
        engine.tick();
        inWorld = false;
        engine.tick();
        assertEquals(List.of("world true", "world false"), calls);
    }

    @Test
    void disablesAFailingCallbackAndKeepsTheOthers() {
        Engine engine = new Engine(0);
        ModContext context = client(engine);
        Subscription failing = context.afterFrame("failing", () -> {
            throw new IllegalStateException("broken");
        });
        context.afterFrame("healthy", () -> calls.add("healthy"));
        engine.frame();
        engine.frame();
        assertFalse(failing.isActive());
        assertEquals(List.of("healthy", "healthy"), calls);
        assertTrue(engine.report().contains("\"name\": \"failing\", \"kind\": \"frame\", \"intervalTicks\": null, "
                + "\"calls\": 1, \"samples\": 0, \"sampledNanos\": 0, \"meanSampledNanos\": null, \"maxSampledNanos\": 0, "
                + "\"failures\": 1, \"active\": false"));
    }

    @Test
    void checksCommandNamesLevelsAndOwners() {
        Engine engine = new Engine(0, fake(ServerBridge.class), Path.of("config"), List.of());
        ModContext first = engine.context("first", getClass().getClassLoader());
        ModContext second = engine.context("second", getClass().getClassLoader());
        Subscription home = first.registerCommand("home", 2, (source, arguments) -> { });
        assertThrows(IllegalArgumentException.class, () -> first.registerCommand("Home", 0, (source, arguments) -> { }));
        assertThrows(IllegalArgumentException.class, () -> first.registerCommand("spawn", 5, (source, arguments) -> { }));
        IllegalArgumentException taken = assertThrows(IllegalArgumentException.class,
                () -> second.registerCommand("home", 0, (source, arguments) -> { }));
        assertEquals("Command /home is already registered by first", taken.getMessage());
        home.close();
        second.registerCommand("home", 0, (source, arguments) -> { });
        assertEquals(List.of("install /home", "install /home"), calls);
        assertEquals(List.of("second"), engine.commands().stream().map(ServerCommand::modId).toList());
        assertThrows(UnsupportedOperationException.class, () -> first.onKey("key", (key, scancode, action, modifiers) -> true));
    }
}
