/*
 * Registers a command tree for inspecting and exercising the lighting side of the chunk manager
 * returned by SafeSyviZoMod.getChunkManager for the command source's level. Every handler except
 * help first looks that manager up and returns 0 with an error message when none exists. The stats
 * and cache handlers read the same getPerformanceStats map and print selected keys. The test
 * handler loads chunks around the executing player and then samples light values on a background
 * task. Handlers return 1 as soon as their work is started, so the test reports success before its
 * sampling has finished.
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
 * Commands for monitoring and testing chunk lighting performance.
 */
public class LightingPerformanceCommand {
    
    /**
     * The radius argument of test is bounded to 1 through 16 by its argument type, so testLighting
     * never sees a value outside that range. The executes clause on the root literal makes a bare
     * lighting command show the help text.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("lighting")
            .then(Commands.m_82127_("stats")
                .executes(LightingPerformanceCommand::showStats))
            .then(Commands.m_82127_("test")
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 16))
                    .executes(LightingPerformanceCommand::testLighting)))
            .then(Commands.m_82127_("cache")
                .executes(LightingPerformanceCommand::showCacheInfo))
            .executes(LightingPerformanceCommand::showHelp)
        );
    }
    
    /**
     * Prints fixed text only and always returns 1, since it depends on no manager or level.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Lighting Performance Commands ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/lighting stats \u00c3\u201a\u00c2\u00a77- Show performance statistics"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/lighting test <radius> \u00c3\u201a\u00c2\u00a77- Test lighting at radius (1-16)"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e/lighting cache \u00c3\u201a\u00c2\u00a77- Show cache information"), false);
        return 1;
    }
    
    /**
     * Returns 0 only when no manager exists for the level. Any key missing from the stats map
     * still prints, because string concatenation turns a null value into "null".
     */
    private static int showStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        
        OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(level);
        if (manager == null) {
            source.m_81352_(Component.m_237113_("\u00c3\u201a\u00c2\u00a7cNo optimized chunk manager found for this level!"));
            return 0;
        }
        
        // The map is fetched once and read by every message below.
        Map<String, Object> stats = manager.getPerformanceStats();
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Lighting Performance Statistics ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Level: \u00c3\u201a\u00c2\u00a7f" + level.m_46472_().m_447358_()), false);
        
        // Chunk statistics
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a--- Chunk Statistics ---"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Loaded Chunks: \u00c3\u201a\u00c2\u00a7f" + stats.get("loadedChunks")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Total Loaded: \u00c3\u201a\u00c2\u00a7f" + stats.get("totalLoaded")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Total Unloaded: \u00c3\u201a\u00c2\u00a7f" + stats.get("totalUnloaded")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Average Load Time: \u00c3\u201a\u00c2\u00a7f" + stats.get("averageLoadTime") + "ms"), false);
        
        // Lighting statistics
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a--- Lighting Statistics ---"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Lighting Updates: \u00c3\u201a\u00c2\u00a7f" + stats.get("lightingUpdates")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Updates Processed: \u00c3\u201a\u00c2\u00a7f" + stats.get("updatesProcessed")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Cache Hit Rate: \u00c3\u201a\u00c2\u00a7f" + stats.get("cacheHitRate")), false);
        
        // Queue statistics
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a--- Queue Statistics ---"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77High Priority Queue: \u00c3\u201a\u00c2\u00a7f" + stats.get("highPriorityQueue")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Normal Priority Queue: \u00c3\u201a\u00c2\u00a7f" + stats.get("normalPriorityQueue")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Low Priority Queue: \u00c3\u201a\u00c2\u00a7f" + stats.get("lowPriorityQueue")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Lazy Load Queue: \u00c3\u201a\u00c2\u00a7f" + stats.get("lazyLoadQueueSize")), false);
        
        // Memory statistics
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a--- Memory Statistics ---"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Cache Size: \u00c3\u201a\u00c2\u00a7f" + stats.get("cacheSize")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Stored Positions: \u00c3\u201a\u00c2\u00a7f" + stats.get("storedPositions")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Estimated Memory: \u00c3\u201a\u00c2\u00a7f" + stats.get("estimatedMemoryMB") + " MB"), false);
        
        return 1;
    }
    
    /**
     * Only the argument parsing and the manager check run on the calling thread. Everything after
     * the two header messages happens inside the async task, and its output is reported later
     * through the same source.
     */
    private static int testLighting(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81375_();
        // The argument type already limits radius to 1 through 16, so the Math.max(1, radius)
        // passed to the load call below does not change the value.
        int radius = IntegerArgumentType.getInteger(context, "radius");
        
        OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(source.m_81372_());
        if (manager == null) {
            source.m_81352_(Component.m_237113_("\u00a7cNo optimized chunk manager found for this level!"));
            return 0;
        }
        
        source.m_288197_(() -> Component.m_237113_("\u00a76=== Lighting Test ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00a77Testing lighting performance at radius: \u00a7f" + radius), false);
        
        // The test runs on its own thread, so the server thread goes on ticking while it waits
        // for the chunk loads.
        CompletableFuture.runAsync(() -> {
            // The start time is taken inside the task. The reported duration therefore covers
            // chunk loading, sampling and the two processing calls, but not any delay before the
            // task begins running.
            long startTime = System.currentTimeMillis();
            int chunksLoaded = 0;
            int lightLookups = 0;
            int positions = 0;
        
            // join() holds this test's thread, not the server's, until the load future completes. On
            // failure the error is reported but sampling still runs, with chunksLoaded left at 0.
            try {
                // Load chunks around player
                List<WorkingChunkyChunk> chunks = 
                    manager.loadChunksAroundPlayer(player, Math.max(1, radius)).join();

                // Stays 0 when the load future fails, because the assignment is skipped by the
                // catch.
                chunksLoaded = chunks.size();
            } catch (Exception e) {
                source.m_81352_(Component.m_237113_("Chunk loading failed: " + e.getMessage()));
            }
        
            // Test lighting by sampling positions in a circle around the player
            int playerX = player.m_20183_().m_123341_();
            // The player's position is read after the load has finished. If the player moved
            // during loading, sampling centres on the new position.
            int playerY = player.m_20183_().m_123342_();
            int playerZ = player.m_20183_().m_123343_();
        
            // The loops walk a square of grid offsets, and the test below keeps only offsets
            // inside a circle of the given radius. For radius 2 this keeps 13 offsets (5 at x=0, 3
            // each at x=±1, 1 each at x=±2). Five Y levels each gives 65 positions and 130
            // lookups.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // The circle test uses the undoubled offsets, while the block position doubles
                    // them. Sampled columns therefore reach up to twice the radius in blocks,
                    // spaced two blocks apart.
                    if (x * x + z * z <= radius * radius) { // Circular area
                        // Sample multiple Y levels
                        for (int y = -2; y <= 2; y++) {
                            // Y runs from two below to two above the player's block, so each kept
                            // column yields exactly five sample positions.
                            BlockPos samplePos = new BlockPos(
                                playerX + x * 2, // Sample every 2 blocks for performance
                                playerY + y,
                                playerZ + z * 2
                            );
                        
                            // Simulate lighting check (just reading, not modifying)
                            manager.getLightLevel(samplePos, LightLayer.BLOCK);
                            // Both return values are discarded. The test only measures the time
                            // the lookups take, and the counters grow whatever level is returned.
                            manager.getLightLevel(samplePos, LightLayer.SKY);
                            // Adding two per position means lightLookups always ends at exactly
                            // twice positions.
                            lightLookups += 2; // Block and sky light lookups
                            positions++;
                        }
                    }
                }
            }
        
            // Process any pending lighting updates
            manager.getLightingSystem().processBatchedUpdates();
        
            // Process lazy loading
            manager.processLazyLoading();
        
            // Measured after the batched-update and lazy-loading calls, so their cost counts
            // towards the performance rating below.
            long duration = System.currentTimeMillis() - startTime;
        
            // The message lambdas may only capture effectively final locals, and chunksLoaded,
            // lightLookups and positions are reassigned above, so they are copied here.
            int finalPositions = positions;
            int finalChunksLoaded = chunksLoaded;
            int finalLightLookups = lightLookups;
            source.m_288197_(() -> Component.m_237113_("\u00a77Loaded chunks: \u00a7f" + finalChunksLoaded), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Lighting positions sampled: \u00a7f" + finalPositions), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Lighting value lookups performed: \u00a7f" + finalLightLookups), false);
            source.m_288197_(() -> Component.m_237113_("\u00a77Test duration: \u00a7f" + duration + "ms"), false);
            // Integer division, and Math.max keeps a run under 1 ms from dividing by zero. For
            // example, 130 lookups over 4 ms show 32.
            source.m_288197_(() -> Component.m_237113_("\u00a77Lookups per ms: \u00a7f" + (finalPositions > 0 ? finalLightLookups / Math.max(1, duration) : 0)), false);
        
            // Fifty milliseconds is the only threshold. A run of 49 ms reports good and 50 ms
            // reports moderate, and because the duration includes chunk loading, a slow load alone
            // can push it over.
            if (duration < 50) {
                source.m_288197_(() -> Component.m_237113_("\u00a7a\u2714 Good performance"), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("\u00a7e\u26a0 Moderate performance"), false);
            }
        }).exceptionally(throwable -> {
            // Reached when the task throws outside its inner try, for example during sampling or
            // the two processing calls. The chunk-load failure is handled inside the task instead.
            source.m_81352_(Component.m_237113_("Lighting test failed: " + throwable.getMessage()));
            return null;
        });
        
        // Returned before the async task has run, so the command counts as successful even if the
        // test later reports a failure.
        return 1;
    }
    
    /**
     * Shows the cache-related subset of the same stats map as showStats, adding dirty positions,
     * and then rates the hit rate.
     */
    private static int showCacheInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        
        OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(level);
        if (manager == null) {
            source.m_81352_(Component.m_237113_("\u00c3\u201a\u00c2\u00a7cNo optimized chunk manager found for this level!"));
            return 0;
        }
        
        // Both the printed lines and the rating below read this one map, so they rest on the same
        // values.
        Map<String, Object> stats = manager.getPerformanceStats();
        
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a76=== Lighting Cache Information ==="), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Cache Size: \u00c3\u201a\u00c2\u00a7f" + stats.get("cacheSize") + " entries"), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Stored Positions: \u00c3\u201a\u00c2\u00a7f" + stats.get("storedPositions")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Dirty Positions: \u00c3\u201a\u00c2\u00a7f" + stats.get("dirtyPositions")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Cache Hit Rate: \u00c3\u201a\u00c2\u00a7f" + stats.get("cacheHitRate")), false);
        source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a77Estimated Memory: \u00c3\u201a\u00c2\u00a7f" + stats.get("estimatedMemoryMB") + " MB"), false);
        
        // Calculate cache efficiency
        String hitRateStr = stats.get("cacheHitRate").toString().replace("%", "");
        // Percent signs are stripped before parsing, so a value of "85.5%" becomes 85.5 and a
        // plain number parses as is.
        double hitRate = Double.parseDouble(hitRateStr);
        // The comparisons are strict. A hit rate of exactly 80 falls to the middle message and
        // exactly 60 to the last one, so 72 rates as good and 85.5 as excellent.
        if (hitRate > 80) {
            source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7a\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Excellent cache performance!"), false);
        } else if (hitRate > 60) {
            source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7e\u00c3\u00a2\u00c5\u201c\u00e2\u20ac\u0153 Good cache performance"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("\u00c3\u201a\u00c2\u00a7c\u00c3\u00a2\u00c5\u00a1\u00c2\u00a0 Cache performance could be improved"), false);
        }
        
        return 1;
    }
}
