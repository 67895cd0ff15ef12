/*
 * Types each of the three command trees, lighting, perf and syvizo multithreading, into a fresh
 * StandInGame and checks the printed lines: help and sections, argument ranges, refusals at the
 * console and the error when no manager exists. A line starting with a slash is answered in chat,
 * a line without one at the console. Parts of some commands run off the server thread, so their
 * last lines are awaited before checking.
 */
package com.syvizo.commands;

import com.syvizo.StandInGame;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static com.syvizo.StandInGame.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The three commands, typed as console lines into the stand-in server.
 */
class CommandsTest {

    @RegisterExtension
    final StandInGame game = new StandInGame();

    @Test
    void lightingCommandShowsHelpStatsTestAndCache() {
        // The bare command prints its four-line help.
        assertEquals(4, game.run("/lighting").size());
        assertPrinted(game.run("/lighting stats"), "Lighting Performance Statistics", "Level: ", "minecraft:overworld",
            "Loaded Chunks: ", "Lazy Load Queue: ", "Estimated Memory: ");
        assertPrinted(game.run("/lighting test 2"), "=== Lighting Test ===");
        // Radius 2 loads 5 layers of 2 rows of 5 columns plus 2, that is 52 cubes, the same shape
        // as AHEAD_OF_THE_PLAYER in ModJobsTest.
        assertPrinted(finished("Lookups per ms: "), "Loaded chunks: §f" + (5 * 2 * 5 + 2), "Lighting positions sampled: §f65");
        assertPrinted(game.run("/lighting cache"), "Lighting Cache Information", "Cache Size: ", "ache performance");
    }

    @Test
    void perfCommandShowsEverySection() {
        assertEquals(11, game.run("/perf").size());
        assertPrinted(game.run("/perf report"), "Comprehensive Performance Report", "Tracked Players: ");
        assertPrinted(game.run("/perf systems"), "=== System Status ===", "Chunk Manager: ");
        assertPrinted(game.run("/perf recommendations"), "Performance Recommendations", "All systems are running optimally!");
        assertPrinted(game.run("/perf health"), "System Health Status", "Overall Health: ", "SIMD Operations: ");
        assertPrinted(game.run("/perf spatial"), "Spatial Index Statistics");
        assertPrinted(game.run("/perf predictive"), "Predictive Loading Statistics");
        assertPrinted(game.run("/perf memory"), "Memory Pool Statistics");
        assertPrinted(game.run("/perf occlusion"), "Occlusion Culling Statistics");
        assertPrinted(game.run("/perf simd"), "SIMD Operations Statistics");
        // The test command prints its two starting lines at once; the results arrive later and are
        // awaited through finished.
        List<String> started = game.run("/perf test 1");
        assertEquals(2, started.size());
        assertPrinted(started, "Running performance test for 1 seconds...");
        assertPrinted(finished("Operations per second: "), "Test completed!", "Chunks loaded: ", "Operations per second: ");
    }

    @Test
    void multithreadingCommandShowsStatsAndLoadsAroundThePlayer() {
        assertPrinted(game.run("/syvizo multithreading stats"), "Multi-Threading Performance Stats", "Max Threads: ");
        assertPrinted(game.run("/syvizo multithreading test 2"), "Testing concurrent chunk loading with radius 2...");
        // The count and time come from another thread, so the line is matched by pattern once it
        // appears.
        waitUntil(() -> game.output().stream().anyMatch(line -> line.matches(".*Loaded \\d+ chunks in \\d+ms")));
        assertPrinted(game.run("/syvizo multithreading load 1"), "Loading chunks around player with radius 1...");
        // Radius 1 gives 5 × 3 + 2 = 17 cubes: 5 layers of one row of 3 columns, plus 2.
        waitUntil(() -> game.output().stream().anyMatch(line -> line.matches(".*Loaded " + (5 * 3 + 2) + " chunks around player")));
    }

    @Test
    void playerOnlyCommandsRefuseTheConsole() {
        // Without a slash the line runs from the console, which the player-only multithreading
        // commands refuse; lighting test refuses with a different message while lighting stats
        // still answers.
        assertEquals(List.of("[console] error: This command can only be used by players"),
            game.run("syvizo multithreading stats"));
        assertEquals(List.of("[console] error: This command can only be used by players"),
            game.run("syvizo multithreading load 2"));
        assertEquals(List.of("[console] error: A player is required to run this command here"), game.run("lighting test 2"));
        assertPrinted(game.run("lighting stats"), "[console]", "Lighting Performance Statistics");
    }

    @Test
    void argumentsOutsideTheirRangesAreRefused() {
        // Bounds: lighting test at most 16, perf test at least 1, multithreading test at most 10
        // and load at most 5.
        assertEquals(List.of("[chat] error: Integer must not be more than 16, found 17"), game.run("/lighting test 17"));
        assertEquals(List.of("[chat] error: Integer must not be less than 1, found 0"), game.run("/perf test 0"));
        assertEquals(List.of("[chat] error: Integer must not be more than 10, found 11"),
            game.run("/syvizo multithreading test 11"));
        assertEquals(List.of("[chat] error: Integer must not be more than 5, found 6"),
            game.run("/syvizo multithreading load 6"));
    }

    @Test
    void commandsReportALevelWithoutAManager() {
        // Stopping the server removes every level's manager, so each command reaches its
        // no-manager branch; the expected texts are matched exactly as each command prints them.
        game.server.stop();

        assertEquals(List.of("[chat] error: \u00c3\u201a\u00c2\u00a7cNo optimized chunk manager found for this level!"),
            game.run("/lighting stats"));
        assertEquals(List.of("[chat] error: \u00a7cNo optimized chunk manager found for this level!"),
            game.run("/lighting test 1"));
        assertEquals(List.of("[chat] error: \u00c3\u201a\u00c2\u00a7cNo optimized chunk manager found for this level!"),
            game.run("/perf health"));
        // The multithreading command reports a missing manager in its own wording.
        assertEquals(List.of("[chat] error: Chunky Chunks manager not found"), game.run("/syvizo multithreading stats"));
    }

    /** Waits for a line of a test that runs off the server thread and returns everything printed. */
    private List<String> finished(String lastPart) {
        // Returns the whole output, not only the lines since the last run, so earlier lines count
        // as well.
        waitUntil(() -> game.output().stream().anyMatch(line -> line.contains(lastPart)));
        return game.output();
    }

    private static void assertPrinted(List<String> printed, String... parts) {
        for (String part : parts) {
            // Each part must appear within some printed line; on failure the message shows the
            // part and all the lines.
            assertTrue(printed.stream().anyMatch(line -> line.contains(part)), part + " in " + printed);
        }
    }
}
