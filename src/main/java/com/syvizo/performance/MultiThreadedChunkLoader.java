/*
 * Loads cube-sized sections of a server level on background threads and caches them under a packed
 * long key. loadChunkAsync and loadChunksAsync register a future, queue a task by priority and
 * submit one worker run to the loading pool. That run takes the most urgent queued task, copies
 * the section's blocks from the level's chunk or builds layered terrain when nothing can be
 * copied, then caches the result and completes the future. generateChunkAsync builds terrain on a
 * separate pool without caching, a scheduled monitor logs statistics, and shutdown stops the three
 * pools, cancels pending futures and clears the maps and queues.
 */
package com.syvizo.performance;

import com.syvizo.chunk.WorkingChunkyChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Multi-threaded chunk loading system for improved performance
 * Handles concurrent chunk loading, generation, and processing
 */
public class MultiThreadedChunkLoader {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Configuration constants
    private static final int MAX_CONCURRENT_CHUNKS = 50;
    private static final int CHUNK_LOAD_TIMEOUT = 30;
    private static final int MONITORING_INTERVAL = 5; // seconds
    
    // Thread pools for different operations
    private final ExecutorService chunkGenerationPool;
    /**
     * Sized to maxThreads like the generation pool, so the two pools together can run up to twice
     * maxThreads workers, plus the single monitoring thread.
     */
    private final ExecutorService chunkLoadingPool;
    private final ScheduledExecutorService monitoringPool;
    
    // State management
    private final ServerLevel level;
    /**
     * Finished sections keyed by getChunkKey; entries stay until shutdown, so a repeated request
     * for the same key returns the cached object without new work.
     */
    private final ConcurrentHashMap<Long, WorkingChunkyChunk> loadedChunks = new ConcurrentHashMap<>();
    /**
     * Futures for sections queued or in progress, shared by every caller asking for the same key
     * until the worker moves the result into loadedChunks or drops the entry on failure.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<WorkingChunkyChunk>> loadingChunks = new ConcurrentHashMap<>();
    /**
     * loadChunkAsync only offers HIGH tasks here, so within this queue compareTo orders tasks by
     * timestamp alone; the same holds for the other two queues.
     */
    private final PriorityBlockingQueue<ChunkLoadTask> highPriorityQueue = new PriorityBlockingQueue<>();
    private final PriorityBlockingQueue<ChunkLoadTask> normalPriorityQueue = new PriorityBlockingQueue<>();
    private final PriorityBlockingQueue<ChunkLoadTask> lowPriorityQueue = new PriorityBlockingQueue<>();
    
    // Statistics
    private final AtomicInteger totalChunksLoaded = new AtomicInteger(0);
    private final AtomicInteger totalChunksGenerated = new AtomicInteger(0);
    private final AtomicLong totalLoadTime = new AtomicLong(0);
    private final AtomicLong totalGenerationTime = new AtomicLong(0);
    /**
     * Incremented by both pool thread factories each time they create a thread, and the new value
     * also numbers the thread's name, so it counts threads created so far.
     */
    private final AtomicInteger activeThreads = new AtomicInteger(0);
    
    // Configuration
    private final int maxThreads;
    
    /**
     * A lower number means more urgent; ChunkLoadTask.compareTo sorts ascending on it, so HIGH (1)
     * comes out of a priority queue before LOW (3).
     */
    public enum ChunkPriority {
        HIGH(1),
        NORMAL(2),
        LOW(3);
        
        private final int priority;
        
        ChunkPriority(int priority) {
            this.priority = priority;
        }
        
        public int getPriority() { return priority; }
    }
    
    public static class ChunkLoadRequest {
        public final int chunkX, chunkZ, cubeY;
        public final ChunkPriority priority;
        
        public ChunkLoadRequest(int chunkX, int chunkZ, int cubeY, ChunkPriority priority) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.cubeY = cubeY;
            this.priority = priority;
        }
    }
    
    private static class ChunkLoadTask implements Comparable<ChunkLoadTask> {
        final ChunkPos chunkPos;
        final int cubeY;
        final ChunkPriority priority;
        /**
         * Milliseconds from System.currentTimeMillis at request time; two tasks of the same
         * priority created in the same millisecond compare equal, and their mutual order is then
         * up to the queue.
         */
        final long timestamp;
        final CompletableFuture<WorkingChunkyChunk> future;
        
        ChunkLoadTask(ChunkPos chunkPos, int cubeY, ChunkPriority priority, long timestamp,
                      CompletableFuture<WorkingChunkyChunk> future) {
            this.chunkPos = chunkPos;
            this.cubeY = cubeY;
            this.priority = priority;
            this.timestamp = timestamp;
            this.future = future;
        }
        
        @Override
        public int compareTo(ChunkLoadTask other) {
            // First compare by priority
            int priorityCompare = Integer.compare(this.priority.getPriority(), other.priority.getPriority());
            if (priorityCompare != 0) return priorityCompare;
            
            // Then by timestamp (older requests first)
            return Long.compare(this.timestamp, other.timestamp);
        }
    }
    
    public MultiThreadedChunkLoader(ServerLevel level) {
        this.level = level;
        
        // Calculate thread count based on CPU cores
        int cpuCores = Runtime.getRuntime().availableProcessors();
        // Two threads per core, at most 16: 4 cores give 8 threads, 12 cores give 16 instead of
        // 24.
        this.maxThreads = Math.min(cpuCores * 2, 16); // Cap at 16 threads
        
        // Create thread pools
        this.chunkGenerationPool = Executors.newFixedThreadPool(maxThreads, r -> {
            Thread t = new Thread(r, "SyviZo-Generation-" + activeThreads.incrementAndGet());
            // Daemon threads do not keep the JVM alive, so a loader that is never shut down does
            // not block process exit.
            t.setDaemon(true);
            return t;
        });
        
        this.chunkLoadingPool = Executors.newFixedThreadPool(maxThreads, r -> {
            Thread t = new Thread(r, "SyviZo-Loading-" + activeThreads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        
        this.monitoringPool = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "SyviZo-Monitoring");
            t.setDaemon(true);
            return t;
        });
        
        // Start monitoring
        startMonitoring();
        
        // Monitoring starts from the constructor, so the first statistics line appears one
        // interval, five seconds, after construction.
        LOGGER.info("Multi-threaded chunk loader initialized with {} threads for level: {}", 
                   maxThreads, level.m_46472_().m_447358_());
    }
    
    /**
     * Load a chunk asynchronously with priority
     */
    public CompletableFuture<WorkingChunkyChunk> loadChunkAsync(int chunkX, int chunkZ, int cubeY, ChunkPriority priority) {
        ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
        // Lookups in both maps use this key, so the same x, z and cubeY always map to the same
        // cache slot and the same in-flight future.
        long key = getChunkKey(chunkPos, cubeY);
        
        // Check if already loaded
        WorkingChunkyChunk existing = loadedChunks.get(key);
        if (existing != null) {
            return CompletableFuture.completedFuture(existing);
        }
        
        // Check if already loading
        CompletableFuture<WorkingChunkyChunk> loading = loadingChunks.get(key);
        if (loading != null) {
            return loading;
        }
        
        // Create new loading task
        CompletableFuture<WorkingChunkyChunk> future = new CompletableFuture<>();
        ChunkLoadTask task = new ChunkLoadTask(chunkPos, cubeY, priority, System.currentTimeMillis(), future);
        
        // The future is registered before the task is queued, so a caller arriving while the task
        // waits in a queue receives this same future instead of queuing a duplicate.
        loadingChunks.put(key, future);
        
        // Add to appropriate priority queue
        switch (priority) {
            case HIGH -> highPriorityQueue.offer(task);
            case NORMAL -> normalPriorityQueue.offer(task);
            case LOW -> lowPriorityQueue.offer(task);
        }
        
        // Submit to processing
        processChunkLoadTask();
        
        return future;
    }
    
    /**
     * Load multiple chunks concurrently
     */
    public CompletableFuture<List<WorkingChunkyChunk>> loadChunksAsync(List<ChunkLoadRequest> requests) {
        List<CompletableFuture<WorkingChunkyChunk>> futures = new ArrayList<>();
        
        for (ChunkLoadRequest request : requests) {
            CompletableFuture<WorkingChunkyChunk> future = loadChunkAsync(
                request.chunkX, request.chunkZ, request.cubeY, request.priority);
            futures.add(future);
        }
        
        // Combine all futures
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .toList());
    }
    
    /**
     * Generate a chunk asynchronously
     */
    public CompletableFuture<WorkingChunkyChunk> generateChunkAsync(int chunkX, int chunkZ, int cubeY) {
        // Unlike loadChunkAsync, the result is neither cached nor registered in loadingChunks, so
        // two calls for the same coordinates build two separate chunks.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            
            try {
                // Create new chunk
                WorkingChunkyChunk chunk = new WorkingChunkyChunk(level, new ChunkPos(chunkX, chunkZ), cubeY);
                
                // Generate terrain
                generateTerrain(chunk);
                
                long generationTime = System.currentTimeMillis() - startTime;
                totalGenerationTime.addAndGet(generationTime);
                totalChunksGenerated.incrementAndGet();
                
                LOGGER.debug("Generated chunk at ({}, {}, {}) in {}ms", chunkX, chunkZ, cubeY, generationTime);
                
                return chunk;
                
            } catch (Exception e) {
                LOGGER.error("Error generating chunk at ({}, {}, {}): {}", chunkX, chunkZ, cubeY, e.getMessage());
                // supplyAsync delivers this exception to callers wrapped in a CompletionException,
                // so the original cause sits two levels down.
                throw new RuntimeException(e);
            }
        }, chunkGenerationPool);
    }
    
    /**
     * Get performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();
        
        stats.put("maxThreads", maxThreads);
        stats.put("activeThreads", activeThreads.get());
        stats.put("loadedChunks", loadedChunks.size());
        stats.put("loadingChunks", loadingChunks.size());
        stats.put("totalLoaded", totalChunksLoaded.get());
        stats.put("totalGenerated", totalChunksGenerated.get());
        stats.put("highPriorityQueue", highPriorityQueue.size());
        stats.put("normalPriorityQueue", normalPriorityQueue.size());
        stats.put("lowPriorityQueue", lowPriorityQueue.size());
        
        if (totalChunksLoaded.get() > 0) {
            // Integer division in milliseconds: 250 ms over 3 loads reports 83. The average keys
            // are absent until the first load or generation, avoiding division by zero.
            stats.put("averageLoadTime", totalLoadTime.get() / totalChunksLoaded.get());
        }
        
        if (totalChunksGenerated.get() > 0) {
            stats.put("averageGenerationTime", totalGenerationTime.get() / totalChunksGenerated.get());
        }
        
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, which makes these casts hold
        // for both pools.
        stats.put("generationPoolActive", ((ThreadPoolExecutor) chunkGenerationPool).getActiveCount());
        stats.put("loadingPoolActive", ((ThreadPoolExecutor) chunkLoadingPool).getActiveCount());
        
        return stats;
    }
    
    /**
     * Shutdown the loader and clean up resources
     */
    public void shutdown() {
        LOGGER.info("Shutting down multi-threaded chunk loader...");
        
        try {
            // Shutdown thread pools
            chunkGenerationPool.shutdown();
            chunkLoadingPool.shutdown();
            monitoringPool.shutdown();
            
            // Wait for completion
            if (!chunkGenerationPool.awaitTermination(5, TimeUnit.SECONDS)) {
                chunkGenerationPool.shutdownNow();
            }
            if (!chunkLoadingPool.awaitTermination(5, TimeUnit.SECONDS)) {
                chunkLoadingPool.shutdownNow();
            }
            if (!monitoringPool.awaitTermination(5, TimeUnit.SECONDS)) {
                monitoringPool.shutdownNow();
            }
            
            // Clear state; loads that never ran fail their futures, so nobody waits on them
            loadingChunks.values().forEach(pending -> pending.cancel(false));
            loadedChunks.clear();
            loadingChunks.clear();
            highPriorityQueue.clear();
            normalPriorityQueue.clear();
            lowPriorityQueue.clear();
            
            LOGGER.info("Multi-threaded chunk loader shutdown completed");
            
        } catch (InterruptedException e) {
            LOGGER.error("Error during shutdown: " + e.getMessage());
            // Restores the interrupt flag for the caller; the state clearing above is skipped on
            // this path, leaving maps and queues as they were.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Process a chunk load task: each call submits one run, which takes the most urgent queued task
     */
    private void processChunkLoadTask() {
        chunkLoadingPool.submit(() -> {
            // Each submission runs the most urgent task waiting in the queues: HIGH before NORMAL
            // before LOW, older before newer. Every submission follows one offer, so one is there.
            ChunkLoadTask task = highPriorityQueue.poll();
            if (task == null) {
                task = normalPriorityQueue.poll();
            }
            if (task == null) {
                task = lowPriorityQueue.poll();
            }
            // The polled task may differ from the one whose offer caused this submission, so the
            // future must come from the task itself, not be captured when submitting.
            CompletableFuture<WorkingChunkyChunk> future = task.future;
            try {
                long startTime = System.currentTimeMillis();
                
                // Load or generate chunk
                WorkingChunkyChunk chunk = loadOrGenerateChunk(task);
                
                // Update statistics
                long loadTime = System.currentTimeMillis() - startTime;
                totalLoadTime.addAndGet(loadTime);
                totalChunksLoaded.incrementAndGet();
                
                // Cache the chunk
                long key = getChunkKey(task.chunkPos, task.cubeY);
                // The chunk is put into loadedChunks before its loadingChunks entry is removed, so
                // a concurrent loadChunkAsync finds the key in one of the two maps throughout.
                loadedChunks.put(key, chunk);
                loadingChunks.remove(key);
                
                // Complete the future
                future.complete(chunk);
                
                LOGGER.debug("Loaded chunk at {} in {}ms", task.chunkPos, loadTime);
                
            } catch (Exception e) {
                LOGGER.error("Error loading chunk at {}: {}", task.chunkPos, e.getMessage());
                future.completeExceptionally(e);
                
                // Clean up on error
                long key = getChunkKey(task.chunkPos, task.cubeY);
                // Dropping the failed future lets a later loadChunkAsync for the same key queue a
                // fresh attempt instead of receiving the failed one.
                loadingChunks.remove(key);
            }
        });
    }
    
    /**
     * Load or generate a chunk
     */
    private WorkingChunkyChunk loadOrGenerateChunk(ChunkLoadTask task) {
        // Try to copy from the level's chunk first
        WorkingChunkyChunk chunk = copyChunkFromLevel(task.chunkPos, task.cubeY);
        
        // Null covers a section outside the level's height range, a missing LevelChunk and any
        // exception during copying; in each case fresh terrain is built instead.
        if (chunk == null) {
            // Generate new chunk
            chunk = generateChunk(task.chunkPos, task.cubeY);
        }
        
        return chunk;
    }
    
    /**
     * Copy the blocks of the cube section from the level's chunk
     */
    private WorkingChunkyChunk copyChunkFromLevel(ChunkPos chunkPos, int cubeY) {
        // A cube spans 16 block rows: cubeY 2 covers Y 32 to 47 and cubeY -1 covers Y -16 to -1.
        int sectionMinY = cubeY * 16;
        int sectionMaxY = sectionMinY + 15;
        int levelMinY = level.m_6042_().f_156647_();
        // The level range is inclusive on both ends, from levelMinY through levelMinY plus
        // f_156648_() minus one.
        int levelMaxY = levelMinY + level.m_6042_().f_156648_() - 1;

        // Returns null only when the two ranges share no row: with a level range of 0 to 255,
        // cubeY -1 (Y -16 to -1) and cubeY 16 (Y 256 to 271) both return null.
        if (sectionMaxY < levelMinY || sectionMinY > levelMaxY) {
            return null;
        }

        try {
            LevelChunk levelChunk = level.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_);
            if (levelChunk == null) {
                return null;
            }

            WorkingChunkyChunk copiedChunk = new WorkingChunkyChunk(level, chunkPos, cubeY);
            // Clamping to the overlap copies only rows the level holds; a cube half inside the
            // level gets just those rows, and the rest stay as the new WorkingChunkyChunk starts
            // them.
            int minY = Math.max(sectionMinY, levelMinY);
            int maxY = Math.min(sectionMaxY, levelMaxY);
            boolean copiedAnyBlock = false;

            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    for (int y = minY; y <= maxY; y++) {
                        // The section spans 16 by 16 columns starting at the chunk's m_45604_()
                        // and m_45605_() coordinates, the same world positions generateTerrain
                        // writes.
                        BlockPos worldPos = new BlockPos(
                                chunkPos.m_45604_() + lx,
                                y,
                                chunkPos.m_45605_() + lz
                        );
                        copiedChunk.setBlockState(worldPos, levelChunk.m_8055_(worldPos), false);
                        copiedAnyBlock = true;
                    }
                }
            }

            // After the range check the overlap has at least one row, so the flag is set on the
            // first copied block once the loops run.
            return copiedAnyBlock ? copiedChunk : null;
        } catch (Exception e) {
            // Logged at debug level only; the caller treats this null like any other and generates
            // terrain instead.
            LOGGER.debug("Failed to load chunk from chunk data source: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Generate a new chunk
     */
    private WorkingChunkyChunk generateChunk(ChunkPos chunkPos, int cubeY) {
        WorkingChunkyChunk chunk = new WorkingChunkyChunk(level, chunkPos, cubeY);
        // Unlike generateChunkAsync, this path leaves totalChunksGenerated and totalGenerationTime
        // unchanged; its time counts toward the load statistics instead.
        generateTerrain(chunk);
        return chunk;
    }
    
    /**
     * Generate terrain for a chunk
     */
    private void generateTerrain(WorkingChunkyChunk chunk) {
        ChunkPos chunkPos = chunk.getPos();
        int cubeY = chunk.getCubeY();
        
        // Simple layered terrain generation
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Layers depend on the local y only, so every cube receives the same pattern
                // whatever its cubeY.
                for (int y = 0; y < 16; y++) {
                    BlockPos pos = new BlockPos(
                        chunkPos.m_45604_() + x,
                        cubeY * 16 + y,
                        chunkPos.m_45605_() + z
                    );
                    
                    // Generate layers
                    if (y < 8) {
                        // Local rows 0 to 7 get the m_49966_() state of Blocks.f_50069_, rows 8 to
                        // 11 that of f_50493_, rows 12 and 13 that of f_50440_, and rows 14 and 15
                        // are not written.
                        chunk.setBlockState(pos, Blocks.f_50069_.m_49966_(), false);
                    } else if (y < 12) {
                        chunk.setBlockState(pos, Blocks.f_50493_.m_49966_(), false);
                    } else if (y < 14) {
                        chunk.setBlockState(pos, Blocks.f_50440_.m_49966_(), false);
                    }
                }
            }
        }
    }
    
    private void startMonitoring() {
        monitoringPool.scheduleAtFixedRate(() -> {
            // The catch matters: scheduleAtFixedRate stops all further runs once a run throws, so
            // an escaping exception would end monitoring for good.
            try {
                Map<String, Object> stats = getPerformanceStats();
                // averageLoadTime is missing from the map until the first load, so this line logs
                // null for it until then.
                LOGGER.info("Multi-threaded chunk loader stats: {} chunks loaded, {} active threads, {}ms avg load time",
                    stats.get("totalLoaded"), stats.get("activeThreads"), stats.get("averageLoadTime"));
            } catch (Exception e) {
                LOGGER.error("Error in monitoring: " + e.getMessage());
            }
        }, MONITORING_INTERVAL, MONITORING_INTERVAL, TimeUnit.SECONDS);
    }
    
    /**
     * X fills the upper 32 bits, Z the next 16 and cubeY the lowest 16: x 1, z -1, cubeY 2 gives
     * 0x1FFFF0002.
     */
    private long getChunkKey(ChunkPos chunkPos, int cubeY) {
        // Mask the lower fields so negative values don't overwrite the higher bits
        return ((long) chunkPos.f_45578_ << 32) | ((chunkPos.f_45579_ & 0xFFFFL) << 16) | (cubeY & 0xFFFFL);
    }
}
