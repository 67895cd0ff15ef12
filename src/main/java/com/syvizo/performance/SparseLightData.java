/*
 * Keeps sky and block light levels per block position in a concurrent map from a packed 63-bit
 * position key to one byte, four bits per layer, so a write to one layer keeps the other. Each
 * accepted write also adds the key to a dirty set, which callers read with getDirtyPositions and
 * then empty with clearDirtyFlags. Radius queries, region invalidation and layer counts scan every
 * stored entry, decoding keys back to positions. cleanup trims the map to a fixed cap when the
 * caller invokes it and enough time has passed, and counters feed getMemoryStats.
 */
package com.syvizo.performance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 稀疏光照数据结构
 * 
 * 核心原理：
 * 1. 稀疏存储：光照值为0且之前没有数据的位置不会被存储
 * 2. 位压缩：使用位运算把光照层和值打包到一个字节中
 * 3. 脏标记：记录发生变化的位置
 */
public class SparseLightData {
    private static final Logger LOGGER = LogManager.getLogger();
    
    // 光照数据存储
    private final Map<Long, Byte> lightData = new ConcurrentHashMap<>();
    
    // 脏标记系统
    private final Set<Long> dirtyPositions = ConcurrentHashMap.newKeySet();
    
    // 性能统计
    private final AtomicInteger totalStored = new AtomicInteger(0);
    private final AtomicInteger totalRetrieved = new AtomicInteger(0);
    private final AtomicInteger cacheHits = new AtomicInteger(0);
    private final AtomicInteger cacheMisses = new AtomicInteger(0);
    
    // 内存优化参数
    private static final int MAX_CACHE_SIZE = 10000;
    /**
     * cleanup acts only when strictly more than this many milliseconds have passed since
     * lastCleanup.
     */
    private static final long CLEANUP_INTERVAL = 5000L; // 5秒清理一次
    /**
     * Set at construction, so the first cleanup call can trim only after 5 s; only cleanup updates
     * it.
     */
    private long lastCleanup = System.currentTimeMillis();
    
    // 位掩码常量
    private static final int LIGHT_BITS = 4; // 光照值占用4位 (0-15)
    private static final int LAYER_BITS = 1; // Layer index: 0 = sky light in bits 0-3, 1 = block light in bits 4-7
    private static final int LIGHT_MASK = (1 << LIGHT_BITS) - 1; // 0xF
    private static final int LAYER_MASK = (1 << LAYER_BITS) - 1; // 0x1
    
    /**
     * 设置光照值
     */
    public void setLightLevel(BlockPos pos, LightLayer layer, int lightLevel) {
        // Levels must fit the four bits of a layer; an out-of-range level logs a warning and
        // changes no entry, dirty mark or counter.
        if (lightLevel < 0 || lightLevel > 15) {
            LOGGER.warn("Invalid light level: " + lightLevel + " at " + pos);
            return;
        }
        
        long posKey = getPositionKey(pos);
        // One byte per position holds the levels of both layers, four bits each, so a call for
        // one layer keeps the other layer's level.
        byte packedValue = packLightData(lightLevel, layer);
        
        // 如果光照值为0且之前没有数据，直接返回（稀疏存储优化）
        if (lightLevel == 0 && !lightData.containsKey(posKey)) {
            // A zero for a position with no entry stores nothing and marks nothing dirty. A zero
            // for an existing entry falls through, clearing only that layer's bits and keeping the
            // entry even when both layers then read 0.
            lightData.remove(posKey);
            return;
        }
        
        // 存储光照数据
        lightData.merge(posKey, packedValue,
            (old, value) -> (byte) ((old & ~packLightData(LIGHT_MASK, layer)) | value));
        
        // 标记为脏
        dirtyPositions.add(posKey);
        
        // By here merge has replaced only the chosen layer: an old byte 0xC3 (BLOCK 12, SKY 3) set
        // to SKY 5 is masked with 0x0F to 0xC0 and ORed with 0x05, giving 0xC5. The counter counts
        // every accepted write, repeats at the same position included.
        totalStored.incrementAndGet();
    }
    
    /**
     * 获取光照值
     */
    public int getLightLevel(BlockPos pos, LightLayer layer) {
        long posKey = getPositionKey(pos);
        
        Byte packedValue = lightData.get(posKey);
        if (packedValue != null) {
            // Only hits bump totalRetrieved. An entry holding only the other layer's level is still
            // a hit but returns 0.
            cacheHits.incrementAndGet();
            totalRetrieved.incrementAndGet();
            return unpackLightLevel(packedValue, layer);
        }
        
        // Only positions with no entry land here; their 0 looks the same as a stored 0, which
        // hasLightData tells apart.
        cacheMisses.incrementAndGet();
        return 0; // 默认无光照
    }
    
    /**
     * 检查位置是否有光照数据
     */
    public boolean hasLightData(BlockPos pos) {
        long posKey = getPositionKey(pos);
        return lightData.containsKey(posKey);
    }
    
    /**
     * 获取区域内的所有光照数据
     */
    public Collection<BlockPos> getLightedPositions(BlockPos center, int radius) {
        List<BlockPos> positions = new ArrayList<>();
        
        // The center goes through the same 21-bit key round trip as stored positions. Every entry
        // is scanned, so the cost grows with the whole map, not with the radius.
        long centerKey = getPositionKey(center);
        
        // 遍历所有已存储的位置
        for (Map.Entry<Long, Byte> entry : lightData.entrySet()) {
            long posKey = entry.getKey();
            if (isWithinRadius(posKey, centerKey, radius)) {
                positions.add(unpackPosition(posKey));
            }
        }
        
        return positions;
    }
    
    /**
     * 获取脏位置
     */
    public Collection<BlockPos> getDirtyPositions() {
        // A snapshot: marks added or cleared after this call do not change the returned list.
        List<BlockPos> positions = new ArrayList<>();
        
        for (long posKey : dirtyPositions) {
            positions.add(unpackPosition(posKey));
        }
        
        return positions;
    }
    
    /**
     * 清除脏标记
     */
    public void clearDirtyFlags(Collection<BlockPos> positions) {
        // Marks are removed by position, so a position written again after getDirtyPositions was
        // read loses that newer mark too.
        for (BlockPos pos : positions) {
            long posKey = getPositionKey(pos);
            dirtyPositions.remove(posKey);
        }
    }
    
    /**
     * 使区域内的数据失效
     */
    public void invalidateRegion(BlockPos center, int radius) {
        long centerKey = getPositionKey(center);
        
        // Keys are gathered first, then removed from both the data map and the dirty set, so
        // invalidated positions are no longer reported as dirty; counters stay as they are.
        List<Long> toRemove = new ArrayList<>();
        for (long posKey : lightData.keySet()) {
            if (isWithinRadius(posKey, centerKey, radius)) {
                toRemove.add(posKey);
            }
        }
        
        for (long posKey : toRemove) {
            lightData.remove(posKey);
            dirtyPositions.remove(posKey);
        }
    }
    
    /**
     * 获取内存使用统计
     */
    public Map<String, Object> getMemoryStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("storedPositions", lightData.size());
        stats.put("dirtyPositions", dirtyPositions.size());
        stats.put("totalStored", totalStored.get());
        stats.put("totalRetrieved", totalRetrieved.get());
        stats.put("cacheHits", cacheHits.get());
        stats.put("cacheMisses", cacheMisses.get());
        
        // For example 3 hits and 1 miss give 0.75, shown as "75.00%"; with no lookups yet the rate
        // is 0 and shows "0.00%".
        double hitRate = cacheHits.get() + cacheMisses.get() > 0 ? 
                        (double) cacheHits.get() / (cacheHits.get() + cacheMisses.get()) : 0;
        stats.put("cacheHitRate", String.format("%.2f%%", hitRate * 100));
        
        // 估算内存使用
        long estimatedMemory = lightData.size() * (8 + 1); // Long + Byte
        // A rough figure of 9 bytes per stored entry plus 8 per dirty key, without map or boxing
        // overhead: 1000 entries and 200 dirty keys give 9000 + 1600 = 10600 bytes.
        estimatedMemory += dirtyPositions.size() * 8; // Long
        stats.put("estimatedMemoryBytes", estimatedMemory);
        stats.put("estimatedMemoryMB", String.format("%.2f", estimatedMemory / (1024.0 * 1024)));
        
        return stats;
    }
    
    /**
     * 清理超出上限的数据
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // Calls inside the interval return without doing anything; nothing in this class calls
        // cleanup itself.
        if (now - lastCleanup > CLEANUP_INTERVAL) {
            // 数据量超出上限时移除多余的条目以控制内存使用
            if (lightData.size() > MAX_CACHE_SIZE) {
                // 按位置键排序后移除排在前面的多余条目
                List<Map.Entry<Long, Byte>> entries = new ArrayList<>(lightData.entrySet());
                // Keys are non-negative and order by the first packed coordinate, then the second,
                // then the third, each as an unsigned 21-bit field, so a negative coordinate sorts
                // after every non-negative one and is trimmed later.
                entries.sort((a, b) -> Long.compare(a.getKey(), b.getKey())); // 按位置排序而不是时间
                
                // For example, 10250 entries trims 250. The count comes from the snapshot, so
                // entries stored since it was taken are left alone.
                int toRemove = entries.size() - MAX_CACHE_SIZE;
                for (int i = 0; i < toRemove; i++) {
                    long posKey = entries.get(i).getKey();
                    lightData.remove(posKey);
                    dirtyPositions.remove(posKey);
                }
            }
            
            // The timer restarts whether or not anything was trimmed.
            lastCleanup = now;

        }
    }
    
    /**
     * 清除所有数据
     */
    public void clear() {
        // lastCleanup is not reset, so the cleanup interval keeps running from its last value.
        lightData.clear();
        dirtyPositions.clear();
        totalStored.set(0);
        totalRetrieved.set(0);
        cacheHits.set(0);
        cacheMisses.set(0);

    }
    
    /**
     * 将位置转换为长整型键
     */
    private long getPositionKey(BlockPos pos) {
        // 使用63位存储位置（每个坐标21位）
        return ((long) (pos.m_123341_() & 0x1FFFFF) << 42) |
               ((long) (pos.m_123342_() & 0x1FFFFF) << 21) |
               (pos.m_123343_() & 0x1FFFFF);
    }
    
    /**
     * 从长整型键恢复位置
     */
    private BlockPos unpackPosition(long posKey) {
        // Each field comes back as an unsigned 21-bit value and is sign-restored below: a
        // coordinate of -1 was stored as 0x1FFFFF, which is above 0x100000 and becomes 0x1FFFFF -
        // 0x200000 = -1.
        int x = (int) ((posKey >> 42) & 0x1FFFFF);
        int y = (int) ((posKey >> 21) & 0x1FFFFF);
        int z = (int) (posKey & 0x1FFFFF);
        
        // 处理负数坐标
        if (x > 0x100000) x -= 0x200000;
        if (y > 0x100000) y -= 0x200000;
        if (z > 0x100000) z -= 0x200000;
        
        return new BlockPos(x, y, z);
    }
    
    /**
     * 打包光照数据到字节
     */
    private byte packLightData(int lightLevel, LightLayer layer) {
        // Any layer other than SKY, null included, takes the upper four bits.
        int layerValue = (layer == LightLayer.SKY) ? 0 : 1;
        // The layer picks the level's four bits: 0-3 for SKY, 4-7 for BLOCK. For example, BLOCK
        // level 12 gives 0xC0, and SKY level 12 gives 0x0C.
        return (byte) ((lightLevel & LIGHT_MASK) << ((layerValue & LAYER_MASK) * LIGHT_BITS));
    }
    
    /**
     * 从字节解包光照数据
     */
    private int unpackLightLevel(byte packedValue, LightLayer expectedLayer) {
        // A byte with a BLOCK level of 8 or more is negative, and the arithmetic shift fills with
        // ones; the mask drops them, so 0xC0 still reads BLOCK 12.
        int layerValue = (expectedLayer == LightLayer.SKY) ? 0 : 1;
        
        // Only the four bits of the asked layer
        return (packedValue >> ((layerValue & LAYER_MASK) * LIGHT_BITS)) & LIGHT_MASK;
    }
    
    /**
     * 检查位置是否在半径内
     */
    private boolean isWithinRadius(long posKey, long centerKey, int radius) {
        BlockPos pos = unpackPosition(posKey);
        BlockPos center = unpackPosition(centerKey);
        // The bound is inclusive, so a value equal to radius * radius counts as inside. Both keys
        // are decoded on every call, so the center is decoded once per scanned entry.
        return pos.m_123331_(center) <= radius * radius;
    }
    
    /**
     * 获取所有光照数据
     */
    public Map<BlockPos, Map<LightLayer, Integer>> getAllLightData() {
        Map<BlockPos, Map<LightLayer, Integer>> result = new HashMap<>();
        
        for (Map.Entry<Long, Byte> entry : lightData.entrySet()) {
            BlockPos pos = unpackPosition(entry.getKey());
            byte packedValue = entry.getValue();
            
            Map<LightLayer, Integer> lightLevels = new HashMap<>();
            lightLevels.put(LightLayer.SKY, unpackLightLevel(packedValue, LightLayer.SKY));
            // Each position yields both layers, a layer never set there reading 0.
            lightLevels.put(LightLayer.BLOCK, unpackLightLevel(packedValue, LightLayer.BLOCK));
            
            result.put(pos, lightLevels);
        }
        
        return result;
    }
    
    /**
     * 获取特定层的光照数据统计
     */
    public int getLayerCount(LightLayer layer) {
        int count = 0;
        
        // A null layer counts nothing. Positions count where the layer's level is above 0.
        if (layer == null) {
            return 0;
        }
        
        // Each call walks the whole map; entries kept with both levels at 0 add nothing.
        for (byte packedValue : lightData.values()) {
            if (unpackLightLevel(packedValue, layer) > 0) {
                count++;
            }
        }
        
        return count;
    }
}
