/*
 * Test mod: a bootstrap for the dedicated server, through the server.tick alias.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ModContext;
import dev.agility.api.transform.AgilityBootstrap;
import dev.agility.api.transform.BootstrapContext;
import dev.agility.api.transform.FieldAccessor;
import dev.agility.api.transform.FieldTarget;
import dev.agility.api.transform.HookPoint;
import dev.agility.api.transform.MethodTarget;

/**
 * With getMaxPlayers cancelled to 100 by the bootstrap, the tick callback in onInitialize is
 * expected to print 100 as the server's maximum.
 */
public final class ServerHookMod implements AgilityBootstrap, AgilityMod {
    @Override
    public void onInitialize(ModContext context) {
        context.everyTicks("max", 1, tick -> System.out.println("[hook] max players " + context.server().maxPlayers()));
    }

    @Override
    public void onBootstrap(BootstrapContext context) {
        MethodTarget tick = context.resolveMethod("server.tick");
        // Reads the int tickCount of MinecraftServer through the instance that the tick hook runs
        // on.
        FieldAccessor count = context.accessor(new FieldTarget("net.minecraft.server.MinecraftServer", "tickCount", "I"));
        context.hook("tick", tick, HookPoint.HEAD, () -> System.out.println("[hook] server tick"));
        // injection.instance() is the server whose tick is running.
        context.inject("count", tick, injection -> System.out.println("[hook] count " + count.get(injection.instance())));
        // cancel(100) ends getMaxPlayers before its body runs, with 100 as the result.
        context.inject("max", new MethodTarget("net.minecraft.server.players.PlayerList", "getMaxPlayers", "()I"),
                injection -> injection.cancel(100));
    }
}
