package com.syvizo.manager;

import com.syvizo.chunk.WorkingChunkyChunk;
import com.syvizo.performance.ConcurrentChunkStorage;
import com.syvizo.performance.MultiThreadedChunkLoader;
import com.syvizo.performance.OptimizedLightingSystem;
import com.syvizo.performance.SparseLightData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chunk manager that combines:
 * - Sparse light data storage
 * - Multi-threaded chunk loading
 * - Concurrent chunk storage
 * - An optimized lighting system
 * - Lazy loading and a cap on loaded chunks
 */
public class OptimizedChunkManager {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Core components
    private final ServerLevel level;
    private final Map<Long, WorkingChunkyChunk> syviZo = new ConcurrentHashMap<>();
    private final Map<ChunkPos, Set<Integer>> loadedCubes = new ConcurrentHashMap<>();
    private final Map<Long, Long> chunkLoadTimes = new ConcurrentHashMap<>();
    
    // Performance components
    private final OptimizedLightingSystem lightingSystem;
    private final SparseLightData sparseLightData;
    private final MultiThreadedChunkLoader multiThreadedLoader;
    private final ConcurrentChunkStorage concurrentStorage;
    
    // Configuration constants
    private static final int MAX_LOADED_CHUNKS = 2000;
    private static final int LAZY_LOADING_DELAY = 100;
    private static final int PLAYER_UPDATE_RADIUS = 8;
    private static final int BASE_VERTICAL_LOAD_RADIUS = 2;
    private static final double FORWARD_CHUNK_DOT_THRESHOLD = 0.05;
    private static final double MAX_SECTION_VIEW_PITCH = Math.toRadians(78.0);
    
    // Performance metrics
    private final AtomicInteger totalChunksLoaded = new AtomicInteger(0);
    private final AtomicInteger totalChunksUnloaded = new AtomicInteger(0);
    private final AtomicLong totalLoadTime = new AtomicLong(0);
    private final AtomicInteger lightingUpdates = new AtomicInteger(0);
    
    // Player tracking
    private final Map<ServerPlayer, BlockPos> playerPositions = new ConcurrentHashMap<>();
    private final Set<ChunkPos> highPriorityChunks = ConcurrentHashMap.newKeySet();
    
    // Lazy loading queue, and the keys of the sections waiting in it
    private final Queue<LazyLoadTask> lazyLoadQueue = new ConcurrentLinkedQueue<>();
    private final Set<Long> queuedLazyLoads = ConcurrentHashMap.newKeySet();
    /**
     * Starting at construction time means the first call to processLazyLoading within 100 ms does
     * nothing.
     */
    private long lastLazyLoadProcess = System.currentTimeMillis();
    
    public OptimizedChunkManager(ServerLevel level) {
        this.level = level;
        this.lightingSystem = new OptimizedLightingSystem(level);
        this.sparseLightData = new SparseLightData();
        this.multiThreadedLoader = new MultiThreadedChunkLoader(level);
        this.concurrentStorage = new ConcurrentChunkStorage();
        
        LOGGER.info("Optimized chunk manager with multi-threading initialized for level: {}", 
                   level.m_46472_().m_447358_());
    }
    
    /**
     * Get or create a SyviZo at the given position; may return null if the load is deferred
     */
    public WorkingChunkyChunk getOrCreateChunkyChunkAt(BlockPos pos) {
        // An arithmetic shift floors negative coordinates, so block -1 maps to chunk -1 and block
        // -16 maps to chunk -1.
        return getOrCreateChunkyChunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, pos.m_123342_() >> 4);
    }
    
    /**
     * Load multiple chunks concurrently
     */
    public CompletableFuture<List<WorkingChunkyChunk>> loadChunksConcurrently(
            List<MultiThreadedChunkLoader.ChunkLoadRequest> requests) {
        return multiThreadedLoader.loadChunksAsync(requests);
    }
    
    /**
     * Load chunks around a player using concurrent loading
     */
    public CompletableFuture<List<WorkingChunkyChunk>> loadChunksAroundPlayer(
            ServerPlayer player, int radius) {
        
        BlockPos playerPos = player.m_20183_();
        int chunkX = playerPos.m_123341_() >> 4;
        int chunkZ = playerPos.m_123343_() >> 4;
        int cubeY = playerPos.m_123342_() >> 4;
        
        // Determine view-aware vertical radius
        int verticalRadius = getVerticalLoadRadius(player);
        int minCubeY = Math.max(cubeY - verticalRadius, level.m_141937_() >> 4);
        // Clamps the range to the level's vertical bounds. The upper value is exclusive, hence the
        // -1 before the shift.
        int maxCubeY = Math.min(cubeY + verticalRadius, (level.m_151558_() - 1) >> 4);
        Vec3 lookVector = player.m_20252_(1.0F);
        
        List<MultiThreadedChunkLoader.ChunkLoadRequest> requests = new ArrayList<>();
        
        // Create load requests for the area around the player
        List<Integer> cubeYs = getCubeLoadOrder(cubeY, minCubeY, maxCubeY);
        
        for (int x = chunkX - radius; x <= chunkX + radius; x++) {
            for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                // This is the Chebyshev distance in chunk columns. Priority is HIGH up to 2,
                // NORMAL up to 4 and LOW beyond. The column loop covers a (2 * radius + 1) square.
                int distance = Math.max(Math.abs(x - chunkX), Math.abs(z - chunkZ));
                
                for (int y : cubeYs) {
                    // A section is skipped if it fails the view test, even when it is inside the
                    // radius. Each requested column gets only its visible layers.
                    if (!isSectionLikelyVisible(playerPos, lookVector, x, y, z)) {
                        continue;
                    }

                    MultiThreadedChunkLoader.ChunkPriority priority;
                    if (distance <= 2) {
                        priority = MultiThreadedChunkLoader.ChunkPriority.HIGH;
                    } else if (distance <= 4) {
                        priority = MultiThreadedChunkLoader.ChunkPriority.NORMAL;
                    } else {
                        priority = MultiThreadedChunkLoader.ChunkPriority.LOW;
                    }
                    
                    requests.add(new MultiThreadedChunkLoader.ChunkLoadRequest(x, z, y, priority));
                }
            }
        }
        
        return loadChunksConcurrently(requests);
    }
    
    public void unloadSyviZo(ChunkPos chunkPos) {
        // The entry is removed before unloading, so unloadChunkyChunk finds no tracking set to
        // trim for this column.
        Set<Integer> cubeYs = loadedCubes.remove(chunkPos);
        if (cubeYs == null) {
            return;
        }

        // A copy is iterated so that changes to the set during unloading cannot break the loop.
        for (int cubeY : new HashSet<>(cubeYs)) {
            unloadChunkyChunk(chunkPos, cubeY);
        }
    }

    // Orders cube layers outward from the player's layer, alternating up and down
    private List<Integer> getCubeLoadOrder(int playerCubeY, int minCubeY, int maxCubeY) {
        List<Integer> cubeYs = new ArrayList<>();
        int maxOffset = Math.max(playerCubeY - minCubeY, maxCubeY - playerCubeY);
        for (int offset = 0; offset <= maxOffset; offset++) {
            int upCubeY = playerCubeY + offset;
            if (upCubeY >= minCubeY && upCubeY <= maxCubeY) {
                cubeYs.add(upCubeY);
            }
            if (offset > 0) {
                int downCubeY = playerCubeY - offset;
                if (downCubeY >= minCubeY && downCubeY <= maxCubeY) {
                    cubeYs.add(downCubeY);
                }
            }
        }
        return cubeYs;
    }
    
    /**
     * Get or create a SyviZo at the given chunk coordinates
     */
    public WorkingChunkyChunk getOrCreateChunkyChunkAt(int chunkX, int chunkZ, int cubeY) {
        ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
        long key = getChunkyChunkKey(chunkPos, cubeY);

        WorkingChunkyChunk chunkyChunk = syviZo.get(key);
        if (chunkyChunk == null) {
            // Check if this chunk should be lazy loaded
            boolean isHighPriority = isHighPriorityChunk(chunkPos);
            
            if (!isHighPriority) {
                // Queue for lazy loading instead of immediate creation
                queueLazyLoad(chunkPos, cubeY);
                // Callers get null for any section that is not already loaded and lies outside the
                // range of every tracked player. With no tracked players, every miss is deferred.
                // A section already waiting in the queue is not queued again.
                return null;
            }
            
            chunkyChunk = loadChunkyChunkImmediately(chunkPos, cubeY);
        }

        return chunkyChunk;
    }
    
    /**
     * Update tracked player positions
     */
    public void updatePlayerPositions(Collection<ServerPlayer> players) {
        // Rebuilt from scratch, so players missing from this call are no longer tracked and no
        // longer mark chunks as high priority.
        playerPositions.clear();
        
        for (ServerPlayer player : players) {
            playerPositions.put(player, player.m_20183_());
        }
        
        // Update lighting system with player positions
        List<BlockPos> positions = new ArrayList<>(playerPositions.values());
        lightingSystem.updatePlayerPositions(positions);
        
        // Update high priority chunks
        updateHighPriorityChunks();
    }
    
    /**
     * Process lazy loading queue
     */
    public void processLazyLoading() {
        long now = System.currentTimeMillis();
        
        if (now - lastLazyLoadProcess < LAZY_LOADING_DELAY) {
            return; // Too soon to process again
        }
        
        int processed = 0;
        // The limit is fixed before the loop. With the 100 ms gate, this allows at most 5 loads
        // per call and about 50 per second.
        int maxProcess = Math.min(5, lazyLoadQueue.size()); // Process up to 5 per cycle
        
        while (!lazyLoadQueue.isEmpty() && processed < maxProcess) {
            LazyLoadTask task = lazyLoadQueue.poll();
            if (task != null) {
                queuedLazyLoads.remove(getChunkyChunkKey(task.chunkPos, task.cubeY));
                loadChunkyChunkImmediately(task.chunkPos, task.cubeY);
                processed++;
            }
        }
        
        lastLazyLoadProcess = now;
    }
    
    /**
     * Block state setting with scheduled lighting updates
     */
    public BlockState setBlockState(BlockPos pos, BlockState newState) {
        WorkingChunkyChunk chunk = getChunkyChunkAt(pos);
        if (chunk == null) {
            chunk = getOrCreateChunkyChunkAt(pos);
            // Returns null when the load was deferred, and nothing is written.
            if (chunk == null) {
                return null;
            }
        }

        // The old state must be read before the write so that the lighting and sparse-data updates
        // see both states.
        BlockState oldState = chunk.getBlockState(pos);
        // Block states are compared by reference. An unchanged state skips the write, the lighting
        // update and the counter.
        if (oldState == newState) {
            return oldState; // No change
        }

        // Set block state in chunk
        BlockState result = chunk.setBlockState(pos, newState, false);
        
        // Schedule lighting updates
        lightingSystem.scheduleLightingUpdate(pos, oldState, newState);
        
        lightingUpdates.incrementAndGet();
        
        // Update sparse light data if needed
        updateSparseLightData(pos, oldState, newState);
        
        return result;
    }
    
    /**
     * Get light level using sparse light data when available
     */
    public int getLightLevel(BlockPos pos, LightLayer lightLayer) {
        // Try sparse light data first
        if (sparseLightData.hasLightData(pos)) {
            // When sparse data holds an entry for this position, it takes precedence over the
            // lighting system.
            return sparseLightData.getLightLevel(pos, lightLayer);
        }
        
        // Fallback to lighting system
        return lightingSystem.getLightLevel(pos, lightLayer);
    }
    
    /**
     * Unload a specific SyviZo
     */
    public void unloadChunkyChunk(ChunkPos chunkPos, int cubeY) {
        long key = getChunkyChunkKey(chunkPos, cubeY);
        WorkingChunkyChunk chunk = syviZo.remove(key);
        
        if (chunk != null) {
            totalChunksUnloaded.incrementAndGet();
            
            // Clean up lighting data
            cleanupLightingData(chunkPos, cubeY);
            
            // Remove from tracking
            Set<Integer> cubeYs = loadedCubes.get(chunkPos);
            if (cubeYs != null) {
                cubeYs.remove(cubeY);
                if (cubeYs.isEmpty()) {
                    loadedCubes.remove(chunkPos);
                }
            }
        }
    }
    
    /**
     * Get comprehensive performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("loadedChunks", syviZo.size());
        stats.put("totalLoaded", totalChunksLoaded.get());
        stats.put("totalUnloaded", totalChunksUnloaded.get());
        // Integer division in milliseconds. Example: 7 ms over 3 loads gives 2, and no loads gives
        // 0.
        stats.put("averageLoadTime", totalChunksLoaded.get() > 0 ? 
                 totalLoadTime.get() / totalChunksLoaded.get() : 0L);
        stats.put("lightingUpdates", lightingUpdates.get());
        
        // Add lighting system stats
        stats.putAll(lightingSystem.getPerformanceStats());
        
        // Add sparse light data stats
        stats.putAll(sparseLightData.getMemoryStats());
        
        // Add multi-threaded loader stats
        stats.putAll(multiThreadedLoader.getPerformanceStats());
        
        // Add concurrent storage stats
        stats.putAll(concurrentStorage.getPerformanceStats());
        
        // Lazy loading stats
        stats.put("lazyLoadQueueSize", lazyLoadQueue.size());
        stats.put("highPriorityChunks", highPriorityChunks.size());
        stats.put("trackedPlayers", playerPositions.size());
        
        return stats;
    }
    
    /**
     * Shutdown all performance systems
     */
    public void shutdown() {
        LOGGER.info("Shutting down optimized chunk manager...");
        
        // Background systems are stopped before the maps are cleared, so no work runs against
        // emptied state.
        lightingSystem.shutdown();
        multiThreadedLoader.shutdown();
        concurrentStorage.clear();
        
        // Clear all tracking data
        syviZo.clear();
        loadedCubes.clear();
        playerPositions.clear();
        highPriorityChunks.clear();
        lazyLoadQueue.clear();
        queuedLazyLoads.clear();
        sparseLightData.clear();
        
        LOGGER.info("Optimized chunk manager shutdown completed");
    }
    
    // Private helper methods
    
    private WorkingChunkyChunk loadChunkyChunkImmediately(ChunkPos chunkPos, int cubeY) {
        long startTime = System.currentTimeMillis();
        
        WorkingChunkyChunk chunkyChunk = new WorkingChunkyChunk(level, chunkPos, cubeY);
        
        long key = getChunkyChunkKey(chunkPos, cubeY);
        // Check if we need to unload old chunks, before this one joins them
        if (syviZo.size() >= MAX_LOADED_CHUNKS) {
            unloadLeastRecentlyUsedChunks();
        }
        // A section that is already loaded keeps its blocks and is returned instead
        WorkingChunkyChunk existing = syviZo.putIfAbsent(key, chunkyChunk);
        if (existing != null) {
            return existing;
        }
        
        // Update metrics
        totalChunksLoaded.incrementAndGet();
        totalLoadTime.addAndGet(System.currentTimeMillis() - startTime);
        
        // Track loaded cube
        loadedCubes.computeIfAbsent(chunkPos, k -> ConcurrentHashMap.newKeySet()).add(cubeY);
        
        return chunkyChunk;
    }
    
    private void queueLazyLoad(ChunkPos chunkPos, int cubeY) {
        if (!queuedLazyLoads.add(getChunkyChunkKey(chunkPos, cubeY))) {
            return; // Already waiting
        }
        LazyLoadTask task = new LazyLoadTask(chunkPos, cubeY, System.currentTimeMillis());
        lazyLoadQueue.offer(task);
    }
    
    private boolean isHighPriorityChunk(ChunkPos chunkPos) {
        // Check if any player is near this chunk
        for (BlockPos playerPos : playerPositions.values()) {
            ChunkPos playerChunk = new ChunkPos(playerPos);
            if (chunkPos.m_45594_(playerChunk) <= PLAYER_UPDATE_RADIUS) {
                return true;
            }
        }
        return false;
    }
    
    private void updateHighPriorityChunks() {
        highPriorityChunks.clear();
        
        for (BlockPos playerPos : playerPositions.values()) {
            ChunkPos playerChunk = new ChunkPos(playerPos);
            // Scans a 17 by 17 square of columns per player. Overlapping players add the same
            // positions only once, because the target is a set.
            for (int x = -PLAYER_UPDATE_RADIUS; x <= PLAYER_UPDATE_RADIUS; x++) {
                for (int z = -PLAYER_UPDATE_RADIUS; z <= PLAYER_UPDATE_RADIUS; z++) {
                    ChunkPos chunkPos = new ChunkPos(playerChunk.f_45578_ + x, playerChunk.f_45579_ + z);
                    if (chunkPos.m_45594_(playerChunk) <= PLAYER_UPDATE_RADIUS) {
                        highPriorityChunks.add(chunkPos);
                    }
                }
            }
        }
    }
    
    private void updateSparseLightData(BlockPos pos, BlockState oldState, BlockState newState) {
        // Only record block light when the emitted light actually changes
        if (oldState.m_60791_() != newState.m_60791_()) {
            // Records only the new block's own emission, not propagated light.
            sparseLightData.setLightLevel(pos, LightLayer.BLOCK, newState.m_60791_());
        }
    }
    
    private void cleanupLightingData(ChunkPos chunkPos, int cubeY) {
        // Remove sparse light data for this chunk
        BlockPos center = new BlockPos(chunkPos.m_45604_() + 8, cubeY * 16 + 8, chunkPos.m_45605_() + 8);
        sparseLightData.invalidateRegion(center, 16);
    }
    
    private void unloadLeastRecentlyUsedChunks() {
        // Evict the longest-loaded chunks until the count is back down to 75% of the cap. Chunks
        // holding block changes are kept, as nothing saves them.
        int targetSize = (int) (MAX_LOADED_CHUNKS * 0.75);
        List<Long> keysToRemove = new ArrayList<>();
        List<Map.Entry<Long, WorkingChunkyChunk>> entries = new ArrayList<>(syviZo.entrySet());
        entries.sort(Comparator.comparingLong(entry -> entry.getValue().getLoadTime()));
        
        for (Map.Entry<Long, WorkingChunkyChunk> entry : entries) {
            // The map's size does not change while keys are collected, so this stops after at most
            // size minus target keys.
            if (keysToRemove.size() >= syviZo.size() - targetSize) {
                break;
            }
            if (!entry.getValue().isDirty()) {
                keysToRemove.add(entry.getKey());
            }
        }
        
        for (Long key : keysToRemove) {
            WorkingChunkyChunk chunk = syviZo.remove(key);
            if (chunk != null) {
                totalChunksUnloaded.incrementAndGet();
                
                // Remove from tracking
                ChunkPos chunkPos = chunk.getPos();
                Set<Integer> cubeYs = loadedCubes.get(chunkPos);
                if (cubeYs != null) {
                    cubeYs.remove(chunk.getCubeY());
                    if (cubeYs.isEmpty()) {
                        loadedCubes.remove(chunkPos);
                    }
                }
            }
        }
        
        LOGGER.info("Unloaded {} chunks to free memory", keysToRemove.size());
    }
    
    /**
     * Packs chunkX into the upper 32 bits, chunkZ into bits 16 to 31 and cubeY into the low 16
     * bits. Only the low 16 bits of chunkZ and cubeY are kept, so keys stay distinct only while
     * those values span fewer than 65536. Example: chunkX 1, chunkZ -1, cubeY -4 gives
     * 0x1_FFFF_FFFC.
     */
    private long getChunkyChunkKey(ChunkPos chunkPos, int cubeY) {
        // Mask the lower fields so negative values do not overwrite the higher ones
        return ((long)chunkPos.f_45578_ << 32) | ((chunkPos.f_45579_ & 0xFFFFL) << 16) | (cubeY & 0xFFFFL);
    }

    // Looking steeply up or down loads one extra cube layer
    private static int getVerticalLoadRadius(ServerPlayer player) {
        // Only a pitch above 70 degrees changes the result. Every other pitch gives the base
        // radius of 2.
        float pitch = Math.abs(player.m_146909_());
        if (pitch > 70.0F) {
            return 3;
        }
        if (pitch > 40.0F) {
            return BASE_VERTICAL_LOAD_RADIUS;
        }
        return BASE_VERTICAL_LOAD_RADIUS;
    }

    private boolean isSectionLikelyVisible(BlockPos playerPos, Vec3 lookVector, int chunkX, int cubeY, int chunkZ) {
        double sectionCenterX = (chunkX << 4) + 8.0 - playerPos.m_123341_();
        double sectionCenterY = (cubeY << 4) + 8.0 - playerPos.m_123342_();
        double sectionCenterZ = (chunkZ << 4) + 8.0 - playerPos.m_123343_();
        double distanceSq = sectionCenterX * sectionCenterX + sectionCenterY * sectionCenterY + sectionCenterZ * sectionCenterZ;

        // A section whose centre is no farther away than the centre of the player's own section
        // can be (8 blocks along each axis, 8² * 3 = 192) is always kept, whatever the view
        // direction.
        if (distanceSq <= 192.0) {
            return true;
        }

        double lookMagnitudeSq = lookVector.f_82479_ * lookVector.f_82479_ + lookVector.f_82480_ * lookVector.f_82480_ + lookVector.f_82481_ * lookVector.f_82481_;
        // A look vector of (almost) zero length gives no direction to test against.
        if (lookMagnitudeSq < 1.0E-6) {
            return true;
        }

        double lookMagnitude = Math.sqrt(lookMagnitudeSq);
        // Both pitches are in radians, so the delta can be compared directly with the 78-degree
        // limit.
        double sectionPitch = Math.atan2(sectionCenterY, Math.sqrt(sectionCenterX * sectionCenterX + sectionCenterZ * sectionCenterZ));
        double playerPitch = Math.asin(lookVector.f_82480_ / lookMagnitude);
        double pitchDelta = Math.abs(sectionPitch - playerPitch);

        // This is the cosine of the angle between the look vector and the direction to the
        // section. A value of at least 0.05 keeps sections within roughly 87 degrees of the view
        // direction.
        double visibilityDot = (sectionCenterX * lookVector.f_82479_ + sectionCenterY * lookVector.f_82480_ + sectionCenterZ * lookVector.f_82481_)
                / Math.sqrt(distanceSq * lookMagnitudeSq);
        return visibilityDot >= FORWARD_CHUNK_DOT_THRESHOLD && pitchDelta <= MAX_SECTION_VIEW_PITCH;
    }
    
    public WorkingChunkyChunk getChunkyChunkAt(BlockPos pos) {
        return getChunkyChunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, pos.m_123342_() >> 4);
    }
    
    public WorkingChunkyChunk getChunkyChunkAt(int chunkX, int chunkZ, int cubeY) {
        ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
        long key = getChunkyChunkKey(chunkPos, cubeY);
        return syviZo.get(key);
    }
    
    public Collection<WorkingChunkyChunk> getSyviZo(ChunkPos chunkPos) {
        Set<Integer> cubeYs = loadedCubes.get(chunkPos);
        if (cubeYs == null) {
            return Collections.emptyList();
        }
        
        List<WorkingChunkyChunk> chunks = new ArrayList<>();
        for (int cubeY : cubeYs) {
            long key = getChunkyChunkKey(chunkPos, cubeY);
            WorkingChunkyChunk chunk = syviZo.get(key);
            if (chunk != null) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }
    
    public Collection<WorkingChunkyChunk> getAllLoadedSyviZo() {
        return syviZo.values();
    }
    
    public int getLoadedChunkCount() {
        return syviZo.size();
    }
    
    /**
     * Get the multi-threaded loader for advanced operations
     */
    public MultiThreadedChunkLoader getMultiThreadedLoader() {
        return multiThreadedLoader;
    }
    
    /**
     * Record the time of a chunk request
     */
    public void trackChunkRequest(ChunkPos pos, int distance) {
        // Errors are only logged at debug level and never reach the caller.
        try {
            if (pos == null) {
                return; // Safety check
            }
            
            // Track recent chunk requests
            chunkLoadTimes.put(pos.m_45588_(), System.currentTimeMillis());
            
            // Log close requests
            if (distance <= 2) {
                LOGGER.debug("High-priority chunk request for {} at distance {}", pos, distance);
            }
            
        } catch (Exception e) {
            // Don't let tracking errors disrupt chunk loading
            LOGGER.debug("Error tracking chunk request for {}: {}", pos, e.getMessage());
        }
    }
    
    /**
     * Get the optimized lighting system instance
     */
    public OptimizedLightingSystem getLightingSystem() {
        return lightingSystem;
    }
    
    // Internal data structures
    
    private static class LazyLoadTask {
        final ChunkPos chunkPos;
        final int cubeY;
        
        LazyLoadTask(ChunkPos chunkPos, int cubeY, long timestamp) {
            this.chunkPos = chunkPos;
            this.cubeY = cubeY;
        }
    }
}
