/*
 * Event dispatch: the first listener returning true cancels a packet, and a failing listener is
 * unregistered while the others go on.
 */
package dev.agility.loader;

import dev.agility.api.Subscription;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventHubTest {
    @Test
    void cancelsAtTheFirstListenerReturningTrue() {
        EventHub hub = new EventHub(0);
        List<String> seen = new ArrayList<>();
        assertFalse(hub.packet("connection", "ping", true));
        hub.packets.register("mod", "first", null, event -> seen.add("first " + event.packet()) && event.packet().equals("drop"));
        hub.packets.register("mod", "second", null, event -> !seen.add("second " + event.packet()));
        assertTrue(hub.packet("connection", "drop", false));
        assertFalse(hub.packet("connection", "keep", true));
        assertEquals(List.of("first drop", "first keep", "second keep"), seen);
    }

    @Test
    void unregistersAFailingListener() {
        EventHub hub = new EventHub(1);
        List<Object> seen = new ArrayList<>();
        Subscription failing = hub.worlds.register("mod", "failing", null, event -> {
            throw new IllegalStateException("broken");
        });
        hub.worlds.register("mod", "healthy", null, event -> seen.add(event.camera()) && false);
        hub.world("renderer", "camera 1");
        hub.world("renderer", "camera 2");
        assertFalse(failing.isActive());
        assertEquals(List.of("camera 1", "camera 2"), seen);
        CallbackMetric metric = hub.metrics().getFirst();
        assertEquals(List.of(1L, 1L, 1L, false), List.of(metric.calls, metric.failures, metric.samples, metric.active));
    }
}
