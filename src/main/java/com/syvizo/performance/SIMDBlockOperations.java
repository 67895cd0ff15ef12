/*
 * Walks a box of block positions in cubes eight blocks wide. It reads each block's state through a
 * caller-supplied BlockOperation, asks that operation for a new state and writes back only the
 * states that differ, tallying processed and changed counts into a BlockOperationResult. Block
 * states get small integer ids from an instance-local cache that grows as new states appear;
 * compareBlockStates relies on those ids. A second path, batchUpdateBlockStates, sorts a map of
 * updates and walks it in batches of 64 and then groups of 8, handing each entry to the per-block
 * hook. Counters and timings from both paths feed getPerformanceStats, and clear() resets them
 * together with the id cache.
 */
package com.syvizo.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SIMD-style (Single Instruction, Multiple Data) block operations
 * Processes large block regions in fixed-size groups
 */
public class SIMDBlockOperations {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    // SIMD configuration
    private static final int SIMD_WIDTH = 8; // Process 8 blocks at once
    /**
     * Entries per batch in batchUpdateBlockStates; each batch is split again into SIMD_WIDTH
     * groups.
     */
    private static final int BATCH_SIZE = 64; // Process in batches of 64
    
    // Performance tracking
    private final AtomicInteger totalOperations = new AtomicInteger(0);
    /**
     * Counts cubes processed, whereas totalOperations counts whole calls to processBlockRegion and
     * batchUpdateBlockStates.
     */
    private final AtomicInteger simdOperations = new AtomicInteger(0);
    private final AtomicLong totalOperationTime = new AtomicLong(0);
    private final AtomicLong simdOperationTime = new AtomicLong(0);
    
    // Block state cache for grouped operations
    private final Map<BlockState, Integer> blockStateCache = new HashMap<>();
    /**
     * The id-to-state side of the same mapping, filled together with blockStateCache.
     */
    private final Map<Integer, BlockState> reverseBlockStateCache = new HashMap<>();
    /**
     * Next id to hand out; ids start at 0 and grow by one per new state until clear().
     */
    private int nextBlockStateId = 0;
    
    public SIMDBlockOperations() {
        LOGGER.info("SIMD block operations initialized");
    }
    
    /**
     * Process a large number of blocks in SIMD-style groups
     */
    public BlockOperationResult processBlockRegion(BlockPos min, BlockPos max, BlockOperation operation) {
        long startTime = System.currentTimeMillis();
        
        try {
            BlockOperationResult result = new BlockOperationResult();
            
            // Calculate region bounds
            int width = max.m_123341_() - min.m_123341_() + 1;
            int height = max.m_123342_() - min.m_123342_() + 1;
            int depth = max.m_123343_() - min.m_123343_() + 1;
            
            // Process in SIMD-sized batches
            for (int y = 0; y < height; y += SIMD_WIDTH) {
                for (int z = 0; z < depth; z += SIMD_WIDTH) {
                    for (int x = 0; x < width; x += SIMD_WIDTH) {
                        BlockPos batchMin = min.m_7918_(x, y, z);
                        // Each cube's far corner is clamped to the region's last index, so the
                        // cube at offset 8 with width 10 spans offsets 8 to 9.
                        BlockPos batchMax = min.m_7918_(
                            Math.min(x + SIMD_WIDTH - 1, width - 1),
                            Math.min(y + SIMD_WIDTH - 1, height - 1),
                            Math.min(z + SIMD_WIDTH - 1, depth - 1)
                        );
                        
                        // Batch errors are caught inside processBlockBatch and return empty
                        // results, so one failing cube does not stop the others.
                        BlockOperationResult batchResult = processBlockBatch(batchMin, batchMax, operation);
                        result.merge(batchResult);
                    }
                }
            }
            
            // Reached only on success; an exception goes to the catch and returns an empty result
            // without touching the counters.
            totalOperations.incrementAndGet();
            totalOperationTime.addAndGet(System.currentTimeMillis() - startTime);
            
            return result;
        } catch (Exception e) {
            LOGGER.warn("Error in SIMD block region processing: " + e.getMessage());
            return new BlockOperationResult();
        }
    }
    
    /**
     * Process a batch of blocks in SIMD-style groups
     */
    private BlockOperationResult processBlockBatch(BlockPos min, BlockPos max, BlockOperation operation) {
        long startTime = System.currentTimeMillis();
        
        try {
            BlockOperationResult result = new BlockOperationResult();
            
            // Collect blocks for grouped processing
            List<BlockPos> positions = new ArrayList<>();
            List<BlockState> states = new ArrayList<>();
            
            // Positions are gathered by x, then y, then z, and every state in the cube is read
            // before any group writes back.
            for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
                for (int y = min.m_123342_(); y <= max.m_123342_(); y++) {
                    for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        positions.add(pos);
                        states.add(operation.getBlockState(pos));
                    }
                }
            }
            
            // Process using SIMD-style operations
            for (int i = 0; i < positions.size(); i += SIMD_WIDTH) {
                int endIndex = Math.min(i + SIMD_WIDTH, positions.size());
                // subList views share the backing lists, so positions and states stay paired by
                // index.
                List<BlockPos> simdPositions = positions.subList(i, endIndex);
                List<BlockState> simdStates = states.subList(i, endIndex);
                
                BlockOperationResult simdResult = processSIMDGroup(simdPositions, simdStates, operation);
                result.merge(simdResult);
            }
            
            simdOperations.incrementAndGet();
            simdOperationTime.addAndGet(System.currentTimeMillis() - startTime);
            
            return result;
        } catch (Exception e) {
            LOGGER.warn("Error in SIMD batch processing: " + e.getMessage());
            return new BlockOperationResult();
        }
    }
    
    /**
     * Process a group of blocks
     */
    private BlockOperationResult processSIMDGroup(List<BlockPos> positions, List<BlockState> states, BlockOperation operation) {
        BlockOperationResult result = new BlockOperationResult();
        
        // Simulate SIMD operations on block states
        int[] stateIds = new int[positions.size()];
        // Registers each incoming state in the id cache, adding states not seen before.
        for (int i = 0; i < states.size(); i++) {
            stateIds[i] = getBlockStateId(states.get(i));
        }
        
        int[] resultIds = new int[stateIds.length];
        boolean[] changed = new boolean[stateIds.length];
        
        for (int i = 0; i < stateIds.length; i++) {
            // Change is judged with equals against the state read during collection, and
            // setBlockState is called only when they differ, so unchanged blocks cost no write.
            BlockState newState = operation.processBlock(positions.get(i), states.get(i));
            resultIds[i] = getBlockStateId(newState);
            changed[i] = !states.get(i).equals(newState);
            
            if (changed[i]) {
                result.blocksChanged++;
                operation.setBlockState(positions.get(i), newState);
            }
        }
        
        // Every position counts as processed, whether or not it changed.
        result.blocksProcessed += positions.size();
        return result;
    }
    
    /**
     * Get block state ID for caching
     */
    private int getBlockStateId(BlockState state) {
        // A null state maps to 0 without being stored in the cache.
        if (state == null) return 0;
        
        Integer id = blockStateCache.get(state);
        if (id == null) {
            // On first sighting a state takes the next id and is recorded in both maps; later
            // calls return the same id.
            id = nextBlockStateId++;
            blockStateCache.put(state, id);
            reverseBlockStateCache.put(id, state);
        }
        return id;
    }
    
    /**
     * Compare two block states via their cached IDs
     */
    public boolean compareBlockStates(BlockState state1, BlockState state2) {
        // The same reference, including both being null, counts as equal before any id is looked
        // up.
        if (state1 == state2) return true;
        if (state1 == null || state2 == null) return false;
        
        // Compare cached IDs
        int id1 = getBlockStateId(state1);
        int id2 = getBlockStateId(state2);
        
        // Equal ids mean the two states are equal keys in the cache map. As a side effect, both
        // states are added to the cache if they are new.
        return id1 == id2;
    }
    
    /**
     * Batch update block states
     */
    public void batchUpdateBlockStates(Map<BlockPos, BlockState> updates) {
        // Null or empty input returns at once without counting an operation.
        if (updates == null || updates.isEmpty()) return;
        
        long startTime = System.currentTimeMillis();
        
        try {
            // Sort updates by position
            Map<BlockPos, BlockState> sortedUpdates = new TreeMap<>(updates);
            
            // Process in batches
            List<Map.Entry<BlockPos, BlockState>> batch = new ArrayList<>();
            for (Map.Entry<BlockPos, BlockState> entry : sortedUpdates.entrySet()) {
                batch.add(entry);
                
                // A batch is flushed at 64 entries: 150 updates give batches of 64, 64 and 22.
                if (batch.size() >= BATCH_SIZE) {
                    processBatch(batch);
                    // Cleared after processing so the same list is reused for the next batch.
                    batch.clear();
                }
            }
            
            // Process remaining updates
            if (!batch.isEmpty()) {
                // Flushes the short final batch, such as the 22 left over from 150.
                processBatch(batch);
            }
            
            totalOperations.incrementAndGet();
            totalOperationTime.addAndGet(System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            LOGGER.warn("Error in batch block state updates: " + e.getMessage());
        }
    }
    
    /**
     * Process a batch of block state updates
     */
    private void processBatch(List<Map.Entry<BlockPos, BlockState>> batch) {
        // Sort by position (x, then z, then y)
        batch.sort((a, b) -> {
            BlockPos posA = a.getKey();
            BlockPos posB = b.getKey();
            // Reorders each batch by x, then z, then y. This can differ from the map order used to
            // form the batches, and since each batch is sorted on its own, the order holds only
            // within a batch.
            int result = Integer.compare(posA.m_123341_(), posB.m_123341_());
            if (result == 0) {
                result = Integer.compare(posA.m_123343_(), posB.m_123343_());
                if (result == 0) {
                    result = Integer.compare(posA.m_123342_(), posB.m_123342_());
                }
            }
            return result;
        });
        
        // Process in SIMD-style groups
        for (int i = 0; i < batch.size(); i += SIMD_WIDTH) {
            // Groups of 8 within a batch: 22 entries give groups of 8, 8 and 6.
            int endIndex = Math.min(i + SIMD_WIDTH, batch.size());
            List<Map.Entry<BlockPos, BlockState>> simdBatch = batch.subList(i, endIndex);
            
            processSIMDBatch(simdBatch);
        }
    }
    
    /**
     * Process a SIMD-style group of block state updates
     */
    private void processSIMDBatch(List<Map.Entry<BlockPos, BlockState>> batch) {
        // Extract positions and states
        BlockPos[] positions = new BlockPos[batch.size()];
        BlockState[] states = new BlockState[batch.size()];
        
        // Copies keys and values into parallel arrays, so index i of each refers to the same
        // entry.
        for (int i = 0; i < batch.size(); i++) {
            Map.Entry<BlockPos, BlockState> entry = batch.get(i);
            positions[i] = entry.getKey();
            states[i] = entry.getValue();
        }
        
        // Simulate SIMD processing
        for (int i = 0; i < positions.length; i++) {
            // Process each block state update
            processBlockStateUpdate(positions[i], states[i]);
        }
    }
    
    /**
     * Hook for a single block state update (currently a no-op)
     */
    private void processBlockStateUpdate(BlockPos pos, BlockState state) {
    }
    
    /**
     * Get performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();
        
        stats.put("totalOperations", totalOperations.get());
        stats.put("simdOperations", simdOperations.get());
        stats.put("totalOperationTime", totalOperationTime.get());
        stats.put("simdOperationTime", simdOperationTime.get());
        stats.put("blockStateCacheSize", blockStateCache.size());
        
        // Calculate performance metrics
        double simdRatio = totalOperations.get() > 0 ? 
            (double) simdOperations.get() / totalOperations.get() : 0;
        stats.put("simdOperationRatio", String.format("%.2f%%", simdRatio * 100));
        
        // Mean ms per counted call, or 0 when none was counted, which avoids division by zero.
        double avgOperationTime = totalOperations.get() > 0 ? 
            (double) totalOperationTime.get() / totalOperations.get() : 0;
        stats.put("averageOperationTime", String.format("%.2fms", avgOperationTime));
        
        double avgSimdTime = simdOperations.get() > 0 ? 
            (double) simdOperationTime.get() / simdOperations.get() : 0;
        stats.put("averageSimdTime", String.format("%.2fms", avgSimdTime));
        
        return stats;
    }
    
    /**
     * Clear caches and reset statistics
     */
    public void clear() {
        // Ids restart from 0, so ids handed out before a clear may name a different state
        // afterwards.
        blockStateCache.clear();
        reverseBlockStateCache.clear();
        nextBlockStateId = 0;
        
        // Statistics reset together with the cache, so later ratios and averages start fresh.
        totalOperations.set(0);
        simdOperations.set(0);
        totalOperationTime.set(0);
        simdOperationTime.set(0);
    }
    
    /**
     * Block operation interface
     */
    public interface BlockOperation {
        /**
         * During region processing, getBlockState supplies each current state, processBlock
         * returns the desired state, and setBlockState is called only for positions whose state
         * changed.
         */
        BlockState getBlockState(BlockPos pos);
        BlockState processBlock(BlockPos pos, BlockState currentState);
        void setBlockState(BlockPos pos, BlockState newState);
    }
    
    /**
     * Result of block operations
     */
    public static class BlockOperationResult {
        public int blocksProcessed = 0;
        public int blocksChanged = 0;
        public long processingTime = 0;
        
        /**
         * Adds all three fields of other into this one, leaving other unchanged.
         */
        public void merge(BlockOperationResult other) {
            this.blocksProcessed += other.blocksProcessed;
            this.blocksChanged += other.blocksChanged;
            this.processingTime += other.processingTime;
        }
    }
}
