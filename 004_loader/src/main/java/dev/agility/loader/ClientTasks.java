/*
 * The queue behind the client and server schedulers. Any thread submits; the game thread runs the
 * queue in drain, once a tick, until the drain's time budget is spent, and leaves the rest for the
 * next drain. Each task runs with its mod's loader as the context loader, and a failing task is
 * reported without stopping the drain. A full queue rejects new tasks.
 */
package dev.agility.loader;

import dev.agility.api.thread.ClientScheduler;
import dev.agility.api.thread.ServerScheduler;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class ClientTasks {
    static final int CAPACITY = 4096;

    record Stats(long budgetNanos, int depth, int maxDepth, long submitted, long executed, long deferred,
                 long rejected, long drains, long overruns, long executionNanos, long maxDrainNanos) {
    }

    private record Task(ClassLoader scope, Runnable runnable) {
    }

    private final long budgetNanos;
    private final BlockingQueue<Task> queue = new ArrayBlockingQueue<>(CAPACITY);
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicInteger maxDepth = new AtomicInteger();
    /**
     * Written only by the draining game thread; volatile so that stats read from another thread,
     * such as the shutdown report's, see them.
     */
    private volatile long executed, deferred, drains, overruns, executionNanos, maxDrainNanos;

    ClientTasks(long budgetNanos) {
        this.budgetNanos = budgetNanos;
    }

    ClientScheduler scoped(ClassLoader scope) {
        return task -> submit(scope, task);
    }

    ServerScheduler serverScoped(ClassLoader scope) {
        return task -> submit(scope, task);
    }

    private void submit(ClassLoader scope, Runnable task) {
        if (!queue.offer(new Task(scope, Objects.requireNonNull(task, "task")))) {
            rejected.incrementAndGet();
            throw new RejectedExecutionException("The Agility task queue is full (" + CAPACITY + " tasks)");
        }
        submitted.incrementAndGet();
        maxDepth.accumulateAndGet(queue.size(), Math::max);
    }

    /// Runs queued tasks on the game thread; at least one runs, so a zero budget still makes progress.
    void drain() {
        drains++;
        long started = System.nanoTime();
        long elapsed = 0;
        Task task;
        while ((task = queue.poll()) != null) {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            if (task.scope() != null) thread.setContextClassLoader(task.scope());
            try {
                task.runnable().run();
            } catch (RuntimeException error) {
                System.err.println("[Agility] Scheduled task failed");
                error.printStackTrace(System.err);
            } finally {
                thread.setContextClassLoader(previous);
                executed++;
            }
            elapsed = System.nanoTime() - started;
            if (elapsed >= budgetNanos && !queue.isEmpty()) {
                deferred += queue.size();
                break;
            }
        }
        executionNanos += elapsed;
        maxDrainNanos = Math.max(maxDrainNanos, elapsed);
        if (elapsed > budgetNanos) overruns++;
    }

    Stats stats() {
        return new Stats(budgetNanos, queue.size(), maxDepth.get(), submitted.get(), executed, deferred,
                rejected.get(), drains, overruns, executionNanos, maxDrainNanos);
    }
}
