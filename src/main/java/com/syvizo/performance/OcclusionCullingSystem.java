/*
 * Decides, for each player, which chunks within 8 chunks of their last reported position can be
 * skipped because a dense chunk stands between them. updatePlayerPosition records the position and
 * fills a shared per-chunk cache of sampled solidity. shouldCullChunk and getVisibleChunks read
 * that position and cache, generating any missing chunk on demand, then walk a straight chunk line
 * to the target. A daemon timer started by the constructor evicts players not updated for 30
 * seconds and chunk data older than 60 seconds; counters feed getPerformanceStats.
 */
package com.syvizo.performance;

import com.syvizo.manager.OptimizedChunkManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Advanced occlusion-based chunk culling system
 */
public class OcclusionCullingSystem {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final ServerLevel level;
    private final OptimizedChunkManager chunkManager;
    
    // Occlusion data tracking
    private final Map<ChunkPos, OcclusionData> occlusionData = new ConcurrentHashMap<>();
    /**
     * The timer thread removes entries from both maps while callers read and add to them, which
     * the concurrent maps allow without extra locking.
     */
    private final Map<ServerPlayer, PlayerOcclusionData> playerOcclusionData = new ConcurrentHashMap<>();
    
    // Configuration
    private static final int MAX_CULLING_DISTANCE = 8; // chunks
    /**
     * Serves as both the first delay and the period of the eviction timer, so the first cleanup
     * runs one second after construction.
     */
    private static final int OCCLUSION_UPDATE_INTERVAL = 1000; // ms
    /**
     * Samples sit 4 blocks apart vertically, so solid samples at y and y+4 give a height of 4,
     * which is too low, while y and y+8 give 8, which blocks.
     */
    private static final int MIN_VISIBLE_HEIGHT = 5; // blocks
    /**
     * The comparison is strict, so a density of exactly 0.8 is not opaque.
     */
    private static final double OCCLUSION_THRESHOLD = 0.8; // 80% solid samples
    
    // Performance tracking
    private final AtomicInteger chunksCulled = new AtomicInteger(0);
    private final AtomicInteger chunksVisible = new AtomicInteger(0);
    private final AtomicInteger occlusionChecks = new AtomicInteger(0);
    private final AtomicLong totalCullingTime = new AtomicLong(0);
    /**
     * Counts every recalculateOcclusionForPlayer call, failed ones included, and is the divisor
     * for averageCullingTime.
     */
    private final AtomicInteger recalculations = new AtomicInteger(0);
    
    // Timer for periodic updates
    private final Timer occlusionTimer = new Timer("OcclusionCullingSystem", true);
    
    /**
     * The eviction timer is scheduled before the constructor returns.
     */
    public OcclusionCullingSystem(ServerLevel level, OptimizedChunkManager chunkManager) {
        this.level = level;
        this.chunkManager = chunkManager;
        
        // Start occlusion processing
        startOcclusionProcessing();
        
        LOGGER.info("Occlusion culling system initialized for level: " + level.m_46472_().m_447358_());
    }
    
    /**
     * Updates player position for occlusion calculations
     */
    public void updatePlayerPosition(ServerPlayer player, BlockPos position) {
        // Null input is ignored, so no entry is created and that player stays unculled.
        if (player == null || position == null) return;
        
        // The entry is changed in place, so later readers of the map see the new position without
        // another put.
        PlayerOcclusionData data = playerOcclusionData.computeIfAbsent(player, k -> new PlayerOcclusionData());
        data.lastPosition = position;
        // Refreshes the 30-second eviction clock checked in processOcclusionUpdates.
        data.lastUpdateTime = System.currentTimeMillis();
        
        // Trigger occlusion recalculation for this player
        recalculateOcclusionForPlayer(player, position);
    }
    
    /**
     * Determines if a chunk should be culled for a player
     */
    public boolean shouldCullChunk(ChunkPos chunkPos, ServerPlayer player) {
        if (player == null || chunkPos == null) return false;
        
        // Counted before the early returns below, so checks that end without a decision are
        // included.
        occlusionChecks.incrementAndGet();
        
        // Get player's current position
        PlayerOcclusionData playerData = playerOcclusionData.get(player);
        // Players who never reported a position, or were evicted after 30 seconds idle, never have
        // anything culled.
        if (playerData == null) return false;
        
        // Check if chunk is within culling distance
        ChunkPos playerChunk = new ChunkPos(playerData.lastPosition);
        // Chunks whose m_45594_ distance from the player's chunk exceeds 8 are reported as not
        // culled.
        if (chunkPos.m_45594_(playerChunk) > MAX_CULLING_DISTANCE) {
            return false; // Too far to cull
        }
        
        // Get or calculate occlusion data for this chunk
        OcclusionData occlusion = occlusionData.get(chunkPos);
        // Missing data is sampled on the calling thread and cached. Two concurrent callers may
        // both sample the same chunk, and the later put wins.
        if (occlusion == null) {
            occlusion = generateOcclusionData(chunkPos);
            occlusionData.put(chunkPos, occlusion);
        }
        
        // Check if chunk is occluded from player's perspective
        return isChunkOccluded(chunkPos, playerData.lastPosition, occlusion);
    }
    
    /**
     * Gets visible chunks for a player
     */
    public Set<ChunkPos> getVisibleChunks(ServerPlayer player) {
        if (player == null) return Collections.emptySet();
        
        PlayerOcclusionData playerData = playerOcclusionData.get(player);
        // Returns an empty set, not null, for unknown players.
        if (playerData == null) return Collections.emptySet();
        
        Set<ChunkPos> visibleChunks = new HashSet<>();
        ChunkPos playerChunk = new ChunkPos(playerData.lastPosition);
        
        // Check chunks in a radius around player
        for (int x = -MAX_CULLING_DISTANCE; x <= MAX_CULLING_DISTANCE; x++) {
            for (int z = -MAX_CULLING_DISTANCE; z <= MAX_CULLING_DISTANCE; z++) {
                // Covers a 17 by 17 square centred on the player's chunk, so each call makes 289
                // shouldCullChunk calls and adds 289 to occlusionChecks.
                ChunkPos chunkPos = new ChunkPos(playerChunk.f_45578_ + x, playerChunk.f_45579_ + z);
                
                if (!shouldCullChunk(chunkPos, player)) {
                    visibleChunks.add(chunkPos);
                    // These counters add up across all calls and players and are never reset, not
                    // even by shutdown.
                    chunksVisible.incrementAndGet();
                } else {
                    chunksCulled.incrementAndGet();
                }
            }
        }
        
        return visibleChunks;
    }
    
    /**
     * Gets performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();
        
        stats.put("chunksCulled", chunksCulled.get());
        stats.put("chunksVisible", chunksVisible.get());
        stats.put("occlusionChecks", occlusionChecks.get());
        stats.put("totalCullingTime", totalCullingTime.get());
        stats.put("occlusionDataSize", occlusionData.size());
        stats.put("trackedPlayers", playerOcclusionData.size());
        
        // Calculate culling efficiency
        double cullingRate = (chunksCulled.get() + chunksVisible.get()) > 0 ? 
            (double) chunksCulled.get() / (chunksCulled.get() + chunksVisible.get()) : 0.0;
        // For example, 30 culled and 90 visible give 30 / 120, shown as "25.00%". Before any calls
        // the rate is 0.00%.
        stats.put("cullingRate", String.format("%.2f%%", cullingRate * 100));
        
        // Calculate average culling time per recalculation, the work totalCullingTime times
        double avgCullingTime = recalculations.get() > 0 ? 
            (double) totalCullingTime.get() / recalculations.get() : 0.0;
        // For example, 3 recalculations totalling 12 ms give "4.00ms". The times come from
        // currentTimeMillis, so fast runs often add 0.
        stats.put("averageCullingTime", String.format("%.2fms", avgCullingTime));
        
        return stats;
    }
    
    /**
     * Removes a player from tracking
     */
    public void removePlayer(ServerPlayer player) {
        // Only the player's entry goes. The shared chunk data stays until the timer evicts it.
        playerOcclusionData.remove(player);
    }
    
    /**
     * Shuts down the occlusion system
     */
    public void shutdown() {
        LOGGER.info("Shutting down occlusion culling system...");
        
        // A cancelled java.util.Timer cannot be rescheduled, so this instance does no further
        // periodic eviction.
        occlusionTimer.cancel();
        occlusionData.clear();
        playerOcclusionData.clear();
        
        LOGGER.info("Occlusion culling system shutdown completed");
    }
    
    // Private methods
    
    private void recalculateOcclusionForPlayer(ServerPlayer player, BlockPos position) {
        long startTime = System.currentTimeMillis();
        
        try {
            ChunkPos playerChunk = new ChunkPos(position);
            
            // Calculate occlusion for chunks around player that have no data yet
            for (int x = -MAX_CULLING_DISTANCE; x <= MAX_CULLING_DISTANCE; x++) {
                for (int z = -MAX_CULLING_DISTANCE; z <= MAX_CULLING_DISTANCE; z++) {
                    ChunkPos chunkPos = new ChunkPos(playerChunk.f_45578_ + x, playerChunk.f_45579_ + z);
                    
                    OcclusionData occlusion = occlusionData.get(chunkPos);
                    // Existing entries are kept rather than resampled, so a chunk's data stays as
                    // first sampled until it is evicted about a minute later.
                    if (occlusion == null) {
                        occlusion = generateOcclusionData(chunkPos);
                        occlusionData.put(chunkPos, occlusion);
                    }
                }
            }
            
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller of updatePlayerPosition never
            // sees it. Chunks sampled before the failure stay cached.
            LOGGER.warn("Error recalculating occlusion for player " + player.m_7755_().getString() + ": "
                    + e.getMessage());
        } finally {
            totalCullingTime.addAndGet(System.currentTimeMillis() - startTime);
            recalculations.incrementAndGet();
        }
    }
    
    private OcclusionData generateOcclusionData(ChunkPos chunkPos) {
        OcclusionData data = new OcclusionData();
        
        try {
            // Sample blocks in the chunk to determine occlusion
            int maxHeight = Integer.MIN_VALUE;
            // With no solid sample these sentinels remain, but density is then 0, so isOpaque is
            // false, and isChunkOccluded checks isOpaque before it reads height.
            int minHeight = Integer.MAX_VALUE;
            int solidBlocks = 0;
            int totalBlocks = 0;
            
            // Sample at lower resolution for performance
            for (int x = 0; x < 16; x += 2) {
                for (int z = 0; z < 16; z += 2) {
                    // Samples every other column on both axes (64 columns) at every fourth y. Over
                    // a 384-block range that is 96 samples per column, 6144 in all.
                    int levelMinY = level.m_6042_().f_156647_();
                    int levelMaxY = levelMinY + level.m_6042_().f_156648_();
                    for (int y = levelMinY; y < levelMaxY; y += 4) {
                        BlockPos pos = new BlockPos(chunkPos.m_45604_() + x, y, chunkPos.m_45605_() + z);
                        BlockState state = level.m_8055_(pos);
                        
                        totalBlocks++;
                        // Samples for which m_60795_ is false count as solid and widen the height
                        // range.
                        if (!state.m_60795_()) {
                            solidBlocks++;
                            maxHeight = Math.max(maxHeight, y);
                            minHeight = Math.min(minHeight, y);
                        }
                    }
                }
            }
            
            // Calculate occlusion properties
            data.density = totalBlocks > 0 ? (double) solidBlocks / totalBlocks : 0.0;
            data.maxHeight = maxHeight;
            data.minHeight = minHeight;
            data.height = maxHeight - minHeight;
            // For example, 5000 solid samples out of 6144 give a density of about 0.81, which is
            // above 0.8, so the chunk is opaque.
            data.isOpaque = data.density > OCCLUSION_THRESHOLD;
            
        } catch (Exception e) {
            // The caller caches this all-zero, non-opaque result, so the chunk never blocks a line
            // until it is evicted.
            LOGGER.debug("Error generating occlusion data for chunk " + chunkPos + ": " + e.getMessage());
            data.density = 0.0;
            data.maxHeight = 0;
            data.minHeight = 0;
            data.height = 0;
            data.isOpaque = false;
        }
        
        return data;
    }
    
    /**
     * A target is occluded only if it is itself opaque and some chunk strictly between it and the
     * player is opaque and tall enough.
     */
    private boolean isChunkOccluded(ChunkPos chunkPos, BlockPos playerPos, OcclusionData occlusion) {
        // If chunk is not opaque, it's not occluded
        if (!occlusion.isOpaque) return false;
        
        // Calculate line of sight from player to chunk
        ChunkPos playerChunk = new ChunkPos(playerPos);
        int dx = chunkPos.f_45578_ - playerChunk.f_45578_;
        int dz = chunkPos.f_45579_ - playerChunk.f_45579_;
        // One step per chunk along the longer axis; the shorter axis follows the line, rounded
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        
        // Check if there's a clear path between player and chunk
        for (int i = 1; i < steps; i++) {
            
            // Example: dx=4 and dz=2 give steps=4. Then i=1 visits (+1,+1), since Math.round(0.5)
            // is 1; i=2 visits (+2,+1); i=3 visits (+3,+2). The target (+4,+2) is never checked.
            ChunkPos intermediateChunk = new ChunkPos(
                playerChunk.f_45578_ + (int) Math.round((double) dx * i / steps),
                playerChunk.f_45579_ + (int) Math.round((double) dz * i / steps)
            );
            
            if (intermediateChunk.equals(chunkPos)) break;
            
            // A chunk with no cached data counts as clear, and nothing is sampled here.
            OcclusionData intermediateOcclusion = occlusionData.get(intermediateChunk);
            if (intermediateOcclusion != null && intermediateOcclusion.isOpaque && 
                intermediateOcclusion.height >= MIN_VISIBLE_HEIGHT) {
                return true; // Path is blocked
            }
        }
        
        // Also reached when steps is 0 or 1, so the player's own chunk and the chunks next to it
        // are never occluded.
        return false; // Path is clear
    }
    
    private void startOcclusionProcessing() {
        occlusionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // For java.util.Timer, an exception escaping run() cancels the timer. Catching it
                // here keeps later evictions scheduled.
                try {
                    processOcclusionUpdates();
                } catch (Exception e) {
                    LOGGER.warn("Error in occlusion processing: " + e.getMessage());
                }
            }
        }, OCCLUSION_UPDATE_INTERVAL, OCCLUSION_UPDATE_INTERVAL);
    }
    
    private void processOcclusionUpdates() {
        long now = System.currentTimeMillis();
        
        // Clean up old player data
        playerOcclusionData.entrySet().removeIf(entry -> {
            PlayerOcclusionData data = entry.getValue();
            // Only updatePlayerPosition refreshes this time, so a player who stops reporting is
            // dropped after 30 seconds.
            return now - data.lastUpdateTime > 30000; // 30 seconds timeout
        });
        
        // Clean up old occlusion data
        occlusionData.entrySet().removeIf(entry -> {
            OcclusionData data = entry.getValue();
            // OcclusionData.lastUpdateTime is set only at creation, so each chunk entry is dropped
            // about 60 seconds after sampling, whether or not it is used. It is then resampled the
            // next time it is needed.
            return now - data.lastUpdateTime > 60000; // 60 seconds timeout
        });
    }
    
    // Inner classes
    
    private static class PlayerOcclusionData {
        BlockPos lastPosition;
        long lastUpdateTime;
    }
    
    private static class OcclusionData {
        /**
         * A fraction of solid samples, from 0.0 to 1.0. It is 0.0 when sampling failed.
         */
        double density; // 0.0 to 1.0
        int maxHeight;
        int minHeight;
        int height;
        boolean isOpaque;
        long lastUpdateTime = System.currentTimeMillis();
    }
}
