package com.syvizo.events;

import com.syvizo.SafeSyviZoMod;
import com.syvizo.manager.OptimizedChunkManager;
import com.syvizo.performance.PerformanceMonitor;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tick handler for optimized Chunky Chunks systems
 */
public class SyviZoTickHandler {

    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Counts only ticks that passed the time check. It is reset after each processing run.
     */
    private int tickCounter = 0;
    // Number of processing runs, used to log stats every fifth run
    private int processingRuns = 0;
    private static final int PROCESSING_INTERVAL = 20; // Process every 20 ticks instead of every tick
    private static final int PRELOAD_RADIUS = 8; // Preload chunks within 8 chunks of player

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent.Post event) {
        // A tick that fails the time check is not counted, so processing is pushed back rather
        // than run on that tick.
        if (event.haveTimeSupplier().getAsBoolean()) {
            tickCounter++;
            
            // Process optimized systems at regular intervals
            if (tickCounter >= PROCESSING_INTERVAL) {
                processOptimizedSystems();
                // processOptimizedSystems catches its own exceptions, so the counter is always
                // reset after a run.
                tickCounter = 0;
            }
        }
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent.Post event) {
        // This path runs on every counted level tick. Each managed level is also processed again
        // every PROCESSING_INTERVAL counted ticks from the server tick.
        if (event.side() == LogicalSide.SERVER && event.level() instanceof ServerLevel level) {
            if (event.haveTimeSupplier().getAsBoolean()) {
                // Process lazy loading for this level
                OptimizedChunkManager chunkManager = SafeSyviZoMod.getChunkManager(level);
                if (chunkManager != null) {
                    chunkManager.processLazyLoading();
                    
                    // Process player-based chunk loading
                    List<ServerPlayer> players = level.m_6907_();
                    if (!players.isEmpty()) {
                        // Load chunks around each player using lazy loading
                        for (ServerPlayer player : players) {
                            // Returned futures are not kept or awaited.
                            chunkManager.loadChunksAroundPlayer(player, PRELOAD_RADIUS);
                        }
                        
                        // Update player positions for lazy loading
                        chunkManager.updatePlayerPositions(players);
                    }
                }
            }
        }
    }

    private void processOptimizedSystems() {
        try {
            // Get all chunk managers and process them
            Map<Level, OptimizedChunkManager> chunkManagers = SafeSyviZoMod.getAllChunkManagers();
            
            for (Map.Entry<Level, OptimizedChunkManager> entry : chunkManagers.entrySet()) {
                // A key that is not a ServerLevel throws here. The catch below then ends the run
                // for every remaining level, and processingRuns is not advanced.
                ServerLevel level = (ServerLevel) entry.getKey();
                OptimizedChunkManager chunkManager = entry.getValue();
                
                if (chunkManager != null) {
                    // Process lazy loading
                    chunkManager.processLazyLoading();
                    
                    // Process player-based loading for this level
                    List<ServerPlayer> players = level.m_6907_();
                    if (!players.isEmpty()) {
                        // Load chunks around each player using lazy loading
                        for (ServerPlayer player : players) {
                            chunkManager.loadChunksAroundPlayer(player, PRELOAD_RADIUS);
                        }
                        
                        // Update player positions for lazy loading
                        chunkManager.updatePlayerPositions(players);
                    }
                    
                    // Record performance metrics
                    PerformanceMonitor monitor = SafeSyviZoMod.getPerformanceMonitor(level);
                    if (monitor != null) {
                        // The same fixed value is recorded once per level on every run, whatever
                        // the real tick time was.
                        monitor.recordTick(16L); // Approximate tick time in ms
                    }
                }
            }
            
            // Log performance stats periodically
            if (++processingRuns % 5 == 0) { // Every 100 ticks
                // processingRuns advances only after a run with no exception. Five runs of 20
                // counted ticks each gives 5 × 20 = 100 counted ticks between stat lines.
                logPerformanceStats();
            }
            
        } catch (Exception e) {
            LOGGER.error("Error processing optimized systems: " + e.getMessage());
        }
    }

    private void logPerformanceStats() {
        try {
            Map<Level, OptimizedChunkManager> chunkManagers = SafeSyviZoMod.getAllChunkManagers();
            
            int totalChunks = 0;
            int totalLightingUpdates = 0;
            
            for (Map.Entry<Level, OptimizedChunkManager> entry : chunkManagers.entrySet()) {
                OptimizedChunkManager chunkManager = entry.getValue();
                
                if (chunkManager != null) {
                    Map<String, Object> stats = chunkManager.getPerformanceStats();
                    // Missing keys count as 0. A value that is not an Integer throws, and the
                    // catch below drops the whole stat line for that round.
                    totalChunks += (Integer) stats.getOrDefault("loadedChunks", 0);
                    totalLightingUpdates += (Integer) stats.getOrDefault("lightingUpdates", 0);
                }
            }
            
            // No line is logged when no chunks are loaded across all levels, even if lighting
            // updates are non-zero.
            if (totalChunks > 0) {
                LOGGER.info("Chunky Chunks Performance: {} chunks loaded, {} lighting updates", 
                    totalChunks, totalLightingUpdates);
            }
            
        } catch (Exception e) {
            LOGGER.error("Error logging performance stats: " + e.getMessage());
        }
    }

}
