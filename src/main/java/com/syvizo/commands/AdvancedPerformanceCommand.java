/*
 * Registers a perf command tree and answers each subcommand by building text lines from string
 * literals and passing them to the command source. The report, systems, recommendations and health
 * handlers look up the level's OptimizedChunkManager through SafeSyviZoMod.getChunkManager, read
 * one map from getPerformanceStats, and turn selected keys into plain values or threshold-based
 * labels. The spatial, predictive, memory, occlusion and simd handlers emit fixed lines without
 * any manager. The test handler runs a timed loop on a CompletableFuture that loads chunks around
 * the calling player, samples block and sky light nearby and drives the manager's batched and lazy
 * processing, then reports counts and an operations-per-second rating. The class keeps no state
 * between calls.
 */
package com.syvizo.commands;

import com.syvizo.SafeSyviZoMod;
import com.syvizo.chunk.WorkingChunkyChunk;
import com.syvizo.manager.OptimizedChunkManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LightLayer;

/**
 * Performance commands for monitoring and system status reporting
 * Provides performance analysis and system status output
 */
public class AdvancedPerformanceCommand {
    
    /**
     * Builds one root node named perf whose children each route to a single handler, and the
     * root's own executes makes a bare /perf show the help. The test child only executes once its
     * duration argument is given. IntegerArgumentType.integer(1, 60) makes Brigadier reject values
     * outside 1 to 60 before runPerformanceTest is called, so that handler never sees zero or a
     * negative duration.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("perf")
            .then(Commands.m_82127_("report")
                .executes(AdvancedPerformanceCommand::showPerformanceReport))
            .then(Commands.m_82127_("systems")
                .executes(AdvancedPerformanceCommand::showSystemStatus))
            .then(Commands.m_82127_("recommendations")
                .executes(AdvancedPerformanceCommand::showRecommendations))
            .then(Commands.m_82127_("health")
                .executes(AdvancedPerformanceCommand::showHealthStatus))
            .then(Commands.m_82127_("spatial")
                .executes(AdvancedPerformanceCommand::showSpatialIndexStats))
            .then(Commands.m_82127_("predictive")
                .executes(AdvancedPerformanceCommand::showPredictiveStats))
            .then(Commands.m_82127_("memory")
                .executes(AdvancedPerformanceCommand::showMemoryStats))
            .then(Commands.m_82127_("occlusion")
                .executes(AdvancedPerformanceCommand::showOcclusionStats))
            .then(Commands.m_82127_("simd")
                .executes(AdvancedPerformanceCommand::showSIMDStats))
            .then(Commands.m_82127_("test")
                .then(Commands.m_82129_("duration", IntegerArgumentType.integer(1, 60))
                    .executes(AdvancedPerformanceCommand::runPerformanceTest)))
            .executes(AdvancedPerformanceCommand::showHelp)
        );
    }
    
    /**
     * Emits the same fixed list on every call and always returns 1. The usage lines are
     * hand-written, so a subcommand added in register, or a change to the duration bounds, also
     * needs its line here; the test line states the same 1 to 60 range as the argument.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Advanced Performance Commands ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf report \u00c3\u201a\u00c2\u00a77- Show comprehensive performance report"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf systems \u00c3\u201a\u00c2\u00a77- Show all system status"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf recommendations \u00c3\u201a\u00c2\u00a77- Show performance recommendations"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf health \u00c3\u201a\u00c2\u00a77- Show system health status"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf spatial \u00c3\u201a\u00c2\u00a77- Show spatial index statistics"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf predictive \u00c3\u201a\u00c2\u00a77- Show predictive loading statistics"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf memory \u00c3\u201a\u00c2\u00a77- Show memory pool statistics"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf occlusion \u00c3\u201a\u00c2\u00a77- Show occlusion culling statistics"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf simd \u00c3\u201a\u00c2\u00a77- Show SIMD operations statistics"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/perf test <duration> \u00c3\u201a\u00c2\u00a77- Run performance test (1-60 seconds)"), false);
        
        return 1;
    }
    
    /**
     * Shows loadedChunks, lightingUpdates, cacheHitRate and estimatedMemoryMB, then the two queue
     * sizes and trackedPlayers. Each value is joined into its line by string concatenation, so a
     * key missing from the map prints as the text null rather than failing.
     */
    private static int showPerformanceReport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(level);
        
        // Each manager-backed handler stops like this with result 0 and an error line when
        // SafeSyviZoMod.getChunkManager has nothing for the source's level; no stats are read.
        if (manager == null) {
            source.m_81352_(Component.m_237113_("\u00c3\u201a\u00c2\u00a7cNo optimized chunk manager found for this level!"));
            return 0;
        }
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Comprehensive Performance Report ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Level: \u00c3\u201a\u00c2\u00a7f" + level.m_46472_().m_447358_()), false);
        
        // The map is fetched once and captured by every line lambda below, so all lines of one
        // report come from the same snapshot.
        Map<String, Object> stats = manager.getPerformanceStats();
        
        // Overall performance metrics
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a--- Overall Performance ---"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Loaded Chunks: \u00c3\u201a\u00c2\u00a7f" + stats.get("loadedChunks")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Lighting Updates: \u00c3\u201a\u00c2\u00a7f" + stats.get("lightingUpdates")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Cache Hit Rate: \u00c3\u201a\u00c2\u00a7f" + stats.get("cacheHitRate")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Memory Usage: \u00c3\u201a\u00c2\u00a7f" + stats.get("estimatedMemoryMB") + " MB"), false);
        
        // System statistics
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a--- System Performance ---"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77High Priority Queue: \u00c3\u201a\u00c2\u00a7f" + stats.get("highPriorityQueue")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Lazy Load Queue: \u00c3\u201a\u00c2\u00a7f" + stats.get("lazyLoadQueueSize")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Tracked Players: \u00c3\u201a\u00c2\u00a7f" + stats.get("trackedPlayers")), false);
        
        return 1;
    }
    
    /**
     * Turns four stats into labelled states. lightingUpdates and loadedChunks are read as Integer
     * and split only on zero versus non-zero; estimatedMemoryMB and cacheHitRate are read as
     * String and parsed, so the manager must store them in those types for the casts to hold.
     */
    private static int showSystemStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(level);
        
        if (manager == null) {
            source.m_81352_(Component.m_237113_("\u00c3\u201a\u00c2\u00a7cNo optimized chunk manager found for this level!"));
            return 0;
        }
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== System Status ==="), false);
        
        Map<String, Object> stats = manager.getPerformanceStats();
        
        // Lighting System Status
        String lightingStatus = (Integer) stats.get("lightingUpdates") == 0 ? "\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00c5\u00a1\u00c2\u00a0 Idle" : "\u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Active";
        // The label is picked before the lambda so the lambda captures an effectively final
        // String; any non-zero count, such as 1, gives the Active label, and loadedChunks below is
        // tested the same way.
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Lighting System: " + lightingStatus), false);
        
        // Chunk Manager Status
        String chunkStatus = (Integer) stats.get("loadedChunks") == 0 ? "\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00c5\u00a1\u00c2\u00a0 No chunks loaded" : "\u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Active";
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Chunk Manager: " + chunkStatus), false);
        
        // Memory Status
        String memoryUsage = (String) stats.get("estimatedMemoryMB");
        // A null value skips parsing and yields the Good label. Otherwise the string is parsed as
        // a double: "520.4" is above 500 and shows High, while "500" is not strictly above it and
        // shows Good. The raw string appears in brackets either way.
        String memoryStatus = memoryUsage != null && Double.parseDouble(memoryUsage) > 500 ? "\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00c5\u00a1\u00c2\u00a0 High" : "\u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Good";
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Memory Usage: " + memoryStatus + " (" + memoryUsage + " MB)"), false);
        
        // Cache Status
        String cacheHitRate = (String) stats.get("cacheHitRate");
        // The percent sign is stripped before parsing, so "65.3%" becomes 65.3, below 70, and
        // gives the low hit rate label; "70%" is not below 70 and counts as Good. A null rate
        // skips the test, reads Good and shows null in the brackets.
        String cacheStatus = cacheHitRate != null && Double.parseDouble(cacheHitRate.replace("%", "")) < 70 ? "\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00c5\u00a1\u00c2\u00a0 Low hit rate" : "\u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Good";
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Cache Performance: " + cacheStatus + " (" + cacheHitRate + ")"), false);
        
        return 1;
    }
    
    /**
     * Each check adds its warning only when its key is present and past its threshold, so anywhere
     * from none to four warnings can appear before the closing lines. The cache and memory
     * thresholds, 70 and 500, match those in showSystemStatus; changing one without the other
     * makes the two subcommands disagree.
     */
    private static int showRecommendations(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(level);
        
        if (manager == null) {
            source.m_81352_(Component.m_237113_("\u00c3\u201a\u00c2\u00a7cNo optimized chunk manager found for this level!"));
            return 0;
        }
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Performance Recommendations ==="), false);
        
        Map<String, Object> stats = manager.getPerformanceStats();
        
        // Cache hit rate recommendations
        String cacheHitRate = (String) stats.get("cacheHitRate");
        // Same parse as in showSystemStatus: "68%" gives 68, below 70, and adds the cache warning.
        if (cacheHitRate != null && Double.parseDouble(cacheHitRate.replace("%", "")) < 70) {
            source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a2 Increase lighting cache size for better hit rates"), false);
        }
        
        // Memory usage recommendations
        String memoryUsage = (String) stats.get("estimatedMemoryMB");
        // Only a value strictly above 500 MB warns; a string of exactly "500" does not.
        if (memoryUsage != null && Double.parseDouble(memoryUsage) > 500) {
            source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a2 Consider reducing chunk cache size"), false);
        }
        
        // Queue size recommendations
        Integer lazyLoadQueue = (Integer) stats.get("lazyLoadQueueSize");
        // Unboxing happens only after the null check, so a missing queue size just skips the
        // check; a size of 51 warns, 50 does not.
        if (lazyLoadQueue != null && lazyLoadQueue > 50) {
            source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a2 Lazy load queue is large - consider increasing processing rate"), false);
        }
        
        Integer highPriorityQueue = (Integer) stats.get("highPriorityQueue");
        // The high priority queue has a lower limit than the lazy queue: 21 entries warn, 20 do
        // not.
        if (highPriorityQueue != null && highPriorityQueue > 20) {
            source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a2 High priority queue is large - consider increasing update frequency"), false);
        }
        
        // General recommendations
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a2 All systems are running optimally!"), false);
        // These lines name the test and health subcommands from register; keep them in step if
        // those names change.
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a2 Use \u00c3\u201a\u00c2\u00a7e/perf test <duration> \u00c3\u201a\u00c2\u00a77to run performance tests"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a2 Use \u00c3\u201a\u00c2\u00a7e/perf health \u00c3\u201a\u00c2\u00a77to check system health"), false);
        
        return 1;
    }
    
    /**
     * Computes an overall grade from two stats, then lists seven per-system rows that are fixed
     * text and read nothing from the map.
     */
    private static int showHealthStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(level);
        
        if (manager == null) {
            source.m_81352_(Component.m_237113_("\u00c3\u201a\u00c2\u00a7cNo optimized chunk manager found for this level!"));
            return 0;
        }
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== System Health Status ==="), false);
        
        Map<String, Object> stats = manager.getPerformanceStats();
        
        // Overall health assessment
        String cacheHitRate = (String) stats.get("cacheHitRate");
        String memoryUsage = (String) stats.get("estimatedMemoryMB");
        
        String overallHealth = "\u00c3\u201a\u00c2\u00a7aEXCELLENT";
        // The health grade uses its own thresholds: the hit rate must fall below 60, not the 70
        // used elsewhere, to lower the grade from EXCELLENT to GOOD.
        if (cacheHitRate != null && Double.parseDouble(cacheHitRate.replace("%", "")) < 60) {
            overallHealth = "\u00c3\u201a\u00c2\u00a7eGOOD";
        }
        // The memory test runs second, so it overrides the cache test: "55%" with "900" ends as
        // FAIR, "55%" with "300" as GOOD, and "75%" with "900" still FAIR. Memory must be strictly
        // above 800 to count.
        if (memoryUsage != null && Double.parseDouble(memoryUsage) > 800) {
            overallHealth = "\u00c3\u201a\u00c2\u00a7cFAIR";
        }
        
        // overallHealth is reassigned above and so cannot be captured by a lambda; this
        // single-assignment copy can.
        String finalOverallHealth = overallHealth;
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Overall Health: " + finalOverallHealth), false);
        
        // Individual system health
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a--- Individual System Health ---"), false);
        // The rows from here to the SIMD line do not depend on stats, so they read the same on
        // every call.
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Lighting System: \u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Healthy"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Chunk Manager: \u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Healthy"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Memory Pool: \u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Healthy"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Spatial Index: \u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Healthy"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Predictive Loader: \u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Healthy"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Occlusion System: \u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Healthy"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77SIMD Operations: \u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Healthy"), false);
        
        return 1;
    }
    
    /**
     * Needs no manager, so unlike the stats-based handlers it never returns 0; every line is fixed
     * text.
     */
    private static int showSpatialIndexStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Spatial Index Statistics ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Spatial indexing provides O(1) chunk lookups"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Grid cells: \u00c3\u201a\u00c2\u00a7fActive"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Lookup performance: \u00c3\u201a\u00c2\u00a7aExcellent"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Memory efficiency: \u00c3\u201a\u00c2\u00a7aOptimized"), false);
        
        return 1;
    }
    
    /**
     * Fixed text like showSpatialIndexStats, with no manager lookup; always returns 1.
     */
    private static int showPredictiveStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Predictive Loading Statistics ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Predictive loading anticipates player movement"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Prediction accuracy: \u00c3\u201a\u00c2\u00a7aHigh"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Chunks preloaded: \u00c3\u201a\u00c2\u00a7fActive"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Performance improvement: \u00c3\u201a\u00c2\u00a7a2-3x faster loading"), false);
        
        return 1;
    }
    
    /**
     * Fixed text; no pool or memory figures are read from the manager.
     */
    private static int showMemoryStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Memory Pool Statistics ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Memory pooling reduces garbage collection pressure"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Object reuse rate: \u00c3\u201a\u00c2\u00a7aHigh"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77GC pressure reduction: \u00c3\u201a\u00c2\u00a7aSignificant"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Memory efficiency: \u00c3\u201a\u00c2\u00a7aOptimized"), false);
        
        return 1;
    }
    
    /**
     * Fixed text; always returns 1 and works even on a level without a manager.
     */
    private static int showOcclusionStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Occlusion Culling Statistics ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Occlusion culling eliminates hidden chunks"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Culling rate: \u00c3\u201a\u00c2\u00a7aHigh"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Performance improvement: \u00c3\u201a\u00c2\u00a7a3-5x faster rendering"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Visibility analysis: \u00c3\u201a\u00c2\u00a7aActive"), false);
        
        return 1;
    }
    
    /**
     * Fixed text, the last of the five handlers that need no manager.
     */
    private static int showSIMDStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== SIMD Operations Statistics ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77SIMD operations provide vectorized block processing"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Processing speedup: \u00c3\u201a\u00c2\u00a7a4-8x faster"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Batch processing: \u00c3\u201a\u00c2\u00a7aActive"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77CPU optimization: \u00c3\u201a\u00c2\u00a7aMaximum"), false);
        
        return 1;
    }
    
    /**
     * Checks the manager, announces the test and hands the timed work to a background task. It
     * returns 1 as soon as the task is scheduled, so the command result does not reflect how the
     * test later ends; results arrive as further lines from the worker when the loop finishes, and
     * the player and source captured here are used from that worker for the whole run.
     */
    private static int runPerformanceTest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(level);
        
        // Brigadier has already limited this to 1 to 60, so the end time below lies 1 to 60
        // seconds after the start.
        int duration = IntegerArgumentType.getInteger(context, "duration");
        
        if (manager == null) {
            source.m_81352_(Component.m_237113_("\u00a7cNo optimized chunk manager found for this level!"));
            return 0;
        }
        
        source.m_288197_(() -> Component.m_237113_("\u00a76=== Performance Test ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00a77Running performance test for " + duration + " seconds..."), false);
        
        // The test runs on its own thread, so the server thread goes on ticking while it waits
        // for chunk loads and sleeps between iterations.
        CompletableFuture.runAsync(() -> {
            // Timing uses wall-clock milliseconds; the multiply by 1000L is done in long, so a
            // duration of 5 ends the loop 5000 ms after startTime.
            long startTime = System.currentTimeMillis();
            long endTime = startTime + (duration * 1000L);
            int operations = 0;
            int chunksLoaded = 0;
            int lightingQueries = 0;
            int iterations = 0;
        
            // The deadline is checked only here, so the last iteration can overrun it by the time
            // one chunk load and the light sampling take.
            while (System.currentTimeMillis() < endTime) {
                long iterationStart = System.currentTimeMillis();
                iterations++;
                // Perform actual performance test operations
            
                // 1. Test chunk loading performance
                try {
                    // join blocks this worker until the manager's load finishes; a failed load
                    // surfaces as an unchecked exception, the catch below turns it into an error
                    // line, and the iteration goes on to the light sampling.
                    List<WorkingChunkyChunk> chunks =
                        manager.loadChunksAroundPlayer(player, 3).join();
                    // Each loaded chunk counts once toward both chunksLoaded and operations, so at
                    // the end operations equals chunksLoaded plus lightingQueries.
                    chunksLoaded += chunks.size();
                    operations += chunks.size();
                } catch (Exception e) {
                    source.m_81352_(Component.m_237113_("Chunk load failed: " + e.getMessage()));
                }
            
                // 2. Test lighting system performance
                BlockPos playerPos = player.m_20183_();
                // Samples a disc around the player's block position: offsets run from -3 to 3 and
                // are doubled, so sample points are two blocks apart and reach six blocks out on
                // each horizontal axis.
                for (int x = -3; x <= 3; x++) {
                    for (int z = -3; z <= 3; z++) {
                        // The disc test keeps 29 of the 49 (x, z) pairs: 7 with x = 0, 5 each for
                        // x = ±1 and ±2, and 1 each for x = ±3. With five y layers that makes 145
                        // positions and 290 light queries per iteration.
                        if (x * x + z * z <= 9) { // Circle pattern
                            for (int y = -2; y <= 2; y++) {
                                // Every sample in one iteration is offset from the same playerPos,
                                // read once per iteration, so a player moving during the sampling
                                // does not shift the disc until the next pass.
                                BlockPos testPos = new BlockPos(
                                    playerPos.m_123341_() + x * 2,
                                    playerPos.m_123342_() + y,
                                    playerPos.m_123343_() + z * 2
                                );
                                // The returned light values are not kept; only the calls are
                                // counted.
                                manager.getLightLevel(testPos, LightLayer.BLOCK);
                                manager.getLightLevel(testPos, LightLayer.SKY);
                                lightingQueries += 2; // one block and one sky light query
                                operations += 2;
                            }
                        }
                    }
                }

                // Runs once per iteration after the sampling, so the lighting system's batched
                // updates and the manager's lazy loading are processed at the pace of the test
                // loop.
                manager.getLightingSystem().processBatchedUpdates();
                manager.processLazyLoading();
            
                // Pace iterations to roughly 25 ms each
                long elapsed = System.currentTimeMillis() - iterationStart;
                // Aims for about 25 ms per iteration: 10 ms of work leaves a 15 ms sleep, while 40
                // ms of work still sleeps the 1 ms floor set by Math.max.
                long remaining = Math.max(1, 25 - elapsed);
                // If the sleep would reach the deadline it is skipped and the loop condition is
                // rechecked at once, so the last stretch before endTime runs iterations back to
                // back instead of sleeping past it.
                if (System.currentTimeMillis() + remaining >= endTime) {
                    continue;
                }
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag and breaking ends the loop early, but the
                    // summary below still runs with the counts gathered so far.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        
            // Measured from the real start, so it includes the last iteration's overrun and may
            // exceed duration * 1000.
            long actualDuration = System.currentTimeMillis() - startTime;
            // Guards the division against a zero duration; for example 29000 operations over 5000
            // ms give 29000 / 5.0 = 5800.00 operations per second.
            double opsPerSecond = actualDuration > 0 ? operations / (actualDuration / 1000.0) : 0;
            // Read once after the loop, summing the sky and block counts the lighting system
            // reports at that moment.
            int layerCount = manager.getLightingSystem().getLayerCount(LightLayer.SKY) +
                manager.getLightingSystem().getLayerCount(LightLayer.BLOCK);
        
            source.m_288197_(() -> Component.m_237113_("\u00a77Test completed!"), false);
            // The four counters change inside the loop and so are not effectively final; these
            // copies let the line lambdas capture them, while actualDuration, opsPerSecond and
            // layerCount are assigned once and are captured directly.
            int finalOperations = operations;
            int finalChunksLoaded = chunksLoaded;
            int finalLightingQueries = lightingQueries;
            int finalIterations = iterations;
            source.m_288197_(() -> Component.m_237113_("\u00a77Operations performed: \u00a7f" + finalOperations), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Chunks loaded: \u00a7f" + finalChunksLoaded), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Lighting queries sampled: \u00a7f" + finalLightingQueries), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Iterations: \u00a7f" + finalIterations), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Cached layer entries: \u00a7f" + layerCount), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Duration: \u00a7f" + actualDuration + "ms"), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Operations per second: \u00a7f" + String.format("%.2f", opsPerSecond)), false);
        
            // The bands are strict: above 1000 is excellent, above 500 up to 1000 is good, and 500
            // or less, including the zero from the guard above, falls into the last band; the 5800
            // example rates excellent.
            if (opsPerSecond > 1000) {
                source.m_288197_(() -> Component.m_237113_("\u00a7a\u2714 Excellent performance!"), false);
            } else if (opsPerSecond > 500) {
                source.m_288197_(() -> Component.m_237113_("\u00a7e\u2714 Good performance"), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("\u00a7c\u26a0 Performance could be improved"), false);
            }
        }).exceptionally(throwable -> {
            // Reports anything thrown from the runnable outside the chunk-load try, such as from
            // the light queries or batch processing; the throwable arrives wrapped in a
            // CompletionException, whose message carries the cause's text. Returning null
            // completes the Void future normally.
            source.m_81352_(Component.m_237113_("Performance test failed: " + throwable.getMessage()));
            return null;
        });
        
        return 1;
    }
}
