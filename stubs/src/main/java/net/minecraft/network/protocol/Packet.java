/*
 * Stand-in of the game (not the game): a packet, known by its name.
 */
package net.minecraft.network.protocol;

public final class Packet {
    private final String name;

    public Packet(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
