/*
 * Stand-in of the game (not the game): a tab-list entry, with the player's latency.
 */
package net.minecraft.client.multiplayer;

public final class PlayerInfo {
    private int latency;

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
