package com.syvizo.performance;

import com.syvizo.chunk.WorkingChunkyChunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.core.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread-safe chunk storage
 */
public class ConcurrentChunkStorage {
    private static final Logger LOGGER = LogManager.getLogger();

    // Spatial hash map for fast chunk lookup
    private final ConcurrentHashMap<Long, ChunkEntry> chunks = new ConcurrentHashMap<>();

    // Per-chunk locks for fine-grained synchronization
    private final ConcurrentHashMap<Long, ReadWriteLock> chunkLocks = new ConcurrentHashMap<>();

    // Performance counters
    private final AtomicInteger totalReads = new AtomicInteger(0);
    private final AtomicInteger totalWrites = new AtomicInteger(0);
    private final AtomicInteger totalLockContention = new AtomicInteger(0);

    // Memory management
    private static final int MAX_CHUNKS = 10000;
    private static final long CLEANUP_INTERVAL = 30000; // 30 seconds

    /**
     * Get a chunk by coordinates
     */
    public WorkingChunkyChunk getChunk(int chunkX, int chunkZ, int cubeY) {
        // X fills the top 32 bits while Z and cube Y keep only their low 16 bits, so Z and cube Y
        // must lie in -32768..32767 for keys to stay distinct. Example: (1, -1, 2) gives
        // 0x1FFFF0002.
        long key = getChunkKey(chunkX, chunkZ, cubeY);
        // Only hits count as reads. Misses leave totalReads unchanged, and hitRate is built from
        // this counter.
        ChunkEntry entry = chunks.get(key);

        if (entry != null) {
            totalReads.incrementAndGet();
            return entry.chunk;
        }

        return null;
    }

    /**
     * Put a chunk into storage
     */
    public void putChunk(WorkingChunkyChunk chunk) {
        if (chunk == null)
            return;

        // The key comes from the chunk's own position and cube Y, so putting a chunk at an
        // occupied position replaces the entry and renews its timestamp.
        long key = getChunkKey(chunk.getPos().f_45578_, chunk.getPos().f_45579_, chunk.getCubeY());

        // Check if we need to evict old chunks
        if (chunks.size() >= MAX_CHUNKS) {
            // Reaching MAX_CHUNKS only runs a cleanup pass. Entries younger than five minutes
            // stay, so the count can go past the limit.
            cleanupOldChunks();
        }

        ChunkEntry entry = new ChunkEntry(chunk, System.currentTimeMillis());
        chunks.put(key, entry);
        totalWrites.incrementAndGet();
    }

    /**
     * Remove a chunk from storage
     */
    public WorkingChunkyChunk removeChunk(int chunkX, int chunkZ, int cubeY) {
        long key = getChunkKey(chunkX, chunkZ, cubeY);
        ChunkEntry entry = chunks.remove(key);

        // The lock is dropped along with the entry, and the next getChunkForWrite for this key
        // creates a fresh one.
        if (entry != null) {
            // Clean up associated lock
            chunkLocks.remove(key);
            return entry.chunk;
        }

        return null;
    }

    /**
     * Get chunk with write lock acquisition
     */
    public WorkingChunkyChunk getChunkForWrite(int chunkX, int chunkZ, int cubeY) {
        long key = getChunkKey(chunkX, chunkZ, cubeY);
        // computeIfAbsent yields a single lock per key even under concurrent calls.
        ReadWriteLock lock = chunkLocks.computeIfAbsent(key, k -> new ReentrantReadWriteLock());

        // The write lock stays held when this returns, until the caller hands it back through
        // releaseChunkWrite.
        lock.writeLock().lock();
        ChunkEntry entry = chunks.get(key);
        return entry != null ? entry.chunk : null;
    }

    /**
     * Release write lock for a chunk
     */
    public void releaseChunkWrite(int chunkX, int chunkZ, int cubeY) {
        long key = getChunkKey(chunkX, chunkZ, cubeY);
        ReadWriteLock lock = chunkLocks.get(key);
        if (lock != null) {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get all chunks in a region
     */
    public List<WorkingChunkyChunk> getChunksInRegion(int centerX, int centerZ, int radius) {
        List<WorkingChunkyChunk> result = new ArrayList<>();

        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                // Only cube Y from -4 to 4 is scanned: (2r+1)² × 9 lookups, e.g. 225 for radius 2.
                for (int cubeY = -4; cubeY <= 4; cubeY++) { // Assuming reasonable Y range
                    WorkingChunkyChunk chunk = getChunk(x, z, cubeY);
                    if (chunk != null) {
                        result.add(chunk);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get chunks near a position
     */
    public List<WorkingChunkyChunk> getChunksNear(BlockPos pos, int radius) {
        // Shifting by 4 divides by 16 rounding toward negative infinity: -1 gives -1, 16 gives 1.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        int cubeY = pos.m_123342_() >> 4;

        List<WorkingChunkyChunk> result = new ArrayList<>();

        for (int x = chunkX - radius; x <= chunkX + radius; x++) {
            for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                // Scans a (2r+1)³ cube of keys, so radius 1 is 27 lookups and radius 4 is 729.
                for (int y = cubeY - radius; y <= cubeY + radius; y++) {
                    WorkingChunkyChunk chunk = getChunk(x, z, y);
                    if (chunk != null) {
                        result.add(chunk);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();

        stats.put("totalChunks", chunks.size());
        stats.put("totalReads", totalReads.get());
        stats.put("totalWrites", totalWrites.get());
        stats.put("totalLockContention", totalLockContention.get());
        stats.put("activeLocks", chunkLocks.size());

        // Calculate hit rate
        int totalAccess = totalReads.get() + totalWrites.get();
        // Reads as a share of reads plus writes. The entry is absent until either counter is
        // nonzero.
        if (totalAccess > 0) {
            double hitRate = (double) totalReads.get() / totalAccess * 100.0;
            stats.put("hitRate", String.format("%.2f%%", hitRate));
        }

        // Memory usage estimate (rough)
        long estimatedMemory = chunks.size() * 1024; // Rough estimate per chunk
        // This counts 1024 KB per chunk, e.g. 10 chunks report 10240.
        stats.put("estimatedMemoryKB", estimatedMemory);

        return stats;
    }

    /**
     * Clean up old chunks to manage memory
     */
    public void cleanupOldChunks() {
        long currentTime = System.currentTimeMillis();
        int removedCount = 0;

        Iterator<Map.Entry<Long, ChunkEntry>> iterator = chunks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ChunkEntry> entry = iterator.next();
            // lastAccess is set at put time and never refreshed by reads, so this evicts by
            // insertion age.
            if (currentTime - entry.getValue().lastAccess > 300000) { // 5 minutes
                // ConcurrentHashMap iterators support remove, and iteration is weakly consistent,
                // so concurrent puts may or may not be seen.
                iterator.remove();
                chunkLocks.remove(entry.getKey());
                removedCount++;
            }
        }

        if (removedCount > 0) {
            LOGGER.info("Cleaned up {} old chunks from storage", removedCount);
        }
    }

    /**
     * Clear all chunks
     */
    public void clear() {
        chunks.clear();
        chunkLocks.clear();
        totalReads.set(0);
        totalWrites.set(0);
        totalLockContention.set(0);
    }

    /**
     * Get all chunks
     */
    public Collection<WorkingChunkyChunk> getAllChunks() {
        // toList returns an unmodifiable snapshot of the chunks.
        return chunks.values().stream()
                .map(entry -> entry.chunk)
                .toList();
    }

    /**
     * Check if a chunk exists
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ, int cubeY) {
        long key = getChunkKey(chunkX, chunkZ, cubeY);
        return chunks.containsKey(key);
    }

    /**
     * Get total chunk count
     */
    public int getChunkCount() {
        return chunks.size();
    }

    /**
     * Generate unique key for chunk coordinates
     */
    private long getChunkKey(int chunkX, int chunkZ, int cubeY) {
        // Mask the lower fields so negative values don't sign-extend over the others
        return ((long) chunkX << 32) | ((chunkZ & 0xFFFFL) << 16) | (cubeY & 0xFFFFL);
    }

    /**
     * Internal chunk entry with metadata
     */
    private static class ChunkEntry {
        final WorkingChunkyChunk chunk;
        final long lastAccess;

        ChunkEntry(WorkingChunkyChunk chunk, long lastAccess) {
            this.chunk = chunk;
            this.lastAccess = lastAccess;
        }
    }
}
