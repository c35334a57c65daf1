/*
 * Test mod: reports the client's state every tick, and tries it from another thread.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ArmorSlot;
import dev.agility.api.ClientAccess;
import dev.agility.api.ModContext;

/**
 * Test mod that prints, on every tick, the client's fps, world state, key and mouse state, player
 * snapshot and chest armour. During initialization it also calls the client from a second thread
 * and prints the refusal message.
 */
public final class ClientAccessMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) throws InterruptedException {
        ClientAccess client = context.client();
        context.everyTicks("state", 1, tick -> System.out.println("[client] fps " + client.fps() + " in world "
                + client.inWorld() + " A " + client.keyDown(65) + " left " + client.mouseDown(0) + " " + client.player()
                + " " + client.armor(ArmorSlot.CHEST)));
        // A call off the client thread must throw IllegalStateException. Joining makes the message
        // print before onInitialize returns.
        Thread other = new Thread(() -> {
            try {
                client.fps();
            } catch (IllegalStateException refused) {
                System.out.println("[client] " + refused.getMessage());
            }
        });
        other.start();
        other.join();
    }
}
