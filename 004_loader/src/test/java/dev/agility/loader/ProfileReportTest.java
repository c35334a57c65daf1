/*
 * The profile report's JSON: escaped strings, the tick interval of tick callbacks only, the
 * optional task queue and hook figures written as null when nothing was sampled.
 */
package dev.agility.loader;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfileReportTest {
    @Test
    void writesCallbacksTasksAndHooks() {
        CallbackMetric tick = new CallbackMetric("mod", "say \"hi\"\n", "tick", 20, 0);
        tick.calls = 3;
        CallbackMetric hud = new CallbackMetric("mod", "hud", "hud", 1, 0);
        HookRegistry.HookProfile hook = new HookRegistry.HookProfile("mod", "h", "observer", "a.B.c()V", "HEAD", true,
                new HookMetric(0).snapshot());
        String json = ProfileReport.render(7, 9, 0, List.of(tick, hud),
                new ClientTasks.Stats(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), List.of(hook));
        assertTrue(json.contains("{\"mod\": \"mod\", \"name\": \"say \\\"hi\\\"\\n\", \"kind\": \"tick\", \"intervalTicks\": 20, \"calls\": 3,"), json);
        assertTrue(json.contains("\"name\": \"hud\", \"kind\": \"hud\", \"intervalTicks\": null"), json);
        assertTrue(json.contains("\"taskQueue\": {\"budgetNanos\": 1, \"depth\": 2, \"maxDepth\": 3, \"submitted\": 4, \"executed\": 5, "
                + "\"deferred\": 6, \"rejected\": 7, \"drains\": 8, \"budgetOverruns\": 9, \"executionNanos\": 10, \"maxDrainNanos\": 11}"), json);
        assertTrue(json.contains("\"meanSampledNanos\": null, \"maxSampledNanos\": 0, \"p95SampledNanos\": null"), json);
        assertFalse(ProfileReport.render(7, 9, 0, List.of()).contains("taskQueue"));
        assertEquals("\"\\u0001\\t\"", ProfileReport.quote("\u0001\t"));
    }
}
