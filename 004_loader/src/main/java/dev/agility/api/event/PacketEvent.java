/*
 * One packet crossing a connection: outbound when this process sends it.
 */
package dev.agility.api.event;

public record PacketEvent(Object connection, Object packet, boolean outbound) {
}
