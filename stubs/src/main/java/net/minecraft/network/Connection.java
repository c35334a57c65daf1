/*
 * Stand-in of the game (not the game): one network connection. send and channelRead0 are where the
 * loader sees packets; without a network they print the packet that went out or came in.
 */
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public void send(Packet packet) {
        System.out.println("sent packet " + packet);
    }

    public void channelRead0(Object context, Packet packet) {
        System.out.println("received packet " + packet);
    }
}
