/*
 * Test mod: a task submitted from another thread to the scheduler of its side, and the mod's
 * configuration folder and the loaded mods.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.Environment;
import dev.agility.api.ModContext;

import java.util.concurrent.Executor;

public final class SchedulerMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) throws InterruptedException {
        System.out.println("[info] " + context.configDirectory() + " " + context.mods());
        Executor scheduler = context.environment() == Environment.CLIENT ? context.clientScheduler() : context.serverScheduler();
        Thread worker = new Thread(() -> scheduler.execute(() ->
                System.out.println("[scheduler] ran on " + Thread.currentThread().getName())), "worker");
        worker.start();
        worker.join();
        System.out.println("[scheduler] submitted");
    }
}
