/*
 * The game-thread task queue: its time budget, deferral to the next drain, failing tasks, the
 * context loader and rejection when full.
 */
package dev.agility.loader;

import org.junit.jupiter.api.Test;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClientTasksTest {
    @Test
    void defersWhatTheBudgetLeaves() throws Exception {
        // The budget is 5 ms and the first task sleeps 10 ms. The drain therefore stops after that
        // task, with one task still queued.
        ClientTasks tasks = new ClientTasks(5_000_000);
        List<String> ran = new ArrayList<>();
        ClassLoader scope = new URLClassLoader(new URL[0]);
        Executor scheduler = tasks.scoped(scope);
        scheduler.execute(() -> {
            // Records whether the context loader during the run was the scheduler's scope.
            ran.add("slow " + (Thread.currentThread().getContextClassLoader() == scope));
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new IllegalStateException(interrupted);
            }
        });
        scheduler.execute(() -> ran.add("next"));
        tasks.drain();
        assertEquals(List.of("slow true"), ran);
        ClientTasks.Stats stats = tasks.stats();
        // Depth is 1 because "next" waits. Submitted is 2, executed is 1, and deferred is 1, which
        // is the queue size at the break. Overruns is 1 because 10 ms is more than 5 ms.
        assertEquals(List.of(1, 2L, 1L, 1L, 1L), List.of(stats.depth(), stats.submitted(), stats.executed(), stats.deferred(), stats.overruns()));
        tasks.drain();
        assertEquals(List.of("slow true", "next"), ran);
    }

    @Test
    void goesOnAfterAFailingTask() {
        // A one-second budget lets both tasks run in a single drain.
        ClientTasks tasks = new ClientTasks(1_000_000_000);
        List<String> ran = new ArrayList<>();
        // A null scope leaves the thread's context loader as it was.
        tasks.serverScoped(null).execute(() -> {
            throw new IllegalStateException("broken");
        });
        tasks.serverScoped(null).execute(() -> ran.add("next"));
        tasks.drain();
        assertEquals(List.of("next"), ran);
        // Executed counts the failing task too, because drain increments it in a finally block.
        assertEquals(2, tasks.stats().executed());
    }

    @Test
    void rejectsWhenFull() {
        // With a zero budget, each drain runs exactly one task. After it, elapsed is at least 0
        // and tasks remain, so the loop breaks.
        ClientTasks tasks = new ClientTasks(0);
        Executor scheduler = tasks.scoped(null);
        for (int index = 0; index < ClientTasks.CAPACITY; index++) scheduler.execute(() -> { });
        assertThrows(RejectedExecutionException.class, () -> scheduler.execute(() -> { }));
        // The rejection is counted before the exception is thrown. The earlier 4096 offers all
        // fit.
        assertEquals(1, tasks.stats().rejected());
        tasks.drain();
        // One drain under the zero budget removes a single task, leaving CAPACITY minus one.
        assertEquals(ClientTasks.CAPACITY - 1, tasks.stats().depth());
    }
}
