/*
 * Test mod: sees packets both ways and cancels the ones named secret; on the client it also sees
 * the world and its entities rendered.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.Environment;
import dev.agility.api.ModContext;

public final class EventMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) {
        context.onPacket("packets", event -> {
            System.out.println("[packet] " + event.packet() + " outbound " + event.outbound());
            return event.packet().toString().equals("secret");
        });
        if (context.environment() == Environment.CLIENT) {
            context.onWorldRender("world", event -> System.out.println("[render] world " + event.camera()));
            context.onEntityRender("entity", event -> System.out.println("[render] entity "
                    + event.entity().getClass().getSimpleName() + " " + event.cameraY()));
        }
    }
}
