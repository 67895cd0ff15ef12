/*
 * Registers subcommands under syvizo multithreading that report on and drive the chunk manager's
 * loading. Each handler continues only when the value from source.m_81373_() is a ServerPlayer,
 * and otherwise returns 0 with an error. It then looks up the manager for that player through
 * SafeSyviZoMod.getChunkManager, also returning 0 when none is found. The stats handler prints
 * keys from getPerformanceStats. The test and load handlers both call loadChunksAroundPlayer and
 * report from callbacks on its future, returning 1 before loading finishes.
 */
package com.syvizo.commands;

import com.syvizo.SafeSyviZoMod;
import com.syvizo.manager.OptimizedChunkManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command to monitor multi-threaded chunk loading performance
 */
public class MultiThreadingCommand {
    
    /**
     * Registers everything under "syvizo multithreading". The test radius is limited to 1 to
     * 10 and the load radius to 1 to 5 before any handler runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("syvizo")
                .then(Commands.m_82127_("multithreading")
                    .then(Commands.m_82127_("stats")
                        .executes(MultiThreadingCommand::showStats))
                    .then(Commands.m_82127_("test")
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 10))
                            .executes(MultiThreadingCommand::testConcurrentLoading)))
                    .then(Commands.m_82127_("load")
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 5))
                            .executes(MultiThreadingCommand::loadChunksAroundPlayer))))
        );
    }
    
    /**
     * Most keys are printed even when absent from the map, showing as "null". The two average-time
     * keys are skipped entirely when their value is null.
     */
    private static int showStats(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(player.m_9236_());
            
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Chunky Chunks manager not found"));
                return 0;
            }
            
            Map<String, Object> stats = manager.getPerformanceStats();
            
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a76=== Multi-Threading Performance Stats ==="), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Max Threads: \u00c2\u00a7a" + stats.get("maxThreads")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Active Threads: \u00c2\u00a7a" + stats.get("activeThreads")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Generation Pool Active: \u00c2\u00a7a" + stats.get("generationPoolActive")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Loading Pool Active: \u00c2\u00a7a" + stats.get("loadingPoolActive")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Loaded Chunks: \u00c2\u00a7a" + stats.get("loadedChunks")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Loading Chunks: \u00c2\u00a7a" + stats.get("loadingChunks")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Total Loaded: \u00c2\u00a7a" + stats.get("totalLoaded")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Total Generated: \u00c2\u00a7a" + stats.get("totalGenerated")), false);
            
            if (stats.get("averageLoadTime") != null) {
                source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Average Load Time: \u00c2\u00a7a" + stats.get("averageLoadTime") + "ms"), false);
            }
            
            if (stats.get("averageGenerationTime") != null) {
                source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Average Generation Time: \u00c2\u00a7a" + stats.get("averageGenerationTime") + "ms"), false);
            }
            
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77High Priority Queue: \u00c2\u00a7a" + stats.get("highPriorityQueue")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Normal Priority Queue: \u00c2\u00a7a" + stats.get("normalPriorityQueue")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Low Priority Queue: \u00c2\u00a7a" + stats.get("lowPriorityQueue")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Storage Hit Rate: \u00c2\u00a7a" + stats.get("hitRate")), false);
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Estimated Memory: \u00c2\u00a7a" + stats.get("estimatedMemoryKB") + "KB"), false);
            
            return 1;
        }
        
        // Reached for any source whose entity is not a ServerPlayer, including a source with no
        // entity, because instanceof is false for null.
        source.m_81352_(Component.m_237113_("This command can only be used by players"));
        return 0;
    }
    
    private static int testConcurrentLoading(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // The argument type has already restricted this to 1 through 10.
            int radius = IntegerArgumentType.getInteger(context, "radius");
            
            OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(player.m_9236_());
            
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Chunky Chunks manager not found"));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a76Testing concurrent chunk loading with radius " + radius + "..."), false);
            
            // The start time is taken on the calling thread before the load is requested. loadTime
            // therefore spans from the request until the completion callback runs, including any
            // queueing inside the manager.
            long startTime = System.currentTimeMillis();
            
            // The callback runs on whichever thread completes the future, or on this thread if the
            // future is already complete when thenAccept is called.
            manager.loadChunksAroundPlayer(player, radius).thenAccept(chunks -> {
                long endTime = System.currentTimeMillis();
                long loadTime = endTime - startTime;
                
                source.m_288197_(() -> Component.m_237113_("\u00c2\u00a7a\u00e2\u0153\u201c Loaded " + chunks.size() + " chunks in " + loadTime + "ms"), false);
                // The division is done in double, so 250 ms over 25 chunks prints 10.0ms. With an
                // empty list it prints Infinity, or NaN when loadTime is also 0.
                source.m_288197_(() -> Component.m_237113_("\u00c2\u00a77Average time per chunk: " + (double) loadTime / chunks.size() + "ms"), false);
            }).exceptionally(throwable -> {
                // Because this is chained after thenAccept, it also reports exceptions thrown
                // inside the success callback, not only a failed load.
                source.m_81352_(Component.m_237113_("\u00c2\u00a7c\u00e2\u0153\u2014 Error loading chunks: " + throwable.getMessage()));
                return null;
            });
            
            // Signals only that loading was requested; the outcome arrives later through the
            // callbacks.
            return 1;
        }
        
        source.m_81352_(Component.m_237113_("This command can only be used by players"));
        return 0;
    }
    
    /**
     * Does the same load as the test handler with a radius limited to 1 through 5, but without
     * timing, and reports only the chunk count.
     */
    private static int loadChunksAroundPlayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            int radius = IntegerArgumentType.getInteger(context, "radius");
            
            OptimizedChunkManager manager = SafeSyviZoMod.getChunkManager(player.m_9236_());
            
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Chunky Chunks manager not found"));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("\u00c2\u00a76Loading chunks around player with radius " + radius + "..."), false);
            
            // chunks.size() is read only inside the callback, so the count reflects the completed
            // load rather than the request.
            manager.loadChunksAroundPlayer(player, radius).thenAccept(chunks -> {
                source.m_288197_(() -> Component.m_237113_("\u00c2\u00a7a\u00e2\u0153\u201c Loaded " + chunks.size() + " chunks around player"), false);
            }).exceptionally(throwable -> {
                source.m_81352_(Component.m_237113_("\u00c2\u00a7c\u00e2\u0153\u2014 Error loading chunks: " + throwable.getMessage()));
                return null;
            });
            
            return 1;
        }
        
        source.m_81352_(Component.m_237113_("This command can only be used by players"));
        return 0;
    }
}
