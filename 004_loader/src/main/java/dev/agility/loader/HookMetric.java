/*
 * Counts calls and failures for one hook and times a random subset of calls. It keeps the sum, the
 * maximum and a log-scale histogram with four buckets per power of two. Each call runs begin once
 * and passes its result to end. snapshot reads the counters without locking and reports
 * percentiles as the upper bound of the bucket holding the target rank.
 */
package dev.agility.loader;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/// Thread-safe timing metric for a loader hook.
final class HookMetric {
    /**
     * Returned by begin when the call is not timed, so end can skip recording.
     */
    static final long NOT_SAMPLED = Long.MIN_VALUE;
    private static final int EXPONENT_BUCKETS = 62;
    private static final int BUCKETS_PER_OCTAVE = 4;
    /**
     * 62 octaves of 4 buckets give 248 buckets, enough for any non-negative long duration.
     */
    private static final int BUCKETS = EXPONENT_BUCKETS * BUCKETS_PER_OCTAVE;
    private final int sampleEvery;
    private final LongAdder calls = new LongAdder();
    private final LongAdder failures = new LongAdder();
    private final LongAdder samples = new LongAdder();
    private final LongAdder sampledNanos = new LongAdder();
    private final AtomicLong maximum = new AtomicLong();
    private final AtomicLongArray histogram = new AtomicLongArray(BUCKETS);

    /// Creates a metric with an explicit timing interval.
    ///
    /// @param sampleEvery zero disables timing; positive values sample
    ///        uniformly, including `1`
    HookMetric(int sampleEvery) {
        if (sampleEvery < 0) {
            throw new IllegalArgumentException("Hook sampling must be >= 0");
        }
        this.sampleEvery = sampleEvery;
    }

    /// Starts timing only when this invocation was selected.
    ///
    /// @return start time or [#NOT_SAMPLED]
    long begin() {
        calls.increment();
        // Every call is counted. With sampleEvery 1 all calls are timed; with n above 1 each call
        // is timed with chance 1/n; with 0 none are.
        if (sampleEvery == 0 || (sampleEvery > 1 && ThreadLocalRandom.current().nextInt(sampleEvery) != 0)) {
            return NOT_SAMPLED;
        }
        return System.nanoTime();
    }

    /// Completes an invocation and records its duration when sampled.
    ///
    /// @param start start time or [#NOT_SAMPLED]
    void end(long start) {
        if (start == NOT_SAMPLED) {
            return;
        }
        // The clamp keeps a negative difference from reaching the histogram as a negative index.
        long elapsed = Math.max(0L, System.nanoTime() - start);
        samples.increment();
        sampledNanos.add(elapsed);
        maximum.accumulateAndGet(elapsed, Math::max);
        histogram.incrementAndGet(bucket(elapsed));
    }

    /// Records a callback failure.
    void failed() {
        failures.increment();
    }

    /**
     * Values 0 to 3 are their own bucket. Otherwise the top set bit gives the octave, and the next
     * two bits pick one of four sub-buckets. For 100 ns (binary 1100100), the exponent is 6 and
     * the fraction is (100 >>> 4) & 3 = 2, giving bucket 4 * 5 + 2 = 22.
     */
    static int bucket(long nanos) {
        if (nanos < BUCKETS_PER_OCTAVE) {
            return (int) nanos;
        }
        int exponent = 63 - Long.numberOfLeadingZeros(nanos);
        int fraction = (int) ((nanos >>> (exponent - 2)) & 3L);
        return BUCKETS_PER_OCTAVE * (exponent - 1) + fraction;
    }

    /**
     * This is the inverse of bucket and returns the largest duration in a bucket. For bucket 22,
     * the shift is 6, the base is (4 + 2) << 4 = 96, and the result is 96 + 16 - 1 = 111, so
     * bucket 22 covers 96 to 111 ns.
     */
    static long upperBound(int bucket) {
        if (bucket < BUCKETS_PER_OCTAVE) {
            return bucket;
        }
        int shift = (bucket / BUCKETS_PER_OCTAVE) + 1;
        long base = (long) (BUCKETS_PER_OCTAVE + (bucket % BUCKETS_PER_OCTAVE)) << (shift - 2);
        return base + (1L << (shift - 2)) - 1L;
    }

    /// Immutable point-in-time metric state.
    ///
    /// @param calls total hook invocations
    /// @param samples sampled invocations
    /// @param sampledNanos sum of sampled durations
    /// @param maxNanos maximum sampled duration
    /// @param p95Nanos bounded 95th percentile
    /// @param p99Nanos bounded 99th percentile
    /// @param failures callback failures
    record Snapshot(long calls, long samples, long sampledNanos, long maxNanos, long p95Nanos, long p99Nanos, long failures) {
        long meanNanos() {
            // Returns -1 when nothing was sampled; the division truncates.
            return samples == 0 ? -1L : sampledNanos / samples;
        }

        /// Estimates aggregate time from every invocation.
        long estimatedTotalNanos() {
            // Scales the sampled mean to all calls. For example, 3 samples summing 300 ns over
            // 1000 calls estimate 100000 ns.
            return samples == 0
                ? -1L
                : Math.round((double) sampledNanos / samples * calls);
        }
    }

    /// Snapshots counters and exponential histogram percentiles.
    Snapshot snapshot() {
        // The total is summed from the same copied counts the percentiles walk, so their ranks
        // agree even while end runs concurrently.
        long[] counts = new long[BUCKETS];
        long sampled = 0;
        for (int index = 0; index < counts.length; index++) {
            counts[index] = histogram.get(index);
            sampled += counts[index];
        }
        return new Snapshot(
            calls.sum(), samples.sum(), sampledNanos.sum(), maximum.get(),
            percentile(counts, sampled, 0.95), percentile(counts, sampled, 0.99), failures.sum()
        );
    }

    private static long percentile(long[] counts, long sampled, double quantile) {
        if (sampled == 0) {
            return -1L;
        }
        // The target rank is ceil(q * n). With 20 samples, p95 targets the 19th, found by walking
        // cumulative bucket counts until they reach 19.
        long target = (long) Math.ceil(quantile * sampled);
        long seen = 0L;
        for (int index = 0; index < counts.length; index++) {
            seen += counts[index];
            if (seen >= target) {
                return upperBound(index);
            }
        }
        return upperBound(counts.length - 1);
    }
}
