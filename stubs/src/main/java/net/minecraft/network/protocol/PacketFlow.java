/*
 * Stand-in of the game (not the game): which way a connection's incoming packets travel.
 */
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
