package com.syvizo.manager;

import com.syvizo.chunk.WorkingChunkyChunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple registry of loaded WorkingChunkyChunk instances, keyed by
 * chunk column position and cube Y.
 */
public class SimpleChunkManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Level level;
    private final Map<Long, WorkingChunkyChunk> syviZo = new ConcurrentHashMap<>();
    private final Map<ChunkPos, Set<Integer>> loadedCubes = new ConcurrentHashMap<>();

    // Simple performance tracking
    private static final int MAX_LOADED_CHUNKS = 1000;
    private int totalChunksLoaded = 0;
    private int totalChunksUnloaded = 0;

    public SimpleChunkManager(Level level) {
        this.level = level;
        LOGGER.info("Simple chunk loading system initialized for level: {}", level.m_46472_().m_447358_());
    }

    /**
     * Get existing WorkingChunkyChunk from our registry.
     */
    public WorkingChunkyChunk getChunkyChunkAt(BlockPos pos) {
        // An arithmetic shift by 4 floors toward negative infinity, so block -1 maps to index -1
        // and block 17 to index 1. Z is passed second because the overload takes (chunkX, chunkZ,
        // cubeY).
        return getChunkyChunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, pos.m_123342_() >> 4);
    }

    public WorkingChunkyChunk getChunkyChunkAt(int chunkX, int chunkZ, int cubeY) {
        ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
        long key = getChunkyChunkKey(chunkPos, cubeY);
        return syviZo.get(key);
    }

    /**
     * Get or create WorkingChunkyChunk registry entry.
     */
    public WorkingChunkyChunk getOrCreateChunkyChunkAt(BlockPos pos) {
        return getOrCreateChunkyChunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, pos.m_123342_() >> 4);
    }

    public WorkingChunkyChunk getOrCreateChunkyChunkAt(int chunkX, int chunkZ, int cubeY) {
        ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
        long key = getChunkyChunkKey(chunkPos, cubeY);

        WorkingChunkyChunk chunkyChunk = syviZo.get(key);
        if (chunkyChunk == null) {
            // The check runs before the insert, so the 1001st entry triggers it, 500 entries are
            // dropped first and the new entry is never one of them.
            if (syviZo.size() >= MAX_LOADED_CHUNKS) {
                unloadLeastRecentlyUsedChunks();
            }

            chunkyChunk = new WorkingChunkyChunk(level, chunkPos, cubeY);
            syviZo.put(key, chunkyChunk);
            totalChunksLoaded++;

            // Track which cubes are loaded for this chunk
            loadedCubes.computeIfAbsent(chunkPos, k -> new HashSet<>()).add(cubeY);
        }

        return chunkyChunk;
    }

    /**
     * Get all loaded WorkingSyviZo for a chunk column.
     */
    public Collection<WorkingChunkyChunk> getSyviZo(ChunkPos chunkPos) {
        Set<Integer> cubeYs = loadedCubes.get(chunkPos);
        if (cubeYs == null) {
            return Collections.emptyList();
        }

        List<WorkingChunkyChunk> chunks = new ArrayList<>();
        for (int cubeY : cubeYs) {
            long key = getChunkyChunkKey(chunkPos, cubeY);
            WorkingChunkyChunk chunk = syviZo.get(key);
            // Y values that have no registry entry are skipped, so the result can be shorter than
            // the tracked set.
            if (chunk != null) {
                chunks.add(chunk);
            }
        }

        return chunks;
    }

    /**
     * Unload a specific WorkingChunkyChunk.
     */
    public void unloadChunkyChunk(ChunkPos chunkPos, int cubeY) {
        long key = getChunkyChunkKey(chunkPos, cubeY);
        WorkingChunkyChunk chunk = syviZo.remove(key);

        if (chunk != null) {
            totalChunksUnloaded++;

            // Remove from cube tracking
            Set<Integer> cubeYs = loadedCubes.get(chunkPos);
            if (cubeYs != null) {
                cubeYs.remove(cubeY);
                // An emptied column set is dropped so that getSyviZo returns the empty list
                // for that column, and loadedCubes does not keep dead columns.
                if (cubeYs.isEmpty()) {
                    loadedCubes.remove(chunkPos);
                }
            }
        }
    }

    /**
     * Unload all WorkingSyviZo for a chunk column.
     */
    public void unloadAllSyviZo(ChunkPos chunkPos) {
        // The column entry is removed before its cubes, so it no longer lists any Y during the
        // loop.
        Set<Integer> cubeYs = loadedCubes.remove(chunkPos);
        if (cubeYs != null) {
            for (int cubeY : cubeYs) {
                long key = getChunkyChunkKey(chunkPos, cubeY);
                syviZo.remove(key);
                totalChunksUnloaded++;
            }
        }
    }

    /**
     * Clear all chunks (for shutdown/reset).
     */
    public void unloadAllSyviZo() {
        // Only the chunks still loaded are counted as unloaded here.
        totalChunksUnloaded += syviZo.size();
        syviZo.clear();
        loadedCubes.clear();
        // After this, totalLoaded counts only loads since the last full clear, while totalUnloaded
        // keeps accumulating.
        totalChunksLoaded = 0;
    }

    /**
     * Get all loaded chunks for debugging/statistics.
     */
    public Collection<WorkingChunkyChunk> getAllLoadedSyviZo() {
        // This is the map's live values view, not a snapshot.
        return syviZo.values();
    }

    /**
     * Get current loaded chunk count.
     */
    public int getLoadedChunkCount() {
        return syviZo.size();
    }

    /**
     * Get performance statistics.
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("loadedChunks", syviZo.size());
        stats.put("totalLoaded", totalChunksLoaded);
        stats.put("totalUnloaded", totalChunksUnloaded);
        return stats;
    }

    /**
     * Shutdown the manager.
     */
    public void shutdown() {
        LOGGER.info("Shutting down SimpleChunkManager...");
        unloadAllSyviZo();
        LOGGER.info("SimpleChunkManager shutdown completed");
    }

    /**
     * Unload chunks when we exceed the loaded chunk limit.
     */
    private void unloadLeastRecentlyUsedChunks() {
        // Unload half of the limit's worth of chunks
        int targetSize = MAX_LOADED_CHUNKS / 2;

        // For simplicity, just remove the first N entries (not true LRU)
        List<Long> keysToRemove = new ArrayList<>();
        // ConcurrentHashMap iterates in hash order, so the removed entries are arbitrary, not the
        // oldest. Keys are collected first so that exactly targetSize of them are chosen before
        // any removal.
        for (Long key : syviZo.keySet()) {
            if (keysToRemove.size() >= targetSize) break;
            keysToRemove.add(key);
        }

        for (Long key : keysToRemove) {
            WorkingChunkyChunk chunk = syviZo.remove(key);
            if (chunk != null) {
                totalChunksUnloaded++;

                // Clean up cube tracking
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

    // Packs x into the upper 32 bits, z and cubeY into 16 bits each
    private long getChunkyChunkKey(ChunkPos chunkPos, int cubeY) {
        // Only the low 16 bits of z and cubeY are kept, while x keeps all 32. Example: x=1, z=-1,
        // cubeY=2 gives 0x1_FFFF_0002. Positions whose z or cubeY agree in their low 16 bits get
        // the same key.
        return ((long)chunkPos.f_45578_ << 32) | ((chunkPos.f_45579_ & 0xFFFFL) << 16) | (cubeY & 0xFFFFL);
    }
}
