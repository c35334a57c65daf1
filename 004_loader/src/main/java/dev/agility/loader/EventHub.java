/*
 * Holds three event channels: packet, world render and entity render. Each channel keeps an
 * immutable listener list in a volatile field, replaced copy-on-write under the channel's lock, so
 * dispatch iterates one snapshot without locking. A listener runs its handler with the registering
 * scope as the thread's context class loader. It times every sampleEvery-th call and disables and
 * unregisters itself on its first exception. Packet dispatch stops at the first listener returning
 * true and reports cancellation, while render dispatch ignores results and first runs the
 * render-thread check. metrics reports every listener ever registered, closed ones included.
 */
package dev.agility.loader;

import dev.agility.api.Subscription;
import dev.agility.api.event.EntityRenderEvent;
import dev.agility.api.event.PacketEvent;
import dev.agility.api.event.WorldRenderEvent;
import dev.agility.api.thread.ThreadGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/// Retains live event subscriptions and dispatches loader-owned game events.
final class EventHub {
    @FunctionalInterface
    interface Handler<T> {
        boolean handle(T event) throws Exception;
    }

    final Channel<PacketEvent> packets = new Channel<>("packet");
    final Channel<WorldRenderEvent> worlds = new Channel<>("world-render");
    final Channel<EntityRenderEvent> entities = new Channel<>("entity-render");
    private final int sampleEvery;
    /**
     * World and entity dispatch call check on this guard before doing anything else.
     */
    private final ThreadGuard renderThread = new ThreadGuard("Rendering callbacks");

    /// Creates a callback hub.
    ///
    /// @param sampleEvery callback timing interval
    EventHub(int sampleEvery) {
        this.sampleEvery = sampleEvery;
    }

    /// Dispatches a packet event with cancellation semantics.
    ///
    /// @param connection live connection
    /// @param packet packet object
    /// @param outbound whether the packet is leaving this process
    /// @return true when a listener cancels the packet
    boolean packet(Object connection, Object packet, boolean outbound) {
        // Testing for listeners first avoids building a PacketEvent when nobody listens; with no
        // listeners, a packet is never cancelled.
        return !packets.listeners.isEmpty()
            && packets.dispatch(new PacketEvent(connection, packet, outbound));
    }

    void world(Object renderer, Object camera) {
        renderThread.check();
        if (!worlds.listeners.isEmpty()) {
            worlds.dispatch(new WorldRenderEvent(renderer, camera));
        }
    }

    void entity(
        Object entity,
        Object camera,
        double cameraX,
        double cameraY,
        double cameraZ,
        Object poseStack,
        Object bufferSource
    ) {
        renderThread.check();
        if (!entities.listeners.isEmpty()) {
            entities.dispatch(new EntityRenderEvent(
                entity, camera, cameraX, cameraY, cameraZ, poseStack, bufferSource
            ));
        }
    }

    List<CallbackMetric> metrics() {
        List<CallbackMetric> profiles = new ArrayList<>();
        packets.snapshot(profiles);
        worlds.snapshot(profiles);
        entities.snapshot(profiles);
        return profiles;
    }

    final class Channel<T> {
        private final String kind;
        private volatile List<Listener<T>> listeners = List.of();
        /**
         * Unlike listeners, this list only grows, so snapshot still reports counters for closed or
         * failed listeners.
         */
        private final List<Listener<T>> all = new ArrayList<>();

        Channel(String kind) {
            this.kind = kind;
        }

        /**
         * A new list is built and published through the volatile field, so dispatches already
         * running keep iterating the old list. The returned listener is the caller's Subscription.
         */
        synchronized Subscription register(String mod, String name, ClassLoader scope, Handler<T> callback) {
            Listener<T> listener = new Listener<>(this, mod, name, scope, Objects.requireNonNull(callback));
            List<Listener<T>> next = new ArrayList<>(listeners);
            next.add(listener);
            all.add(listener);
            listeners = List.copyOf(next);
            return listener;
        }

        /**
         * The volatile list is read once; listeners run in registration order, so an earlier
         * listener can cancel before later ones see the event.
         */
        boolean dispatch(T event) {
            List<Listener<T>> current = listeners;
            for (int index = 0; index < current.size(); index++) {
                if (current.get(index).invoke(event)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only the live list changes; all keeps the listener for metrics. Removing a listener that
         * is no longer present leaves the list as it was.
         */
        synchronized void remove(Listener<T> listener) {
            List<Listener<T>> next = new ArrayList<>(listeners);
            next.remove(listener);
            listeners = List.copyOf(next);
        }

        synchronized void snapshot(List<CallbackMetric> out) {
            for (Listener<T> listener : all) {
                out.add(listener.metric());
            }
        }
    }

    private final class Listener<T> implements Subscription {
        private final Channel<T> channel;
        private final String mod;
        private final String name;
        /**
         * These are nulled on release, so invoke copies them into locals before using them.
         */
        private volatile ClassLoader scope;
        private volatile Handler<T> callback;
        private final AtomicBoolean active = new AtomicBoolean(true);
        private final AtomicLong calls = new AtomicLong();
        private final AtomicLong failures = new AtomicLong();
        private final AtomicLong samples = new AtomicLong();
        private final AtomicLong nanos = new AtomicLong();
        private final AtomicLong maximum = new AtomicLong();

        Listener(Channel<T> channel, String mod, String name, ClassLoader scope, Handler<T> callback) {
            this.channel = channel;
            this.mod = mod;
            this.name = name;
            this.scope = scope;
            this.callback = callback;
        }

        boolean invoke(T value) {
            Handler<T> handler = callback;
            ClassLoader listenerScope = scope;
            // A closed or released listener returns false, so it never cancels anything.
            if (handler == null || !active.get()) {
                return false;
            }
            long callNumber = calls.getAndIncrement();
            // Calls are numbered from 0, so with sampleEvery 3 the calls numbered 0, 3, 6 and so
            // on are timed; zero disables timing.
            boolean sample = sampleEvery > 0 && callNumber % sampleEvery == 0;
            long start = sample ? System.nanoTime() : 0L;
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            // The context loader is switched only when needed. The finally block restores it even
            // if the handler changed it itself.
            if (listenerScope != null && listenerScope != previous) {
                thread.setContextClassLoader(listenerScope);
            }
            try {
                return handler.handle(value);
            } catch (Exception error) {
                failures.incrementAndGet();
                // The compare-and-set lets only the first failure, or a racing close, unregister
                // and log. Later failures from calls already running are only counted.
                if (active.compareAndSet(true, false)) {
                    release();
                    System.err.println("[Agility] Disabled failing event callback " + mod + "/" + name);
                    error.printStackTrace(System.err);
                }
                return false;
            } finally {
                if (thread.getContextClassLoader() != previous) {
                    thread.setContextClassLoader(previous);
                }
                if (sample) {
                    long elapsed = System.nanoTime() - start;
                    nanos.addAndGet(elapsed);
                    maximum.accumulateAndGet(elapsed, Math::max);
                    samples.incrementAndGet();
                }
            }
        }

        CallbackMetric metric() {
            // Each counter is read separately, so under concurrent calls the values may come from
            // slightly different moments.
            CallbackMetric metric = new CallbackMetric(mod, name, channel.kind, 1, sampleEvery);
            metric.calls = calls.get();
            metric.failures = failures.get();
            metric.samples = samples.get();
            metric.sampledNanos = nanos.get();
            metric.maxSampledNanos = maximum.get();
            metric.active = active.get();
            return metric;
        }

        @Override public boolean isActive() {
            return active.get();
        }

        /**
         * Shares the active flag with the failure path, so repeated closes, or a close after a
         * failure, release only once.
         */
        @Override public void close() {
            if (active.compareAndSet(true, false)) {
                release();
            }
        }

        /**
         * Unregisters under the channel lock, then drops the handler and loader references so the
         * listener no longer holds them.
         */
        private void release() {
            channel.remove(this);
            callback = null;
            scope = null;
        }
    }
}
