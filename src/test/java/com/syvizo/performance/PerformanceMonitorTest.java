/*
 * Feeds frames, ticks and a player position into the overworld's PerformanceMonitor and checks its
 * report, recommendations and health status, both before and after one very slow frame.
 */
package com.syvizo.performance;

import com.syvizo.SafeSyviZoMod;
import com.syvizo.StandInGame;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static com.syvizo.StandInGame.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerformanceMonitorTest {

    /**
     * The string is compared with contains, so it must match the monitor's recommendation text
     * exactly.
     */
    private static final String LOW_FPS_ADVICE = "Consider reducing render distance or chunk loading radius";

    @RegisterExtension
    final StandInGame game = new StandInGame();

    @Test
    void reportRecommendationsAndHealthFollowTheRecordedFramesTicksAndPlayers() {
        PerformanceMonitor monitor = SafeSyviZoMod.getPerformanceMonitor(game.overworld);
        assertFalse(monitor.getPerformanceRecommendations().contains(LOW_FPS_ADVICE));
        assertEquals("EXCELLENT", monitor.getSystemHealthStatus().get("overall"));

        for (int i = 0; i < 10; i++) {
            monitor.recordFrame(16);
            monitor.recordTick(16);
        }
        monitor.updatePlayerPosition(game.player());

        assertFalse(monitor.getPerformanceRecommendations().contains(LOW_FPS_ADVICE));
        assertEquals("EXCELLENT", monitor.getSystemHealthStatus().get("overall"));
        Map<String, Object> report = monitor.getPerformanceReport();
        // Ten 16 ms frames give 1000 / 16 = 62.5 frames per second, reported with two decimals.
        assertEquals("62.50", ((Map<?, ?>) report.get("overall")).get("averageFps"));
        assertEquals(10, stat((Map<?, ?>) report.get("overall"), "totalTicks"));
        assertEquals(1, stat((Map<?, ?>) report.get("predictiveLoader"), "trackedPlayers"));
        assertEquals(1, stat((Map<?, ?>) report.get("occlusionSystem"), "trackedPlayers"));
        // HIGH is the level SystemsTest expects from a 16 ms frame.
        assertEquals("HIGH", ((Map<?, ?>) report.get("performanceScaler")).get("currentLevel"));

        // A single 1000 ms frame after the ten fast ones is enough to bring in the low frame rate
        // advice and the POOR status.
        monitor.recordFrame(1000);
        assertTrue(monitor.getPerformanceRecommendations().contains(LOW_FPS_ADVICE));
        assertEquals("POOR", monitor.getSystemHealthStatus().get("overall"));
    }
}
