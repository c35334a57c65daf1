/*
 * Runs tasks on the client thread: execute, from any thread, queues a task for the next tick.
 */
package dev.agility.api.thread;

import java.util.concurrent.Executor;

public interface ClientScheduler extends Executor {
}
