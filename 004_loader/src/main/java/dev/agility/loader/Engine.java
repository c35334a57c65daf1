/*
 * Keeps every callback a mod registers through its ModContext and runs them when the host calls
 * the dispatch methods: tick, frame, hud, key, playerJoined, playerLeaving, stopping and each
 * command's execute. One constructor path sets the side. A non-null ServerBridge means a dedicated
 * server; otherwise it is a client whose bridge may be null. The context methods reject
 * registrations that do not fit that side. Registration claims a per-mod name and a CallbackMetric
 * through reserve and metric, then appends a Task subclass to the array, queue or list that the
 * matching dispatch method walks. Every registration, dispatch and close must run on the thread
 * that built the engine, which assertThread enforces.
 */
package dev.agility.loader;

import dev.agility.api.ClientAccess;
import dev.agility.api.CommandCallback;
import dev.agility.api.CommandSource;
import dev.agility.api.Environment;
import dev.agility.api.KeyCallback;
import dev.agility.api.ModContext;
import dev.agility.api.ModInfo;
import dev.agility.api.PlayerCallback;
import dev.agility.api.PlayerView;
import dev.agility.api.ServerAccess;
import dev.agility.api.Subscription;
import dev.agility.api.TickCallback;
import dev.agility.api.WorldCallback;
import dev.agility.api.event.EntityRenderEvent;
import dev.agility.api.event.EventCallback;
import dev.agility.api.event.PacketCallback;
import dev.agility.api.event.WorldRenderEvent;
import dev.agility.api.thread.ClientScheduler;
import dev.agility.api.thread.ServerScheduler;
import dev.agility.api.ui.Canvas;
import dev.agility.api.ui.HudCallback;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Owns callback registration and dispatch; all mutable state is confined to the game thread. */
final class Engine {
    /**
     * Captured at construction; assertThread compares the current thread against it, so the engine
     * must be created on the game thread itself.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * Handed to every CallbackMetric and to the EventHub; zero is accepted and negatives are
     * rejected by the constructor.
     */
    private final int sampleEvery;
    private final ClientAccess client;
    private final ServerBridge server;
    private final Path configuration;
    private final List<ModInfo> mods;
    final EventHub events;
    private final ClientTasks clientTasks;

    /**
     * Ordered by due tick, then by the registration sequence, which never changes, so tasks due on
     * the same tick always run in registration order, even after being rescheduled.
     */
    private final PriorityQueue<TickTask> scheduled = new PriorityQueue<>(
            Comparator.comparingLong((TickTask task) -> task.due).thenComparingLong(task -> task.order));
    /**
     * Holds a metric for every engine-registered callback, closed ones included, because report
     * reads this list and nothing removes entries from it.
     */
    private final List<CallbackMetric> metrics = new ArrayList<>();
    /**
     * Entries are modId + "/" + name, shared by every callback kind and by the event hub
     * registrations; closing a subscription does not remove its entry.
     */
    private final Set<String> names = new HashSet<>();
    /**
     * Maps a mod id to the loader given in context(modId, loader); ids without an entry give tasks
     * a null scope, and those tasks run without a loader swap.
     */
    private final Map<String, ClassLoader> scopes = new HashMap<>();
    /**
     * These arrays are replaced, never edited in place, on register and close, so a dispatch loop
     * keeps walking the array it started with even if a callback closes itself or registers
     * another one mid-dispatch.
     */
    private FrameTask[] frames = new FrameTask[0];
    private HudTask[] hud = new HudTask[0];
    private KeyTask[] keys = new KeyTask[0];
    private WorldTask[] worlds = new WorldTask[0];
    private PlayerTask[] joins = new PlayerTask[0];
    private PlayerTask[] leaves = new PlayerTask[0];
    private StopTask[] stops = new StopTask[0];
    /**
     * Copy-on-write so that commands() can copy it without taking the engine lock.
     */
    private final List<CommandTask> commands = new CopyOnWriteArrayList<>();
    /**
     * Last observed client world presence; tick fires world callbacks only when the freshly read
     * value differs from this.
     */
    private boolean inWorld;
    private long tick;
    private long frame;
    /**
     * Monotonic counter that gives each tick task its fixed tie-break order.
     */
    private long sequence;

    /**
     * Every non-private constructor ends in the private one, defaulting to a null client, a null
     * server or an empty mod list.
     */
    Engine(int sampleEvery) {
        this(sampleEvery, null, Path.of("."));
    }

    Engine(int sampleEvery, ClientAccess client, Path configuration) {
        this(sampleEvery, client, configuration, List.of());
    }

    Engine(int sampleEvery, ClientAccess client, Path configuration, List<ModInfo> mods) {
        this(sampleEvery, client, null, configuration, mods);
    }

    /**
     * A non-null bridge is required because a null server is how the engine recognises client mode
     * everywhere else.
     */
    Engine(int sampleEvery, ServerBridge server, Path configuration, List<ModInfo> mods) {
        this(sampleEvery, null, Objects.requireNonNull(server, "server"), configuration, mods);
    }

    private Engine(
            int sampleEvery,
            ClientAccess client,
            ServerBridge server,
            Path configuration,
            List<ModInfo> mods) {
        // Zero passes this check; what a given sample interval means is left to CallbackMetric and
        // EventHub.
        if (sampleEvery < 0) throw new IllegalArgumentException("profileEvery must be >= 0");
        this.sampleEvery = sampleEvery;
        this.client = client;
        this.server = server;
        // Per-drain task budget in nanoseconds, overridable through a system property.
        this.clientTasks = new ClientTasks(budget(
                server == null ? "agility.clientTaskBudgetMillis" : "agility.serverTaskBudgetMillis",
                server == null ? 2 : 5));
        this.configuration = configuration;
        // List.copyOf gives an unmodifiable snapshot that mods() returns to every context; it
        // throws on a null list or a null element.
        this.mods = List.copyOf(mods);
        this.events = new EventHub(sampleEvery);
    }

    /**
     * Both schedulers are built up front from the mod's scope, but the returned context only hands
     * out the one for the engine's side and throws for the other. Every registration method
     * forwards the captured modId, so names are reserved under that mod.
     */
    ModContext context(String modId) {
        assertThread();
        ClientScheduler clientScheduler = clientTasks.scoped(scopes.get(modId));
        ServerScheduler serverScheduler = clientTasks.serverScoped(scopes.get(modId));
        return new ModContext() {
            @Override public String modId() { return modId; }
            @Override public Environment environment() { return server == null ? Environment.CLIENT : Environment.SERVER; }
            @Override public ClientScheduler clientScheduler() {
                if (server != null) {
                    throw new UnsupportedOperationException("Use serverScheduler() on a dedicated server");
                }
                return clientScheduler;
            }
            @Override public ServerScheduler serverScheduler() {
                if (server == null) {
                    throw new UnsupportedOperationException("Server scheduling is only available on a dedicated server");
                }
                return serverScheduler;
            }
            @Override public ServerAccess server() {
                assertThread();
                if (server == null) {
                    throw new UnsupportedOperationException("Server access is only available on a dedicated server");
                }
                return Engine.this.server;
            }
            @Override public Subscription onPlayerJoin(String name, PlayerCallback callback) { return registerPlayer(modId, name, callback, true); }
            @Override public Subscription onPlayerLeave(String name, PlayerCallback callback) { return registerPlayer(modId, name, callback, false); }
            @Override public Subscription onServerStopping(String name, Runnable runnable) { return registerStop(modId, name, runnable); }
            @Override public Subscription registerCommand(String name, int permissionLevel, CommandCallback callback) { return Engine.this.registerCommand(modId, name, permissionLevel, callback); }
            @Override public Subscription everyTicks(String name, int intervalTicks, TickCallback callback) { return registerTick(modId, name, intervalTicks, callback); }
            @Override public Subscription afterFrame(String name, Runnable callback) { return registerFrame(modId, name, callback); }
            @Override public Subscription onHud(String name, HudCallback callback) { requireClient("HUD callbacks"); return registerHud(modId, name, callback); }
            @Override public Subscription onKey(String name, KeyCallback callback) { requireClient("Key callbacks"); return registerKey(modId, name, callback); }
            @Override public ClientAccess client() {
                assertThread();
                if (server != null) {
                    throw new UnsupportedOperationException("Client access is unavailable on a dedicated server");
                }
                if (Engine.this.client == null) {
                    throw new IllegalStateException("The Minecraft client bridge is not available");
                }
                return Engine.this.client;
            }
            // Only computes the path: for example a configuration of "config" and mod id "foo"
            // gives "config/foo"; Path.resolve does not create the directory.
            @Override public Path configDirectory() { return configuration.resolve(modId); }
            @Override public List<ModInfo> mods() { return Engine.this.mods; }
            @Override public Subscription onWorldChange(String name, WorldCallback callback) { requireClient("World events"); return registerWorld(modId, name, callback); }
            // Hub registrations call reserve directly instead of metric, so their metrics live in
            // the hub and reach report through events.metrics(). Packet callbacks are allowed on
            // both sides, and the render wrappers always return false to the hub.
            @Override public Subscription onPacket(String name, PacketCallback callback) { Objects.requireNonNull(callback); reserve(modId, name); return events.packets.register(modId, name, scopes.get(modId), callback::onPacket); }
            @Override public Subscription onWorldRender(String name, EventCallback<WorldRenderEvent> callback) { requireClient("World rendering events"); Objects.requireNonNull(callback); reserve(modId, name); return events.worlds.register(modId, name, scopes.get(modId), event -> { callback.onEvent(event); return false; }); }
            @Override public Subscription onEntityRender(String name, EventCallback<EntityRenderEvent> callback) { requireClient("Entity rendering events"); Objects.requireNonNull(callback); reserve(modId, name); return events.entities.register(modId, name, scopes.get(modId), event -> { callback.onEvent(event); return false; }); }
        };
    }

    /**
     * Reads the property as milliseconds, fractions allowed, and converts it to nanoseconds. For
     * example "1.5" gives 1_500_000, and an absent property falls back to 2 on a client or 5 on a
     * server.
     */
    private static long budget(String key, long defaultMillis) {
        String property = System.getProperty(key);
        try {
            double millis = property == null ? defaultMillis : Double.parseDouble(property);
            // The negated comparison also rejects NaN, and infinity is rejected separately; both,
            // like unparsable text, surface as IllegalArgumentException.
            if (!(millis >= 0) || Double.isInfinite(millis)) throw new NumberFormatException(property);
            return (long) (millis * 1_000_000.0);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(key + " must be a number of milliseconds >= 0", exception);
        }
    }

    ClientTasks.Stats taskStats() { return clientTasks.stats(); }

    private void requireClient(String what) {
        if (server != null) throw new UnsupportedOperationException(what + " are unavailable on a dedicated server");
    }

    /**
     * Binds a mod id to its loader before building the context. A repeat call with the same loader
     * is accepted; a different loader for an existing id is rejected. Tasks read the scope when
     * they are constructed, so the loader has to be bound before the mod registers anything for
     * the swap to apply.
     */
    ModContext context(String modId, ClassLoader loader) {
        assertThread();
        ClassLoader existing = scopes.putIfAbsent(modId, Objects.requireNonNull(loader, "loader"));
        if (existing != null && existing != loader) {
            throw new IllegalArgumentException("Mod scope already exists: " + modId);
        }
        return context(modId);
    }

    /**
     * The first run is due intervalTicks after the current tick. For example, registering at tick
     * 10 with interval 20 gives due 30, and after that run tick moves it to 50.
     */
    private synchronized Subscription registerTick(String modId, String name, int intervalTicks, TickCallback callback) {
        assertThread();
        if (intervalTicks < 1) throw new IllegalArgumentException("intervalTicks must be >= 1");
        Objects.requireNonNull(callback, "callback");
        CallbackMetric metric = metric(modId, name, "tick", intervalTicks);
        TickTask task = new TickTask(metric, callback, tick + intervalTicks, sequence++);
        scheduled.add(task);
        return task;
    }

    private synchronized Subscription registerFrame(String modId, String name, Runnable callback) {
        assertThread();
        Objects.requireNonNull(callback, "callback");
        FrameTask task = new FrameTask(metric(modId, name, "frame", 1), callback);
        FrameTask[] next = Arrays.copyOf(frames, frames.length + 1);
        next[frames.length] = task;
        frames = next;
        return task;
    }

    /**
     * The name is reserved before the metric is created, so a duplicate throws without leaving a
     * metric in the list.
     */
    private CallbackMetric metric(String modId, String name, String kind, int interval) {
        reserve(modId, name);
        CallbackMetric metric = new CallbackMetric(modId, name, kind, interval, sampleEvery);
        metrics.add(metric);
        return metric;
    }

    /**
     * Names are unique per mod across every callback kind. For example "foo/render" taken by a HUD
     * callback cannot later name a frame callback, while another mod may use "render" freely.
     */
    private void reserve(String modId, String name) {
        assertThread();
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Callback name is required");
        if (!names.add(modId + "/" + name)) throw new IllegalArgumentException("Duplicate callback: " + modId + "/" + name);
    }

    private synchronized Subscription registerHud(String modId, String name, HudCallback callback) {
        assertThread();
        Objects.requireNonNull(callback, "callback");
        HudTask task = new HudTask(metric(modId, name, "hud", 1), callback);
        hud = Arrays.copyOf(hud, hud.length + 1);
        hud[hud.length - 1] = task;
        return task;
    }

    private synchronized Subscription registerKey(String modId, String name, KeyCallback callback) {
        assertThread();
        Objects.requireNonNull(callback, "callback");
        KeyTask task = new KeyTask(metric(modId, name, "key", 1), callback);
        keys = Arrays.copyOf(keys, keys.length + 1);
        keys[keys.length - 1] = task;
        return task;
    }

    /**
     * The canvas is attached only for the length of each call and cleared in finally, so a task
     * never holds a canvas from an earlier frame, even after its callback throws.
     */
    synchronized void hud(Canvas canvas) {
        assertThread();
        for (HudTask task : hud) {
            if (task.metric.active) {
                task.canvas = canvas;
                try { task.invoke(); } finally { task.canvas = null; }
            }
        }
    }

    /**
     * Dispatches callbacks in registration order.  A callback that consumes the input prevents later
     * callbacks from receiving it.
     */
    synchronized boolean key(int key, int scancode, int action, int modifiers) {
        assertThread();
        for (KeyTask task : keys) {
            if (!task.metric.active) continue;
            task.key = key;
            task.scancode = scancode;
            task.action = action;
            task.modifiers = modifiers;
            // Reset before each call because only a normal return assigns it; a callback that
            // throws leaves it false and dispatch moves on to the next task.
            task.consumed = false;
            task.invoke();
            if (task.consumed) return true;
        }
        return false;
    }

    synchronized void tick() {
        assertThread();
        // Queued tasks are drained before the counter advances, so they run ahead of this tick's
        // world and tick callbacks.
        clientTasks.drain();
        tick++;
        // With no client bridge, as on a server, this is always false, so world callbacks never
        // fire; on a client the first world entry fires with true because inWorld starts false.
        boolean inWorldNow = client != null && client.inWorld();
        if (inWorldNow != inWorld) {
            inWorld = inWorldNow;
            for (WorldTask task : worlds) if (task.metric.active) {
                task.present = inWorldNow; task.invoke();
            }
        }
        // A rescheduled task gets due = tick + interval, with interval at least 1, so it always
        // lands after the current tick and the loop ends. A task closed by its own callback, or by
        // a failure, is not put back.
        while (!scheduled.isEmpty() && scheduled.peek().due <= tick) {
            TickTask task = scheduled.remove();
            if (!task.metric.active) continue;
            task.invoke();
            if (task.metric.active) {
                task.due = tick + task.metric.interval;
                scheduled.add(task);
            }
        }
    }

    synchronized void frame() {
        assertThread();
        // The frame counter is only read by report.
        frame++;
        for (FrameTask task : frames) if (task.metric.active) task.invoke();
    }

    synchronized void playerJoined(PlayerView player) {
        assertThread();
        for (PlayerTask task : joins) if (task.metric.active) {
            task.player = player; try { task.invoke(); } finally { task.player = null; }
        }
    }

    synchronized void playerLeaving(PlayerView player) {
        assertThread();
        for (PlayerTask task : leaves) if (task.metric.active) {
            task.player = player; try { task.invoke(); } finally { task.player = null; }
        }
    }

    synchronized void stopping() {
        assertThread();
        for (StopTask task : stops) if (task.metric.active) task.invoke();
    }

    /**
     * Returns an immutable snapshot; unlike the dispatch methods it takes no lock and does no
     * thread check.
     */
    List<ServerCommand> commands() {
        return List.copyOf(commands);
    }

    synchronized String report() {
        return report(List.of());
    }

    /**
     * Merges the engine's metrics with the event hub's, then hands them to ProfileReport with the
     * counters, task stats and the given hook profiles.
     */
    synchronized String report(List<HookRegistry.HookProfile> profiles) {
        List<CallbackMetric> combined = new ArrayList<>(metrics);
        combined.addAll(events.metrics());
        return ProfileReport.render(
                tick, frame, sampleEvery, combined, clientTasks.stats(), profiles);
    }

    private void assertThread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException(
                    "Agility callbacks must be registered, dispatched and cancelled on the game thread");
        }
    }

    /**
     * Base of every registration. The task itself is the Subscription returned to the mod, and its
     * metric's active flag is the one switch that dispatch, isActive and close consult.
     */
    private abstract class Task implements Subscription {
        final CallbackMetric metric;
        private final ClassLoader scope;

        /**
         * The scope is looked up once here, so binding a loader later does not affect tasks that
         * already exist.
         */
        Task(CallbackMetric metric) { this.metric = metric; this.scope = scopes.get(metric.mod); }
        abstract void run() throws Exception;
        boolean disableOnFailure(Exception exception) { return true; }

        /**
         * Only calls picked by metric.begin() are timed, so unsampled calls skip System.nanoTime.
         * The context loader is swapped only when the mod has a scope different from the current
         * one, and it is restored in finally. A failure raises the failure count; if
         * disableOnFailure agrees, the task closes itself and drops out of later dispatch. The
         * stack trace is printed either way.
         */
        final void invoke() {
            boolean begin = metric.begin();
            long started = begin ? System.nanoTime() : 0L;
            Thread thread = Thread.currentThread();
            ClassLoader loader = scope == null ? null : thread.getContextClassLoader();
            boolean swapped = scope != null && scope != loader;
            if (swapped) thread.setContextClassLoader(scope);
            try {
                run();
            } catch (Exception exception) {
                metric.failures++;
                if (disableOnFailure(exception)) {
                    close();
                    System.err.println("[Agility] Disabled failing callback " + metric.mod + "/" + metric.name);
                }
                exception.printStackTrace(System.err);
            } finally {
                if (swapped) thread.setContextClassLoader(loader);
                if (begin) metric.finish(started);
            }
        }

        /**
         * Checked against the game thread like registration, so querying from another thread
         * throws.
         */
        @Override public final boolean isActive() { assertThread(); return metric.active; }
    }

    /**
     * order is fixed at registration, while due moves forward each time tick reschedules the task.
     */
    private final class TickTask extends Task {
        private final TickCallback callback;
        private final long order;
        private long due;

        TickTask(CallbackMetric metric, TickCallback callback, long due, long order) {
            super(metric);
            this.callback = callback;
            this.due = due;
            this.order = order;
        }
        /**
         * Receives the counter after this tick's increment, so the first call to tick() passes 1.
         */
        @Override void run() throws Exception { callback.run(tick); }
        /**
         * Removing the task from the queue means a task closed between ticks never runs again; one
         * closed while running is simply not rescheduled.
         */
        @Override public void close() { synchronized (Engine.this) { assertThread(); metric.active = false; scheduled.remove(this); } }
    }

    private final class FrameTask extends Task {
        private final Runnable callback;
        FrameTask(CallbackMetric metric, Runnable callback) { super(metric); this.callback = callback; }
        @Override void run() { callback.run(); }
        @Override public void close() {
            synchronized (Engine.this) {
                assertThread();
                if (!metric.active) return;
                metric.active = false;
                // The early return keeps a second close from rebuilding the array.
                frames = Arrays.stream(frames).filter(task -> task != this).toArray(FrameTask[]::new);
            }
        }
    }

    private final class HudTask extends Task {
        private final HudCallback callback;
        private Canvas canvas;
        HudTask(CallbackMetric metric, HudCallback callback) { super(metric); this.callback = callback; }
        @Override void run() throws Exception { callback.render(canvas); }
        @Override public void close() { synchronized (Engine.this) { assertThread(); metric.active = false; hud = Arrays.stream(hud).filter(task -> task != this).toArray(HudTask[]::new); } }
    }

    private final class KeyTask extends Task {
        private final KeyCallback callback;
        /**
         * Written by key just before each call and valid only for that dispatch.
         */
        private int key, scancode, action, modifiers;
        private boolean consumed;
        KeyTask(CallbackMetric metric, KeyCallback callback) { super(metric); this.callback = callback; }
        /**
         * The callback's return value is the consumption flag; key stops at the first task that
         * returns true.
         */
        @Override void run() throws Exception { consumed = callback.onKey(key, scancode, action, modifiers); }
        @Override public void close() { synchronized (Engine.this) { assertThread(); metric.active = false; keys = Arrays.stream(keys).filter(task -> task != this).toArray(KeyTask[]::new); } }
    }

    private synchronized Subscription registerWorld(String modId, String name, WorldCallback callback) {
        assertThread();
        Objects.requireNonNull(callback, "callback");
        WorldTask task = new WorldTask(metric(modId, name, "world", 1), callback);
        worlds = Arrays.copyOf(worlds, worlds.length + 1);
        worlds[worlds.length - 1] = task;
        return task;
    }

    private final class WorldTask extends Task {
        private final WorldCallback callback;
        /**
         * Set by tick just before invoke to the new world presence.
         */
        private boolean present;
        WorldTask(CallbackMetric metric, WorldCallback callback) { super(metric); this.callback = callback; }
        @Override void run() throws Exception { callback.changed(present); }
        @Override public void close() { synchronized (Engine.this) { assertThread(); metric.active = false; worlds = Arrays.stream(worlds).filter(task -> task != this).toArray(WorldTask[]::new); } }
    }

    /**
     * Join and leave share this path. The flag picks the metric kind and the target array, and the
     * PlayerTask keeps it so that close edits the same array.
     */
    private synchronized Subscription registerPlayer(
            String modId, String name, PlayerCallback callback, boolean join) {
        assertThread();
        requireServer("Player events");
        Objects.requireNonNull(callback, "callback");
        PlayerTask task =
                new PlayerTask(metric(modId, name, join ? "player-join" : "player-leave", 1), callback, join);
        if (join) {
            joins = Arrays.copyOf(joins, joins.length + 1);
            joins[joins.length - 1] = task;
        } else {
            leaves = Arrays.copyOf(leaves, leaves.length + 1);
            leaves[leaves.length - 1] = task;
        }
        return task;
    }

    private synchronized Subscription registerStop(String modId, String name, Runnable callback) {
        assertThread();
        requireServer("Server lifecycle events");
        Objects.requireNonNull(callback, "callback");
        StopTask task = new StopTask(metric(modId, name, "server-stopping", 1), callback);
        stops = Arrays.copyOf(stops, stops.length + 1);
        stops[stops.length - 1] = task;
        return task;
    }

    private synchronized Subscription registerCommand(
            String modId, String name, int permissionLevel, CommandCallback callback) {
        assertThread();
        requireServer("Commands");
        Objects.requireNonNull(callback, "callback");
        // Example: "home" and "tp-back" pass, while "Home", an empty string or a 33-character name
        // are rejected. The loop below then checks the name against every mod's commands, so two
        // mods cannot share a command.
        if (name == null || !name.matches("[a-z0-9_-]{1,32}")) {
            throw new IllegalArgumentException(
                    "Command names use 1-32 lowercase letters, digits, '_' or '-': " + name);
        }
        if (permissionLevel < 0 || permissionLevel > 4) {
            throw new IllegalArgumentException("permissionLevel must be 0-4");
        }
        for (CommandTask existing : commands) {
            if (existing.command.equals(name)) {
                throw new IllegalArgumentException("Command /" + name + " is already registered by "
                        + existing.metric.mod);
            }
        }
        // The metric name is prefixed with "command/", so a mod may also use the bare command name
        // for another callback without a reserve clash.
        CommandTask task = new CommandTask(
                metric(modId, "command/" + name, "command", 1), name, permissionLevel, callback);
        // The server installs the command before it is added to the list, so commands() never
        // lists a command the server refused.
        try { server.install(task); } catch (RuntimeException exception) {
            // Mark the callback inactive when the server refuses the command.
            task.metric.active = false;
            throw exception;
        }
        commands.add(task);
        return task;
    }

    /**
     * Counterpart of requireClient for registrations that only make sense on a dedicated server.
     */
    private void requireServer(String what) {
        if (server == null) throw new UnsupportedOperationException(
                what + " are only available on a dedicated server");
    }

    private final class PlayerTask extends Task {
        private final PlayerCallback callback;
        private final boolean join;
        private PlayerView player;
        PlayerTask(CallbackMetric metric, PlayerCallback callback, boolean join) {
            super(metric);
            this.callback = callback;
            this.join = join;
        }
        @Override void run() throws Exception { callback.onPlayer(player); }
        @Override public void close() {
            synchronized (Engine.this) {
                assertThread();
                metric.active = false;
                if (join) joins = Arrays.stream(joins).filter(task -> task != this)
                        .toArray(PlayerTask[]::new);
                else leaves = Arrays.stream(leaves).filter(task -> task != this)
                        .toArray(PlayerTask[]::new);
            }
        }
    }

    private final class StopTask extends Task {
        private final Runnable callback;
        StopTask(CallbackMetric metric, Runnable callback) { super(metric); this.callback = callback; }
        @Override void run() { callback.run(); }
        @Override public void close() {
            synchronized (Engine.this) {
                assertThread();
                metric.active = false;
                stops = Arrays.stream(stops).filter(task -> task != this).toArray(StopTask[]::new);
            }
        }
    }

    /**
     * One task serves every execution of its command. execute fills source and arguments for a
     * single call and clears them afterwards, relying on the engine lock and the thread check to
     * keep calls one at a time.
     */
    private final class CommandTask extends Task implements ServerCommand {
        private final String command;
        private final int permissionLevel;
        private CommandCallback callback;
        private CommandSource source;
        private String arguments;
        private boolean succeeded;

        CommandTask(
                CallbackMetric metric, String command, int permissionLevel, CommandCallback callback) {
            super(metric);
            this.command = command;
            this.permissionLevel = permissionLevel;
            this.callback = callback;
        }

        @Override public String name() { return command; }
        @Override public String modId() { return metric.mod; }
        @Override public int permissionLevel() { return permissionLevel; }
        @Override public boolean enabled() { return metric.active; }

        @Override
        public boolean execute(CommandSource newSource, String newArguments) {
            synchronized (Engine.this) {
                assertThread();
                if (!metric.active) {
                    // A closed or refused command still answers the sender with a failure message
                    // instead of running.
                    newSource.fail("/" + command + " is disabled");
                    return false;
                }
                source = newSource;
                arguments = newArguments;
                // This turns true only when run returns normally, so a throwing callback makes
                // execute return false.
                succeeded = false;
                try {
                    invoke();
                } finally {
                    source = null;
                    arguments = null;
                }
                return succeeded;
            }
        }

        @Override void run() throws Exception { callback.run(source, arguments); succeeded = true; }
        /**
         * Runs inside invoke while source is still set, so the failure message reaches the sender.
         * Returning false keeps the command enabled after a failure, unlike every other task kind.
         */
        @Override boolean disableOnFailure(Exception exception) {
            source.fail("/" + command + " failed: " + exception.getClass().getSimpleName()
                    + (exception.getMessage() == null ? "" : ": " + exception.getMessage()));
            System.err.println("[Agility] Command /" + command + " from " + metric.mod + " failed");
            return false;
        }

        @Override
        public void close() {
            synchronized (Engine.this) {
                assertThread();
                metric.active = false;
                // Clearing the callback drops the reference to the mod's handler; execute checks
                // active first, so the null is never called.
                callback = null;
                commands.remove(this);
            }
        }
    }
}
