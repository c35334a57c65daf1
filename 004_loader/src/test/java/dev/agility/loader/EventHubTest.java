/*
 * Event dispatch: the first listener returning true cancels a packet.
 */
package dev.agility.loader;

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
        // With no listeners registered, a packet is never cancelled.
        assertFalse(hub.packet("connection", "ping", true));
        // ArrayList.add returns true, so this listener returns true only when the packet is
        // "drop".
        hub.packets.register("mod", "first", null, event -> seen.add("first " + event.packet()) && event.packet().equals("drop"));
        // The negated add makes this listener always return false. It only logs.
        hub.packets.register("mod", "second", null, event -> !seen.add("second " + event.packet()));
        assertTrue(hub.packet("connection", "drop", false));
        assertFalse(hub.packet("connection", "keep", true));
        // "second drop" is absent because dispatch stopped at the first listener's true, while
        // "keep" went through both listeners.
        assertEquals(List.of("first drop", "first keep", "second keep"), seen);
    }
}
