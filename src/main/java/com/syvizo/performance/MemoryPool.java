/*
 * Keeps five lock-free queues of spare objects, one for each of BlockPos, ChunkPos, ArrayList,
 * HashSet and HashMap, fills each queue when the pool is constructed, and counts per type how
 * often an acquire found a spare versus had to allocate. Each acquire polls its queue: a hit bumps
 * the reuse counters and a miss bumps the allocation counter. Position acquires always build and
 * return a fresh object from the given coordinates, so for them the queue only decides which
 * counter moves. Collection acquires hand back the pooled instance itself after clearing it.
 * Release methods requeue objects while the queue is below the cap, and getStats and
 * getTotalPoolSize read queues and counters without locking.
 */
package com.syvizo.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Memory pooling system for object reuse.
 * Provides pools for frequently allocated objects like BlockPos, ChunkPos, and collections.
 */
public class MemoryPool {
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Object pools for reuse
    private final Queue<BlockPos> blockPosPool = new ConcurrentLinkedQueue<>();
    /**
     * Like the queue above, these let acquire and release run from several threads without locks;
     * poll returns null on an empty queue, which is how every acquire detects a miss.
     */
    private final Queue<ChunkPos> chunkPosPool = new ConcurrentLinkedQueue<>();
    private final Queue<ArrayList<?>> arrayListPool = new ConcurrentLinkedQueue<>();
    private final Queue<HashSet<?>> hashSetPool = new ConcurrentLinkedQueue<>();
    private final Queue<HashMap<?, ?>> hashMapPool = new ConcurrentLinkedQueue<>();
    
    // Pool configuration
    private static final int MAX_POOL_SIZE = 1000;
    /**
     * The constructor puts this many objects into each of the five queues, so getTotalPoolSize
     * returns 500 right after construction; releases can grow a queue toward the cap above.
     */
    private static final int INITIAL_POOL_SIZE = 100;
    
    // Statistics
    private final AtomicInteger blockPosAllocations = new AtomicInteger(0);
    private final AtomicInteger blockPosReuses = new AtomicInteger(0);
    private final AtomicInteger chunkPosAllocations = new AtomicInteger(0);
    private final AtomicInteger chunkPosReuses = new AtomicInteger(0);
    private final AtomicInteger arrayListAllocations = new AtomicInteger(0);
    private final AtomicInteger arrayListReuses = new AtomicInteger(0);
    private final AtomicInteger hashSetAllocations = new AtomicInteger(0);
    private final AtomicInteger hashSetReuses = new AtomicInteger(0);
    private final AtomicInteger hashMapAllocations = new AtomicInteger(0);
    private final AtomicInteger hashMapReuses = new AtomicInteger(0);
    private final AtomicLong totalMemorySaved = new AtomicLong(0);
    /**
     * Incremented on every reuse hit of any type next to the per-type reuse counter, so between
     * clears it tracks the sum of the five reuse counters.
     */
    private final AtomicLong totalObjectsReused = new AtomicLong(0);
    
    public MemoryPool() {
        // Pre-filling runs before any acquire can happen, so without releases the first 100
        // acquires of each type count as reuses.
        initializePools();
        LOGGER.info("Memory pool initialized with {} objects per type", INITIAL_POOL_SIZE);
    }
    
    // BlockPos pooling
    public BlockPos acquireBlockPos(int x, int y, int z) {
        // The polled entry is discarded and only its presence matters, since the returned position
        // is always built from x, y and z. With 100 pre-filled entries and no releases, the 101st
        // call finds the queue empty and counts an allocation.
        BlockPos pos = blockPosPool.poll();
        if (pos != null) {
            blockPosReuses.incrementAndGet();
            totalObjectsReused.incrementAndGet();
            return new BlockPos(x, y, z); // Create new with coordinates since it's immutable
        }
        blockPosAllocations.incrementAndGet();
        return new BlockPos(x, y, z);
    }
    
    public BlockPos acquireBlockPos(BlockPos original) {
        // Null input returns null without touching the queue or any counter, so it is counted
        // neither as a reuse nor as an allocation.
        if (original == null) return null;
        BlockPos pos = blockPosPool.poll();
        if (pos != null) {
            blockPosReuses.incrementAndGet();
            totalObjectsReused.incrementAndGet();
            // The result is a new object built from the original's three accessor values in that
            // order, never original itself.
            return new BlockPos(original.m_123341_(), original.m_123342_(), original.m_123343_());
        }
        blockPosAllocations.incrementAndGet();
        return new BlockPos(original.m_123341_(), original.m_123342_(), original.m_123343_());
    }
    
    public void releaseBlockPos(BlockPos pos) {
        // Acquire never hands a queued position back out, so releasing one does not pass it on to
        // another caller; at the cap the position is simply dropped.
        if (pos != null && blockPosPool.size() < MAX_POOL_SIZE) {
            // Since BlockPos is immutable, we just return it to the pool
            blockPosPool.offer(pos);
        }
    }
    
    // ChunkPos pooling
    public ChunkPos acquireChunkPos(int x, int z) {
        ChunkPos pos = chunkPosPool.poll();
        if (pos != null) {
            chunkPosReuses.incrementAndGet();
            totalObjectsReused.incrementAndGet();
            // ChunkPos is immutable, so create a new one with correct coordinates
            return new ChunkPos(x, z);
        }
        chunkPosAllocations.incrementAndGet();
        return new ChunkPos(x, z);
    }
    
    public ChunkPos acquireChunkPos(ChunkPos original) {
        // Same null rule as the BlockPos copy: no poll, no counting.
        if (original == null) return null;
        ChunkPos pos = chunkPosPool.poll();
        if (pos != null) {
            chunkPosReuses.incrementAndGet();
            totalObjectsReused.incrementAndGet();
            return new ChunkPos(original.f_45578_, original.f_45579_);
        }
        chunkPosAllocations.incrementAndGet();
        return new ChunkPos(original.f_45578_, original.f_45579_);
    }
    
    public void releaseChunkPos(ChunkPos pos) {
        // Same cap rule as releaseBlockPos: once the queue holds 1000 entries, further released
        // positions are not kept.
        if (pos != null && chunkPosPool.size() < MAX_POOL_SIZE) {
            chunkPosPool.offer(pos);
        }
    }
    
    // ArrayList pooling
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> acquireArrayList() {
        // Unlike the position pools, the polled instance itself is returned, so the caller owns it
        // until it releases it.
        ArrayList<?> list = arrayListPool.poll();
        if (list != null) {
            arrayListReuses.incrementAndGet();
            totalObjectsReused.incrementAndGet();
            // Release already clears, but clearing again guarantees an empty list even if it was
            // changed while queued.
            list.clear(); // Clear the list for reuse
            // The unchecked cast cannot mix element types, because the list is empty at this
            // point.
            return (ArrayList<T>) list;
        }
        arrayListAllocations.incrementAndGet();
        return new ArrayList<>();
    }
    
    public void releaseArrayList(ArrayList<?> list) {
        if (list != null && arrayListPool.size() < MAX_POOL_SIZE) {
            // Clearing keeps the backing array's capacity but drops element references. The caller
            // must stop using the list after release, since a later acquire returns this same
            // instance to someone else.
            list.clear();
            arrayListPool.offer(list);
        }
    }
    
    // HashSet pooling
    @SuppressWarnings("unchecked")
    public <T> HashSet<T> acquireHashSet() {
        HashSet<?> set = hashSetPool.poll();
        if (set != null) {
            hashSetReuses.incrementAndGet();
            totalObjectsReused.incrementAndGet();
            set.clear(); // Clear the set for reuse
            // As with lists, the cast is only sound because the set was just emptied.
            return (HashSet<T>) set;
        }
        hashSetAllocations.incrementAndGet();
        return new HashSet<>();
    }
    
    public void releaseHashSet(HashSet<?> set) {
        if (set != null && hashSetPool.size() < MAX_POOL_SIZE) {
            // A cleared HashSet keeps its table size, so reuse avoids regrowing it; the ownership
            // rule of releaseArrayList applies here too.
            set.clear();
            hashSetPool.offer(set);
        }
    }
    
    // HashMap pooling
    @SuppressWarnings("unchecked")
    public <K, V> HashMap<K, V> acquireHashMap() {
        HashMap<?, ?> map = hashMapPool.poll();
        if (map != null) {
            hashMapReuses.incrementAndGet();
            totalObjectsReused.incrementAndGet();
            map.clear(); // Clear the map for reuse
            // Same reasoning as for lists and sets: the map is emptied before the cast to the
            // caller's key and value types.
            return (HashMap<K, V>) map;
        }
        hashMapAllocations.incrementAndGet();
        return new HashMap<>();
    }
    
    public void releaseHashMap(HashMap<?, ?> map) {
        if (map != null && hashMapPool.size() < MAX_POOL_SIZE) {
            // The released map must not be touched afterwards, because the next acquireHashMap may
            // return this instance.
            map.clear();
            hashMapPool.offer(map);
        }
    }
    
    // Statistics
    public Map<String, Object> getStats() {
        // A new map is built on every call. Counters are read one by one, so under concurrent use
        // the values are not one consistent snapshot.
        Map<String, Object> stats = new HashMap<>();
        
        // Pool sizes
        stats.put("blockPosPoolSize", blockPosPool.size());
        stats.put("chunkPosPoolSize", chunkPosPool.size());
        stats.put("arrayListPoolSize", arrayListPool.size());
        stats.put("hashSetPoolSize", hashSetPool.size());
        stats.put("hashMapPoolSize", hashMapPool.size());
        
        // Allocation vs reuse statistics
        stats.put("blockPosAllocations", blockPosAllocations.get());
        stats.put("blockPosReuses", blockPosReuses.get());
        stats.put("chunkPosAllocations", chunkPosAllocations.get());
        stats.put("chunkPosReuses", chunkPosReuses.get());
        stats.put("arrayListAllocations", arrayListAllocations.get());
        stats.put("arrayListReuses", arrayListReuses.get());
        stats.put("hashSetAllocations", hashSetAllocations.get());
        stats.put("hashSetReuses", hashSetReuses.get());
        stats.put("hashMapAllocations", hashMapAllocations.get());
        stats.put("hashMapReuses", hashMapReuses.get());
        
        // Efficiency rates
        int totalBlockPosOps = blockPosAllocations.get() + blockPosReuses.get();
        int totalChunkPosOps = chunkPosAllocations.get() + chunkPosReuses.get();
        int totalArrayListOps = arrayListAllocations.get() + arrayListReuses.get();
        int totalHashSetOps = hashSetAllocations.get() + hashSetReuses.get();
        int totalHashMapOps = hashMapAllocations.get() + hashMapReuses.get();
        
        // Example: 3 reuses and 1 allocation give 3 / 4 * 100 = 75, shown as "75.00%". With no
        // calls, the zero guard avoids a NaN result and yields "0.00%".
        stats.put("blockPosReuseRate", totalBlockPosOps > 0 ? 
            String.format("%.2f%%", (double) blockPosReuses.get() / totalBlockPosOps * 100) : "0.00%");
        stats.put("chunkPosReuseRate", totalChunkPosOps > 0 ? 
            String.format("%.2f%%", (double) chunkPosReuses.get() / totalChunkPosOps * 100) : "0.00%");
        stats.put("arrayListReuseRate", totalArrayListOps > 0 ? 
            String.format("%.2f%%", (double) arrayListReuses.get() / totalArrayListOps * 100) : "0.00%");
        stats.put("hashSetReuseRate", totalHashSetOps > 0 ? 
            String.format("%.2f%%", (double) hashSetReuses.get() / totalHashSetOps * 100) : "0.00%");
        stats.put("hashMapReuseRate", totalHashMapOps > 0 ? 
            String.format("%.2f%%", (double) hashMapReuses.get() / totalHashMapOps * 100) : "0.00%");
        
        stats.put("totalObjectsReused", totalObjectsReused.get());
        stats.put("totalMemorySaved", totalMemorySaved.get());
        
        return stats;
    }
    
    public void clear() {
        // The queues are emptied and not refilled, so after clear every acquire counts as an
        // allocation until releases put objects back.
        blockPosPool.clear();
        chunkPosPool.clear();
        arrayListPool.clear();
        hashSetPool.clear();
        hashMapPool.clear();
        
        blockPosAllocations.set(0);
        blockPosReuses.set(0);
        chunkPosAllocations.set(0);
        chunkPosReuses.set(0);
        arrayListAllocations.set(0);
        arrayListReuses.set(0);
        hashSetAllocations.set(0);
        hashSetReuses.set(0);
        hashMapAllocations.set(0);
        hashMapReuses.set(0);
        totalMemorySaved.set(0);
        totalObjectsReused.set(0);
    }
    
    public int getTotalPoolSize() {
        // Each size() call on a ConcurrentLinkedQueue walks the whole queue, so this costs time
        // proportional to the number of pooled objects.
        return blockPosPool.size() + chunkPosPool.size() + arrayListPool.size() + 
               hashSetPool.size() + hashMapPool.size();
    }
    
    private void initializePools() {
        // Pre-populate pools with initial objects
        for (int i = 0; i < INITIAL_POOL_SIZE; i++) {
            // Every pre-filled position is at the origin, and its coordinates are never read,
            // because acquires only check whether an entry exists.
            blockPosPool.offer(new BlockPos(0, 0, 0));
        }
        
        for (int i = 0; i < INITIAL_POOL_SIZE; i++) {
            chunkPosPool.offer(new ChunkPos(0, 0));
        }
        
        for (int i = 0; i < INITIAL_POOL_SIZE; i++) {
            // The collections start out empty, matching the state release leaves them in.
            arrayListPool.offer(new ArrayList<>());
        }
        
        for (int i = 0; i < INITIAL_POOL_SIZE; i++) {
            hashSetPool.offer(new HashSet<>());
        }
        
        for (int i = 0; i < INITIAL_POOL_SIZE; i++) {
            hashMapPool.offer(new HashMap<>());
        }
    }
}
