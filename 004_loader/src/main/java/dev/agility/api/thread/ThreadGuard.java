/*
 * Confines work to one thread: the first thread that checks owns the guard, and any other thread
 * gets an IllegalStateException naming what was guarded.
 */
package dev.agility.api.thread;

import java.util.concurrent.atomic.AtomicReference;

public final class ThreadGuard {
    private final String what;
    private final AtomicReference<Thread> owner = new AtomicReference<>();

    public ThreadGuard(String what) {
        this.what = what;
    }

    public void check() {
        Thread current = Thread.currentThread();
        if (!owner.compareAndSet(null, current) && owner.get() != current) {
            throw new IllegalStateException(what + " must run on " + owner.get().getName()
                    + ", not " + current.getName());
        }
    }
}
