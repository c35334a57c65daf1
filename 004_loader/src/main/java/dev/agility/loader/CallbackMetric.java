/*
 * Counters for one engine or event callback: calls, sampled timings, failures and whether it is
 * still active. Every sampleEvery-th call is timed, counting from the first; zero times none.
 */
package dev.agility.loader;

final class CallbackMetric {
    final String mod;
    final String name;
    final String kind;
    final int interval;
    private final int sampleEvery;
    long calls;
    long samples;
    long sampledNanos;
    long maxSampledNanos;
    long failures;
    boolean active = true;

    CallbackMetric(String mod, String name, String kind, int interval, int sampleEvery) {
        this.mod = mod;
        this.name = name;
        this.kind = kind;
        this.interval = interval;
        this.sampleEvery = sampleEvery;
    }

    /// Counts a call and says whether to time it.
    boolean begin() {
        long call = calls++;
        return sampleEvery > 0 && call % sampleEvery == 0;
    }

    /// Records the time of a call that begin chose to time.
    void finish(long started) {
        long elapsed = System.nanoTime() - started;
        samples++;
        sampledNanos += elapsed;
        maxSampledNanos = Math.max(maxSampledNanos, elapsed);
    }
}
