/*
 * Files objects into cells 16 blocks on a side, keyed by a long, while a second map keeps each
 * object's last known position. insert records the position first and moves the object out of its
 * old cell when the cell changes; removals drop a cell once it is empty. Range queries enumerate
 * the cells covering the range and keep only objects whose recorded position passes the test.
 * Every insert checks a timer and, after 10 s, runs cleanup inline to purge cell members whose
 * recorded position is gone or maps to another cell.
 */
package com.syvizo.performance;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 空间索引系统
 * 
 * 核心原理：
 * 1. 空间网格：将世界划分为固定大小的网格
 * 2. 分层查询：根据查询范围选择不同尺度的网格大小
 * 3. 位置记录：记录每个对象的位置，用于范围过滤
 * 4. 定期清理：移除位置已失效的对象和空网格
 */
public class SpatialIndex<T> {
    private static final Logger LOGGER = LogManager.getLogger();
    
    // 空间网格配置
    private static final int[] GRID_SIZES = {16, 64, 256}; // 不同层级的网格大小
    
    // 空间网格存储
    private final Map<Long, Set<T>> spatialGrid = new ConcurrentHashMap<>();
    
    // 对象位置
    private final Map<T, BlockPos> objectPositions = new ConcurrentHashMap<>();
    
    // 性能统计
    private final AtomicInteger totalLookups = new AtomicInteger(0);
    /**
     * cacheHits counts get calls that found an existing cell; getStats divides it by totalLookups.
     */
    private final AtomicInteger cacheHits = new AtomicInteger(0);
    private final AtomicInteger totalInsertions = new AtomicInteger(0);
    private final AtomicInteger totalRemovals = new AtomicInteger(0);
    
    // 清理定时器
    private long lastCleanup = System.currentTimeMillis();
    /**
     * Checked by insert only; lookups and removals never start cleanup.
     */
    private static final long CLEANUP_INTERVAL = 10000L; // 10秒
    
    /**
     * 插入对象到空间索引
     */
    public void insert(BlockPos pos, T object) {
        if (pos == null || object == null) {
            return;
        }
        
        // 更新对象位置
        BlockPos previousPos = objectPositions.put(object, pos);
        // A move counts in totalRemovals, through removeFromGrid, as well as in totalInsertions.
        if (previousPos != null && !previousPos.equals(pos)) {
            // 从旧位置移除
            removeFromGrid(previousPos, object);
        }
        
        // 添加到网格
        long gridKey = getGridKey(pos);
        // Set membership makes re-inserting at the same position a no-op for the grid. The counter
        // still increments.
        // The add runs inside compute, so a cell emptied and dropped at the same time cannot take
        // the object with it.
        spatialGrid.compute(gridKey, (k, objects) -> {
            // New cells are concurrent sets, so queries can iterate a cell while other threads
            // change it.
            Set<T> cell = objects != null ? objects : ConcurrentHashMap.newKeySet();
            cell.add(object);
            return cell;
        });
        
        totalInsertions.incrementAndGet();
        
        // 定期清理
        if (System.currentTimeMillis() - lastCleanup > CLEANUP_INTERVAL) {
            // Cleanup runs on the inserting thread and walks every cell, so the insert that
            // crosses the interval pays for the whole index.
            cleanup();
        }
    }
    
    /**
     * 从区块位置插入到索引
     */
    public void insert(ChunkPos chunkPos, T object) {
        if (chunkPos == null || object == null) {
            return;
        }
        
        // 将区块坐标转换为方块位置
        BlockPos pos = new BlockPos(chunkPos.m_45604_(), 0, chunkPos.m_45605_());
        // Placed at height 0, so the object shares the Y cell of blocks near 0 and only range
        // queries covering that height find it.
        insert(pos, object);
    }
    
    /**
     * 从索引中移除对象
     */
    public void remove(BlockPos pos, T object) {
        if (pos == null || object == null) {
            return;
        }
        
        // 移除对象位置
        BlockPos storedPos = objectPositions.remove(object);
        // The recorded position wins over the argument; pos is used only when no record exists.
        if (storedPos != null && !storedPos.equals(pos)) {
            removeFromGrid(storedPos, object);
        } else {
            removeFromGrid(pos, object);
        }
    }
    
    /**
     * 从网格中移除对象
     */
    private void removeFromGrid(BlockPos pos, T object) {
        long gridKey = getGridKey(pos);
        Set<T> objects = spatialGrid.get(gridKey);
        if (objects != null) {
            objects.remove(object);
            if (objects.isEmpty()) {
                // Empty cells are dropped so gridCells and isEmpty reflect only occupied cells,
                // unless an insert has filled the cell again meanwhile.
                spatialGrid.computeIfPresent(gridKey, (k, cell) -> cell.isEmpty() ? null : cell);
            }
            // Counted whenever the cell exists, even if the object was not in it.
            totalRemovals.incrementAndGet();
        }
    }
    
    /**
     * 获取位置所在网格内的对象
     */
    public Set<T> get(BlockPos pos) {
        if (pos == null) {
            return Collections.emptySet();
        }
        
        totalLookups.incrementAndGet();
        
        long gridKey = getGridKey(pos);
        Set<T> objects = spatialGrid.get(gridKey);
        
        if (objects != null) {
            cacheHits.incrementAndGet();
            // A copy, so the caller may keep or change it without touching the index. The whole
            // cell is returned, not only objects at pos.
            return new HashSet<>(objects);
        }
        
        return Collections.emptySet();
    }
    
    /**
     * 获取指定范围内的所有对象
     */
    public Set<T> getInRadius(BlockPos center, int radius) {
        // A radius of 0 returns nothing, even for an object exactly at center.
        if (center == null || radius <= 0) {
            return Collections.emptySet();
        }

        Set<T> result = new HashSet<>();

        // 计算网格范围
        // Objects are stored in the smallest cells, so those are the cells searched
        int gridSize = GRID_SIZES[0];
        // Bounds use the same truncating division as getGridKey: a center at 10 with radius 20
        // spans -10 to 30, giving cells -10/16 = 0 through 30/16 = 1.
        int minGridX = (center.m_123341_() - radius) / gridSize;
        int maxGridX = (center.m_123341_() + radius) / gridSize;
        int minGridY = (center.m_123342_() - radius) / gridSize;
        int maxGridY = (center.m_123342_() + radius) / gridSize;
        int minGridZ = (center.m_123343_() - radius) / gridSize;
        int maxGridZ = (center.m_123343_() + radius) / gridSize;

        // 遍历网格
        for (int gridX = minGridX; gridX <= maxGridX; gridX++) {
            for (int gridZ = minGridZ; gridZ <= maxGridZ; gridZ++) {
                for (int gridY = minGridY; gridY <= maxGridY; gridY++) {
                    // gridX * gridSize lies in cell gridX, so it gives that cell's key again
                    long gridKey = getGridKey(gridX * gridSize, gridY * gridSize, gridZ * gridSize, gridSize);
                    Set<T> objects = spatialGrid.get(gridKey);
                    if (objects != null) {
                        for (T object : objects) {
                            // Cells overshoot the sphere, so each candidate is checked against its
                            // recorded position; a member with no record is skipped.
                            if (isWithinRadius(object, center, radius)) {
                                result.add(object);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * 获取指定区域内的对象
     */
    public Set<T> getInRegion(BlockPos min, BlockPos max) {
        // min must not exceed max on any axis; if it does, that axis's loop never runs and the
        // result is empty.
        if (min == null || max == null) {
            return Collections.emptySet();
        }

        Set<T> result = new HashSet<>();

        // 计算网格范围
        // Objects are stored in the smallest cells, so those are the cells searched
        int gridSize = GRID_SIZES[0];
        int minGridX = min.m_123341_() / gridSize;
        int maxGridX = max.m_123341_() / gridSize;
        int minGridY = min.m_123342_() / gridSize;
        int maxGridY = max.m_123342_() / gridSize;
        int minGridZ = min.m_123343_() / gridSize;
        int maxGridZ = max.m_123343_() / gridSize;

        // 遍历网格
        for (int gridX = minGridX; gridX <= maxGridX; gridX++) {
            for (int gridZ = minGridZ; gridZ <= maxGridZ; gridZ++) {
                for (int gridY = minGridY; gridY <= maxGridY; gridY++) {
                    long gridKey = getGridKey(gridX * gridSize, gridY * gridSize, gridZ * gridSize, gridSize);
                    Set<T> objects = spatialGrid.get(gridKey);
                    if (objects != null) {
                        for (T object : objects) {
                            BlockPos objectPos = objectPositions.get(object);
                            // Bounds are inclusive on all six sides and tested against the
                            // recorded position, not the cell.
                            if (objectPos != null &&
                                objectPos.m_123341_() >= min.m_123341_() &&
                                objectPos.m_123341_() <= max.m_123341_() &&
                                objectPos.m_123342_() >= min.m_123342_() &&
                                objectPos.m_123342_() <= max.m_123342_() &&
                                objectPos.m_123343_() >= min.m_123343_() &&
                                objectPos.m_123343_() <= max.m_123343_()) {
                                result.add(object);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * 获取所有对象
     */
    public Set<T> getAll() {
        // The set merges cells, so an object present in more than one cell is returned once.
        Set<T> result = new HashSet<>();
        for (Set<T> objects : spatialGrid.values()) {
            result.addAll(objects);
        }
        return result;
    }
    
    /**
     * 清除所有数据
     */
    public void clear() {
        // lastCleanup is not reset.
        spatialGrid.clear();
        objectPositions.clear();
        totalLookups.set(0);
        cacheHits.set(0);
        totalInsertions.set(0);
        totalRemovals.set(0);
    }
    
    /**
     * 获取性能统计
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalLookups", totalLookups.get());
        stats.put("cacheHits", cacheHits.get());
        stats.put("totalInsertions", totalInsertions.get());
        stats.put("totalRemovals", totalRemovals.get());
        stats.put("gridCells", spatialGrid.size());
        // Counts cell memberships, so it can differ from the number of recorded positions.
        stats.put("totalObjects", spatialGrid.values().stream().mapToInt(Set::size).sum());
        
        // For example 8 lookups with 6 hits give 0.75, shown as "75.00%"; with no lookups it shows
        // "0.00%".
        double hitRate = totalLookups.get() > 0 ? (double) cacheHits.get() / totalLookups.get() : 0;
        stats.put("hitRate", String.format("%.2f%%", hitRate * 100));
        
        return stats;
    }
    
    /**
     * 获取网格键
     */
    private long getGridKey(BlockPos pos) {
        // Keys from a BlockPos always use the smallest size, the same one the range queries pass
        // in.
        return getGridKey(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), GRID_SIZES[0]);
    }
    
    /**
     * 获取网格键
     */
    private long getGridKey(int x, int y, int z, int gridSize) {
        // Division truncates toward zero: x 20 gives cell 1, x -20 gives -1, and every x from -15
        // to 15 gives cell 0. Y and Z keep only their low 16 bits in the key, so a Y cell of -1 is
        // stored as 0xFFFF.
        int gridX = x / gridSize;
        int gridY = y / gridSize;
        int gridZ = z / gridSize;
        
        // 使用64位键：32位X + 16位Y + 16位Z
        return ((long) gridX << 32) | ((gridY & 0xFFFFL) << 16) | (gridZ & 0xFFFFL);
    }
    
    /**
     * 检查对象是否在指定半径内
     */
    private boolean isWithinRadius(T object, BlockPos center, int radius) {
        BlockPos objectPos = objectPositions.get(object);
        if (objectPos == null) {
            return false;
        }
        // Inclusive: a value equal to radius * radius is inside.
        return objectPos.m_123331_(center) <= radius * radius;
    }
    
    /**
     * 定期清理失效的对象和空网格
     */
    private void cleanup() {
        spatialGrid.forEach((gridKey, objects) -> {
            objects.removeIf(object -> {
                BlockPos objectPos = objectPositions.get(object);
                // A member is dropped when it has no recorded position or its recorded position
                // maps to a different cell.
                return objectPos == null || getGridKey(objectPos) != gridKey;
            });
            // Dropped only while still empty, atomically with inserts into the same cell
            spatialGrid.computeIfPresent(gridKey, (k, cell) -> cell.isEmpty() ? null : cell);
        });
        
        // 清理无效的对象位置
        objectPositions.entrySet().removeIf(entry -> !containsObject(entry.getKey(), entry.getValue()));
        
        // Set after the scan, so the next interval starts when cleanup ends.
        lastCleanup = System.currentTimeMillis();
    }
    
    /**
     * 检查对象记录的位置是否与给定位置一致
     */
    private boolean containsObject(T object, BlockPos pos) {
        BlockPos stored = objectPositions.get(object);
        return stored != null && stored.equals(pos) && getGridKey(stored) == getGridKey(objectPositions.get(object));
    }
    
    /**
     * 获取索引大小
     */
    public int size() {
        // Sums cell sizes rather than counting recorded positions.
        return spatialGrid.values().stream().mapToInt(Set::size).sum();
    }
    
    /**
     * 检查索引是否为空
     */
    public boolean isEmpty() {
        // Relies on empty cells being dropped; recorded positions are not consulted.
        return spatialGrid.isEmpty();
    }
}
