/*
 * Builds the profiling report as a hand-written JSON string. The header carries the schema number,
 * game version, tick and frame counts, and sampling interval. It is followed by the callback
 * array, an optional task-queue object, and the hook array. String values pass through `quote`,
 * and hook figures pass through `nullable`, which writes negative values as null. The output
 * always ends with a newline.
 */
package dev.agility.loader;

import java.util.List;

final class ProfileReport {
    private ProfileReport() {
    }

    /**
     * The short form leaves out the task-queue object and writes an empty hooks array.
     */
    static String render(long ticks, long frames, int every, List<CallbackMetric> metrics) {
        return render(ticks, frames, every, metrics, null, List.of());
    }

    static String render(long ticks, long frames, int every, List<CallbackMetric> metrics,
                         ClientTasks.Stats tasks, List<HookRegistry.HookProfile> hooks) {
        // The capacity of 512 is only a sizing hint; the builder grows as needed.
        StringBuilder json = new StringBuilder(512);
        json.append("{\n  \"schema\": 1,\n  \"minecraft\": ").append(quote(GameEnvironment.version()))
                .append(",\n  \"ticks\": ").append(ticks)
                .append(",\n  \"frames\": ").append(frames)
                .append(",\n  \"profileEvery\": ").append(every)
                .append(",\n  \"timing\": \"sampled callback wall time; excludes vanilla, GPU and unregistered mod work\",")
                .append("\n  \"callbacks\": [");
        for (int index = 0; index < metrics.size(); index++) {
            CallbackMetric metric = metrics.get(index);
            // A comma goes before every element except the first, so an empty list still yields a
            // valid, empty array.
            if (index != 0) {
                json.append(',');
            }
            json.append("\n    {\"mod\": ").append(quote(metric.mod))
                    .append(", \"name\": ").append(quote(metric.name))
                    .append(", \"kind\": ").append(quote(metric.kind))
                    .append(", \"intervalTicks\": ")
                    .append(metric.kind.equals("tick") ? Integer.toString(metric.interval) : "null")
                    .append(", \"calls\": ").append(metric.calls)
                    .append(", \"samples\": ").append(metric.samples)
                    .append(", \"sampledNanos\": ").append(metric.sampledNanos)
                    .append(", \"meanSampledNanos\": ")
                    .append(metric.samples == 0 ? "null" : Long.toString(metric.sampledNanos / metric.samples))
                    .append(", \"maxSampledNanos\": ").append(metric.maxSampledNanos)
                    .append(", \"failures\": ").append(metric.failures)
                    .append(", \"active\": ").append(metric.active)
                    .append('}');
        }
        json.append("\n  ]");
        // When no task stats are given, the whole "taskQueue" key is left out. Its leading comma
        // lives inside this branch, so the JSON stays valid either way.
        if (tasks != null) {
            json.append(",\n  \"taskQueue\": {\"budgetNanos\": ").append(tasks.budgetNanos())
                    .append(", \"depth\": ").append(tasks.depth())
                    .append(", \"maxDepth\": ").append(tasks.maxDepth())
                    .append(", \"submitted\": ").append(tasks.submitted())
                    .append(", \"executed\": ").append(tasks.executed())
                    .append(", \"deferred\": ").append(tasks.deferred())
                    .append(", \"rejected\": ").append(tasks.rejected())
                    .append(", \"drains\": ").append(tasks.drains())
                    .append(", \"budgetOverruns\": ").append(tasks.overruns())
                    .append(", \"executionNanos\": ").append(tasks.executionNanos())
                    .append(", \"maxDrainNanos\": ").append(tasks.maxDrainNanos())
                    .append('}');
        }
        // The "hooks" key is always written, even when the list is empty.
        json.append(",\n  \"hooks\": [");
        for (int index = 0; index < hooks.size(); index++) {
            HookRegistry.HookProfile hook = hooks.get(index);
            HookMetric.Snapshot metric = hook.metric();
            if (index != 0) {
                json.append(',');
            }
            json.append("\n    {\"mod\": ").append(quote(hook.mod()))
                    .append(", \"name\": ").append(quote(hook.name()))
                    .append(", \"kind\": ").append(quote(hook.kind()))
                    .append(", \"target\": ").append(quote(hook.target()))
                    .append(", \"point\": ").append(quote(hook.point()))
                    .append(", \"calls\": ").append(metric.calls())
                    .append(", \"samples\": ").append(metric.samples())
                    .append(", \"meanSampledNanos\": ").append(nullable(metric.meanNanos()))
                    .append(", \"maxSampledNanos\": ").append(metric.maxNanos())
                    .append(", \"p95SampledNanos\": ").append(nullable(metric.p95Nanos()))
                    .append(", \"p99SampledNanos\": ").append(nullable(metric.p99Nanos()))
                    .append(", \"estimatedTotalNanos\": ").append(nullable(metric.estimatedTotalNanos()))
                    .append(", \"failures\": ").append(metric.failures())
                    .append(", \"active\": ").append(hook.active())
                    .append('}');
        }
        return json.append("\n  ]\n}\n").toString();
    }

    private static String nullable(long value) {
        return value < 0 ? "null" : Long.toString(value);
    }

    static String quote(String value) {
        StringBuilder text = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            switch (next) {
                case '\\' -> text.append("\\\\");
                case '"' -> text.append("\\\"");
                case '\n' -> text.append("\\n");
                case '\r' -> text.append("\\r");
                case '\t' -> text.append("\\t");
                default -> {
                    if (next < 0x20) {
                        text.append(String.format("\\u%04x", (int) next));
                    } else {
                        text.append(next);
                    }
                }
            }
        }
        return text.append('"').toString();
    }
}
