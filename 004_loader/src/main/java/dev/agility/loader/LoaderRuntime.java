/*
 * Drives the mod lifecycle for a client or dedicated server. On the client, the first tick builds
 * the UI bridge reflectively and initializes every mod. On the server, nothing starts until
 * beforeServerTick builds the server bridge from the server instance. Initialization loads each
 * entrypoint through its mod's loader, checks its type and source jar, calls onInitialize with a
 * context from a new Engine, and publishes the Engine only after every mod succeeds. Game hooks
 * forward to that Engine and do nothing before it exists. shutdown writes a JSON timing report by
 * replacing the report file, then closes the mod layer.
 */
package dev.agility.loader;

import dev.agility.api.AgilityMod;
import dev.agility.api.ClientAccess;
import dev.agility.api.Environment;
import dev.agility.api.ModInfo;
import dev.agility.api.ui.Canvas;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.List;
import java.util.Locale;

/// Owns one loader-side Agility loading and game frame lifecycle.
final class LoaderRuntime {
    private final List<ModDescriptor> mods;
    private final int sampleEvery;
    private final ModLayer layer;
    private final Path report;
    private final Environment environment;
    private final HookRegistry hooks;
    /**
     * Volatile, so the packet and render routes, which test only engine, see it once published.
     * The other hooks test the plain initialized flag instead.
     */
    private volatile Engine engine;
    private ServerBridge server;
    private boolean initialized;

    /// Creates a client runtime without starting game synchronization.
    ///
    /// @param mods selected mods
    /// @param layer mod runtime
    /// @param sampleEvery callback timing interval
    /// @param report profile destination
    LoaderRuntime(List<ModDescriptor> mods, ModLayer layer, int sampleEvery, Path report) {
        // Client runtime with a fresh hook registry of its own.
        this(mods, layer, sampleEvery, report, Environment.CLIENT, new HookRegistry());
    }

    /// Creates a configured runtime without starting game synchronization.
    ///
    /// @param mods selected mods
    /// @param layer mod runtime
    /// @param sampleEvery callback timing interval
    /// @param report profile destination
    /// @param environment selected game environment
    /// @param hooks shared hook registry
    LoaderRuntime(
        List<ModDescriptor> mods,
        ModLayer layer,
        int sampleEvery,
        Path report,
        Environment environment,
        HookRegistry hooks
    ) {
        // Copied, so later changes to the caller's list don't change which mods initialize.
        this.mods = List.copyOf(mods);
        this.layer = layer;
        this.sampleEvery = sampleEvery;
        this.report = report;
        this.environment = environment;
        this.hooks = hooks;
    }

    /// Advances client or server API synchronization once.
    void tick() {
        // On a server this waits for beforeServerTick. On a client the first tick initializes,
        // with a null bridge when no client main class is present.
        if (!initialized) {
            if (environment == Environment.SERVER) {
                return;
            }
            initialize(clientBridge());
        }
        engine.tick();
    }

    /// Initializes mods on the live dedicated server thread.
    ///
    /// @param value dedicated server instance
    void beforeServerTick(Object value) {
        if (initialized) {
            return;
        }
        try {
            // Loaded by name with a constructor taking the server instance. A non-null server
            // later makes initialize build a server-side Engine.
            server = (ServerBridge) Class.forName("dev.agility.bridge.server.GameServer")
                .getConstructor(Object.class).newInstance(value);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot initialize the Minecraft server bridge", error);
        }
        initialize(null);
    }

    void serverStopping() {
        if (initialized) {
            engine.stopping();
        }
    }

    void playerJoined(Object player) {
        if (initialized) {
            engine.playerJoined(server.view(player));
        }
    }

    void playerLeaving(Object player) {
        if (initialized) {
            engine.playerLeaving(server.view(player));
        }
    }

    /**
     * Tests engine and server rather than initialized, so it acts only in a server runtime whose
     * Engine has been published.
     */
    void commandsCreated(Object commands) {
        Engine current = engine;
        if (current != null && server != null) {
            server.installAll(commands, current.commands());
        }
    }

    /// Prepares one client graphics frame.
    void frame() {
        Engine current = engine;
        if (initialized && current != null) {
            current.frame();
        }
    }

    void hud(Canvas canvas) {
        if (initialized) {
            engine.hud(canvas);
        }
    }

    boolean key(int key, int scan, int action, int modifiers) {
        // Short-circuits to false before initialization, so engine is never touched while null.
        return initialized && engine.key(key, scan, action, modifiers);
    }

    /// Routes one packet.
    boolean packet(Object connection, Object packet, boolean outbound) {
        Engine current = engine;
        // Before the Engine exists, packets are never cancelled.
        return current != null && current.events.packet(connection, packet, outbound);
    }

    /// Routes world rendering.
    void worldRender(Object renderer, Object camera) {
        Engine current = engine;
        if (current != null) {
            current.events.world(renderer, camera);
        }
    }

    /// Routes entity rendering.
    void entityRender(
        Object entity,
        Object camera,
        double cameraX,
        double cameraY,
        double cameraZ,
        Object poseStack,
        Object bufferSource
    ) {
        Engine current = engine;
        if (current != null) {
            current.events.entity(
                entity, camera, cameraX, cameraY, cameraZ, poseStack, bufferSource
            );
        }
    }

    private static ClientAccess clientBridge() {
        // Probes the system class path for the client main class; without it there is no UI
        // bridge.
        if (ClassLoader.getSystemResource("net/minecraft/client/main/Main.class") == null) {
            return null;
        }
        try {
            return (ClientAccess) Class.forName("dev.agility.bridge.GameClient")
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot initialize the Minecraft UI bridge", error);
        }
    }

    private void initialize(ClientAccess client) {
        // The config directory sits beside the report file, so report must have a parent
        // directory.
        Path configRoot = report.getParent().resolve("config");
        List<ModInfo> metadata = mods.stream()
            .map(mod -> new ModInfo(mod.id(), mod.version())).toList();
        Engine current = server == null
            ? new Engine(sampleEvery, client, configRoot, metadata)
            : new Engine(sampleEvery, server, configRoot, metadata);
        // Mods initialize in list order. Each one's loader is the context loader for its static
        // initializer and onInitialize, and the finally block restores the previous loader.
        for (ModDescriptor mod : mods) {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            try {
                thread.setContextClassLoader(layer.loader(mod.id()));
                Class<?> owner = Class.forName(mod.entrypoint(), true, layer.loader(mod.id()));
                if (!AgilityMod.class.isAssignableFrom(owner)) {
                    throw new IllegalArgumentException(
                        "Entrypoint must implement " + AgilityMod.class.getName()
                    );
                }
                CodeSource source = owner.getProtectionDomain().getCodeSource();
                // Both paths are resolved to real paths before comparing, so a class the mod
                // loader found outside the mod's own jar is rejected, as is one with no code
                // source.
                if (source == null || !Path.of(source.getLocation().toURI()).toRealPath().equals(mod.jar().toRealPath())) {
                    throw new IllegalArgumentException("Entrypoint came from a different JAR: " + mod.entrypoint());
                }
                AgilityMod instance = (AgilityMod) owner.getDeclaredConstructor().newInstance();
                instance.onInitialize(current.context(mod.id(), layer.loader(mod.id())));
                System.out.println("[Agility] Initialized " + mod.id() + " " + mod.version());
            } catch (Exception error) {
                throw new IllegalStateException("Failed to initialize Agility mod " + mod.id(), error);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
        // engine is written before initialized, so code that sees the flag set also finds the
        // Engine.
        engine = current;
        initialized = true;
    }

    /// Flushes final callback timings and closes the mod layer.
    void shutdown() {
        writeReport();
        try {
            layer.close();
        } catch (IOException error) {
            System.err.println("[Agility] Cannot close mod JARs: " + error.getMessage());
        }
    }

    /// Flushes the current environment-native callback timing report.
    void writeReport() {
        Engine current = engine;
        // Without an Engine, a minimal report is written, for example with status "server did not
        // complete initialization" and an empty callbacks array.
        String encoded = current == null
            ? "{\"schema\":1,\"status\":\"" + environment.name().toLowerCase(Locale.ROOT)
                + " did not complete initialization\",\"callbacks\":[]}\n"
            : current.report(hooks.profiles());
        try {
            Files.createDirectories(report.getParent());
            // The temporary file sits in the report's own directory, so the move can be atomic;
            // otherwise it falls back to a plain replace.
            Path temporary = Files.createTempFile(report.getParent(), "profile-", ".tmp");
            try {
                Files.writeString(temporary, encoded, StandardCharsets.UTF_8);
                try {
                    Files.move(
                        temporary, report,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
                    );
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, report, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary file no longer exists, so this only
                // removes leftovers from a failed write or move.
                Files.deleteIfExists(temporary);
            }
            System.out.println("[Agility] Callback report: " + report);
        } catch (IOException error) {
            System.err.println("[Agility] Cannot write callback report: " + error.getMessage());
        }
    }
}
