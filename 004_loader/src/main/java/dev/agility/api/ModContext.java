/*
 * Everything a mod registers or reads at runtime. Each registration takes a name unique within the
 * mod and returns a Subscription that ends it. Client-only and server-only members refuse the other
 * side with UnsupportedOperationException.
 */
package dev.agility.api;

import dev.agility.api.event.EntityRenderEvent;
import dev.agility.api.event.EventCallback;
import dev.agility.api.event.PacketCallback;
import dev.agility.api.event.WorldRenderEvent;
import dev.agility.api.thread.ClientScheduler;
import dev.agility.api.thread.ServerScheduler;
import dev.agility.api.ui.HudCallback;

import java.nio.file.Path;
import java.util.List;

public interface ModContext {
    String modId();
    Environment environment();
    ClientScheduler clientScheduler();
    ServerScheduler serverScheduler();
    ServerAccess server();
    ClientAccess client();
    Path configDirectory();
    List<ModInfo> mods();
    Subscription everyTicks(String name, int intervalTicks, TickCallback callback);
    Subscription afterFrame(String name, Runnable callback);
    Subscription onHud(String name, HudCallback callback);
    Subscription onKey(String name, KeyCallback callback);
    Subscription onWorldChange(String name, WorldCallback callback);
    Subscription onPacket(String name, PacketCallback callback);
    Subscription onWorldRender(String name, EventCallback<WorldRenderEvent> callback);
    Subscription onEntityRender(String name, EventCallback<EntityRenderEvent> callback);
    Subscription onPlayerJoin(String name, PlayerCallback callback);
    Subscription onPlayerLeave(String name, PlayerCallback callback);
    Subscription onServerStopping(String name, Runnable callback);
    Subscription registerCommand(String name, int permissionLevel, CommandCallback callback);
}
