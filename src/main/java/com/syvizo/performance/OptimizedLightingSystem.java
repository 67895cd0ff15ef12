package com.syvizo.performance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Optimized lighting system with priority-based updates and block interaction awareness
 * Performance: Updates lighting only when necessary and prioritizes nearby chunks
 */
public class OptimizedLightingSystem {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final ServerLevel level;
    private final LevelLightEngine lightEngine;
    
    // Lighting update queue with priorities
    private final PriorityQueue<LightingUpdate> highPriorityQueue = new PriorityQueue<>();
    /**
     * The three queues are plain PriorityQueues; every offer and poll on them happens inside
     * synchronized (this).
     */
    private final PriorityQueue<LightingUpdate> normalPriorityQueue = new PriorityQueue<>();
    private final PriorityQueue<LightingUpdate> lowPriorityQueue = new PriorityQueue<>();
    
    // Configuration
    private static final int MAX_UPDATE_RADIUS = 3; // blocks
    /**
     * One processQueue call takes at most this many, so high-priority work is capped at 16 per
     * pass even when more is waiting.
     */
    private static final int BATCH_SIZE = 16; // updates per batch
    /**
     * Cap across all three queues per pass: high takes up to 16, then normal and low share what
     * remains.
     */
    private static final int MAX_UPDATES_PER_TICK = 32;
    /**
     * Enforced only by cleanupCache every 5 seconds; between cleanups the cache can grow past
     * this.
     */
    private static final int CACHE_SIZE = 1000; // light level cache size
    
    // Thread management
    private final ExecutorService lightingExecutor;
    private final ScheduledExecutorService scheduler;
    
    // Performance tracking
    private final Map<Long, CachedLightData> lightCache = new ConcurrentHashMap<>();
    private final Map<BlockPos, Long> lastUpdateTimes = new ConcurrentHashMap<>();
    
    // Performance metrics
    private final AtomicInteger updatesProcessed = new AtomicInteger(0);
    private final AtomicInteger cacheHits = new AtomicInteger(0);
    private final AtomicInteger cacheMisses = new AtomicInteger(0);
    private long lastCleanupTime = System.currentTimeMillis();
    
    // Player awareness
    private final Set<BlockPos> playerPositions = ConcurrentHashMap.newKeySet();
    
    public OptimizedLightingSystem(ServerLevel level) {
        this.level = level;
        this.lightEngine = level.m_5518_();
        // Half the processors, but never fewer than 2: 8 processors give 4 threads, while 2 or 3
        // give 2.
        this.lightingExecutor = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
            r -> {
                // Daemon threads, so these pools do not keep the JVM alive.
                Thread t = new Thread(r, "SyviZo-Lighting-" + level.m_46472_().m_447358_().m_445092_());
                t.setDaemon(true);
                return t;
            }
        );
        this.scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "SyviZo-Lighting-Scheduler");
            t.setDaemon(true);
            return t;
        });
        
        // Start background processing
        startBackgroundProcessing();
        
        LOGGER.info("Optimized lighting system initialized for level: " + level.m_46472_().m_447358_());
    }
    
    /**
     * Schedules a lighting update with priority based on player proximity
     */
    public void scheduleLightingUpdate(BlockPos pos, BlockState oldState, BlockState newState) {
        if (pos == null || oldState == null || newState == null) return;
        
        // Skip if light emission and light blocking are unchanged
        if (oldState.m_60791_() == newState.m_60791_() && 
            oldState.m_60739_() == newState.m_60739_()) {
            return;
        }
        
        // The priority is fixed when the update is queued. Player movement before the batch runs
        // does not re-queue it, though shouldUpdatePosition checks distance again at run time.
        UpdatePriority priority = determinePriority(pos);
        LightingUpdate update = new LightingUpdate(pos, oldState, newState, priority, System.currentTimeMillis());
        
        synchronized (this) {
            switch (priority) {
                case HIGH:
                    highPriorityQueue.offer(update);
                    break;
                case NORMAL:
                    normalPriorityQueue.offer(update);
                    break;
                case LOW:
                    lowPriorityQueue.offer(update);
                    break;
            }
        }
    }
    
    /**
     * Processes pending lighting updates in batches
     */
    public void processLightingUpdates() {
        // Counts updates handed to the executor, not updates finished. Example: 20 high, 20
        // normal, 5 low gives 16 + 16 = 32, and low is skipped this pass.
        int processed = 0;
        
        // Process high priority first
        processed += processQueue(highPriorityQueue, BATCH_SIZE);
        
        // Process normal priority if we have capacity
        if (processed < MAX_UPDATES_PER_TICK) {
            processed += processQueue(normalPriorityQueue, MAX_UPDATES_PER_TICK - processed);
        }
        
        // Process low priority if we still have capacity
        if (processed < MAX_UPDATES_PER_TICK) {
            processed += processQueue(lowPriorityQueue, MAX_UPDATES_PER_TICK - processed);
        }
        
        updatesProcessed.addAndGet(processed);
        
        // Cleanup cache periodically
        if (System.currentTimeMillis() - lastCleanupTime > 5000) {
            // Since the scheduler calls this every 50 ms, cleanup runs about once every 5 seconds.
            cleanupCache();
            lastCleanupTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Gets cached light level or computes it with caching
     */
    public int getLightLevel(BlockPos pos, LightLayer layer) {
        // A cached value is served for up to one second, unless a processed update near it removes
        // the entry first.
        long key = getLightCacheKey(pos, layer);
        CachedLightData cached = lightCache.get(key);
        
        if (cached != null && !cached.isExpired()) {
            cacheHits.incrementAndGet();
            return cached.lightLevel;
        }
        
        cacheMisses.incrementAndGet();
        // Concurrent misses on the same key may each compute and store a value; the last put wins.
        int lightLevel = lightEngine.m_75814_(layer).m_7768_(pos);
        
        // Cache the result
        lightCache.put(key, new CachedLightData(lightLevel, System.currentTimeMillis()));
        
        return lightLevel;
    }
    
    /**
     * Updates player positions for priority calculation
     */
    public void updatePlayerPositions(Collection<BlockPos> positions) {
        // Replaces the whole set, adding the new positions before dropping the old ones so that
        // readers never see it empty in between. An empty collection makes every new update LOW
        // and lets every queued update run.
        playerPositions.addAll(positions);
        playerPositions.retainAll(positions);
    }
    
    /**
     * Gets performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();
        
        stats.put("updatesProcessed", updatesProcessed.get());
        stats.put("cacheHits", cacheHits.get());
        stats.put("cacheMisses", cacheMisses.get());
        stats.put("cacheSize", lightCache.size());
        stats.put("highPriorityQueue", highPriorityQueue.size());
        stats.put("normalPriorityQueue", normalPriorityQueue.size());
        stats.put("lowPriorityQueue", lowPriorityQueue.size());
        
        double hitRate = (cacheHits.get() + cacheMisses.get()) > 0 ? 
            (double) cacheHits.get() / (cacheHits.get() + cacheMisses.get()) : 0.0;
        stats.put("cacheHitRate", String.format("%.2f%%", hitRate * 100));
        
        return stats;
    }
    
    /**
     * Shuts down the lighting system
     */
    public void shutdown() {
        LOGGER.info("Shutting down optimized lighting system...");
        
        // Batches already submitted get up to 5 seconds to finish before the pools are
        // interrupted.
        lightingExecutor.shutdown();
        scheduler.shutdown();
        
        try {
            if (!lightingExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                lightingExecutor.shutdownNow();
            }
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            lightingExecutor.shutdownNow();
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        
        // Updates still waiting in the three queues are not cleared.
        lightCache.clear();
        lastUpdateTimes.clear();
        playerPositions.clear();
        
        LOGGER.info("Optimized lighting system shutdown completed");
    }
    
    // Private methods
    
    private UpdatePriority determinePriority(BlockPos pos) {
        // With no players minDistance stays Double.MAX_VALUE, which ends up LOW.
        double minDistance = Double.MAX_VALUE;
        
        for (BlockPos playerPos : playerPositions) {
            double distance = pos.m_123331_(playerPos);
            minDistance = Math.min(minDistance, distance);
        }
        
        // Convert distance squared to chunks
        double chunkDistance = Math.sqrt(minDistance) / 16.0;
        
        // Example: a squared distance of 4096 is 64 blocks, exactly 4 chunks, so HIGH; anything
        // farther up to 128 blocks is NORMAL.
        if (chunkDistance <= 4) {
            return UpdatePriority.HIGH;
        } else if (chunkDistance <= 8) {
            return UpdatePriority.NORMAL;
        } else {
            return UpdatePriority.LOW;
        }
    }
    
    private int processQueue(PriorityQueue<LightingUpdate> queue, int maxProcess) {
        int processed = 0;
        List<LightingUpdate> batch = new ArrayList<>();
        
        synchronized (this) {
            // Bounded by the smaller of maxProcess and BATCH_SIZE, so one call submits at most one
            // batch of 16.
            while (!queue.isEmpty() && batch.size() < maxProcess && batch.size() < BATCH_SIZE) {
                LightingUpdate update = queue.poll();
                if (update != null) {
                    batch.add(update);
                }
            }
        }
        
        if (!batch.isEmpty()) {
            // After submission this thread no longer touches the batch list; only the executor
            // thread uses it.
            lightingExecutor.submit(() -> processBatch(batch));
            processed += batch.size();
        }
        
        return processed;
    }
    
    private void processBatch(List<LightingUpdate> batch) {
        for (LightingUpdate update : batch) {
            try {
                // Check if we should still process this update
                if (shouldUpdatePosition(update.pos)) {
                    updateLightingWithRadius(update.pos, update.oldState, update.newState);
                    invalidateCacheAround(update.pos);
                }
            } catch (Exception e) {
                LOGGER.warn("Error processing lighting update at " + update.pos + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Inclusive test against 48² = 2304. An empty player set lets every update through.
     */
    private boolean shouldUpdatePosition(BlockPos pos) {
        // Always update if within 48 blocks of a player
        for (BlockPos playerPos : playerPositions) {
            if (pos.m_123331_(playerPos) <= 48 * 48) { // 48 blocks squared
                return true;
            }
        }
        
        // Don't update if too far from any player
        return playerPositions.isEmpty(); // Update anyway if no players
    }
    
    private void updateLightingWithRadius(BlockPos pos, BlockState oldState, BlockState newState) {
        // Update lighting at the position
        lightEngine.m_7174_(pos);
        
        // Update lighting in a small radius around the position
        for (int x = -MAX_UPDATE_RADIUS; x <= MAX_UPDATE_RADIUS; x++) {
            for (int y = -MAX_UPDATE_RADIUS; y <= MAX_UPDATE_RADIUS; y++) {
                for (int z = -MAX_UPDATE_RADIUS; z <= MAX_UPDATE_RADIUS; z++) {
                    if (x == 0 && y == 0 && z == 0) continue; // Already updated above
                    
                    // Only offsets whose squared length is at most 9 are updated: (2,2,1) at 9 is
                    // in, (2,2,2) at 12 is out. That gives 122 neighbours plus the centre per
                    // update.
                    BlockPos neighborPos = pos.m_7918_(x, y, z);
                    
                    // Only update if the position is within reasonable distance
                    if (neighborPos.m_123331_(pos) <= MAX_UPDATE_RADIUS * MAX_UPDATE_RADIUS) {
                        lightEngine.m_7174_(neighborPos);
                    }
                }
            }
        }
    }
    
    /**
     * Removes keys for 5 × 5 × 5 = 125 positions for each LightLayer value.
     */
    private void invalidateCacheAround(BlockPos pos) {
        // Invalidate light cache for positions around the updated position
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos cachePos = pos.m_7918_(x, y, z);
                    for (LightLayer layer : LightLayer.values()) {
                        long key = getLightCacheKey(cachePos, layer);
                        lightCache.remove(key);
                    }
                }
            }
        }
    }
    
    private long getLightCacheKey(BlockPos pos, LightLayer layer) {
        // x in bits 32-63, z in bits 16-31, the layer in bits 12-15 and y in bits 0-11. Mask the
        // lower fields so negative values don't overwrite the higher ones
        return ((long) pos.m_123341_() << 32) | ((pos.m_123343_() & 0xFFFFL) << 16)
            | ((long) layer.ordinal() << 12) | (pos.m_123342_() & 0xFFFL);
    }
    
    private void cleanupCache() {
        long now = System.currentTimeMillis();
        lightCache.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
        
        // If cache is still too large, remove oldest entries
        if (lightCache.size() > CACHE_SIZE) {
            List<Map.Entry<Long, CachedLightData>> entries = new ArrayList<>(lightCache.entrySet());
            // Sorted oldest first by computation time, so the most recently computed entries
            // survive.
            entries.sort((a, b) -> Long.compare(a.getValue().timestamp, b.getValue().timestamp));
            
            // Example: 1300 entries left after expiry means the 300 oldest are removed.
            int toRemove = lightCache.size() - CACHE_SIZE;
            for (int i = 0; i < toRemove; i++) {
                lightCache.remove(entries.get(i).getKey());
            }
        }
    }
    
    private void startBackgroundProcessing() {
        // Starts at once and repeats every 50 ms. If one run throws, the ScheduledExecutorService
        // suppresses every later run.
        scheduler.scheduleAtFixedRate(this::processLightingUpdates, 0, 50, TimeUnit.MILLISECONDS);
    }
    
    private enum UpdatePriority {
        HIGH, NORMAL, LOW
    }
    
    private static class LightingUpdate implements Comparable<LightingUpdate> {
        final BlockPos pos;
        final BlockState oldState;
        final BlockState newState;
        final UpdatePriority priority;
        final long timestamp;
        
        LightingUpdate(BlockPos pos, BlockState oldState, BlockState newState, UpdatePriority priority, long timestamp) {
            this.pos = pos;
            this.oldState = oldState;
            this.newState = newState;
            this.priority = priority;
            this.timestamp = timestamp;
        }
        
        /**
         * Each queue only ever holds a single priority, so the priority term is zero in practice
         * and order falls to timestamp, oldest first.
         */
        @Override
        public int compareTo(LightingUpdate other) {
            // First compare by priority
            int priorityCompare = other.priority.ordinal() - this.priority.ordinal();
            if (priorityCompare != 0) return priorityCompare;
            
            // Then by timestamp (older first)
            return Long.compare(this.timestamp, other.timestamp);
        }
    }
    
    private static class CachedLightData {
        final int lightLevel;
        final long timestamp;
        /**
         * Strictly greater-than: an entry exactly 1000 ms old still counts as fresh.
         */
        private static final long CACHE_DURATION = 1000; // 1 second
        
        CachedLightData(int lightLevel, long timestamp) {
            this.lightLevel = lightLevel;
            this.timestamp = timestamp;
        }
        
        boolean isExpired() {
            return isExpired(System.currentTimeMillis());
        }
        
        boolean isExpired(long now) {
            return (now - timestamp) > CACHE_DURATION;
        }
    }
    
    /**
     * Gets the number of cached light entries for the given layer
     */
    public int getLayerCount(LightLayer layer) {
        // A null layer gives 0 rather than throwing.
        if (layer == null) {
            return 0;
        }
        
        int targetLayer = layer.ordinal();
        int count = 0;
        
        // Count cached entries for the specific layer
        for (Long key : lightCache.keySet()) {
            if (extractLayerFromCacheKey(key) == targetLayer) {
                count++;
            }
        }
        
        return count;
    }
    
    private int extractLayerFromCacheKey(long key) {
        // Layer ordinal is read from bits 12-15 of the cache key
        return (int) ((key >>> 12) & 0xF);
    }
    
    /**
     * Processes batched updates (alias for processLightingUpdates)
     */
    public void processBatchedUpdates() {
        processLightingUpdates();
    }
}
