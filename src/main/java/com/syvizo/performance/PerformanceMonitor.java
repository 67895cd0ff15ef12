/*
 * Collects frame, tick and block-change counts from callers, derives average fps, tick time and
 * JVM heap usage from them, and combines these with statistics from the chunk manager and the
 * subsystems it builds into reports, advice and health levels. The constructor creates each
 * subsystem around the given level and chunk manager, then starts a daemon timer that stores a
 * snapshot every second in a bounded history and logs alerts when thresholds are crossed.
 * recordFrame and recordTick feed both the counters here and the adaptive scaler, while
 * updatePlayerPosition passes the player's position to the predictive loader, occlusion system and
 * lighting system. The counters are atomics because the timer thread reads the same values the
 * record methods write.
 */
package com.syvizo.performance;

import com.syvizo.manager.OptimizedChunkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performance monitoring system for Chunky Chunks
 * Tracks various aspects of mod performance
 */
public class PerformanceMonitor {

    private static final Logger LOGGER = LogManager.getLogger();
    
    private final ServerLevel level;
    /**
     * Supplied by the caller and shared with the predictive loader and occlusion system; the other
     * subsystems are created here.
     */
    private final OptimizedChunkManager chunkManager;
    /**
     * Created in the constructor and shut down by shutdown() along with the predictive loader and
     * occlusion system.
     */
    private final OptimizedLightingSystem lightingSystem;
    /**
     * Only its statistics are read here; nothing in this class writes to it.
     */
    private final SparseLightData sparseLightData;
    private final SpatialIndex<Object> spatialIndex;
    private final PredictiveChunkLoader predictiveLoader;
    private final MemoryPool memoryPool;
    private final AdaptivePerformanceScaler performanceScaler;
    private final OcclusionCullingSystem occlusionSystem;
    private final SIMDBlockOperations simdOperations;
    
    // Performance metrics
    private final AtomicLong totalFrames = new AtomicLong(0);
    private final AtomicLong totalTicks = new AtomicLong(0);
    /**
     * Sum of reported frame durations in ms; dividing the frame count by it in seconds gives fps.
     */
    private final AtomicLong totalFrameTime = new AtomicLong(0);
    /**
     * Sum of reported tick durations in ms; divided by the tick count for the average.
     */
    private final AtomicLong totalTickTime = new AtomicLong(0);
    /**
     * Raised once per threshold crossed in a snapshot, so one snapshot can add up to three.
     */
    private final AtomicInteger performanceAlerts = new AtomicInteger(0);
    private final AtomicLong totalBlockChanges = new AtomicLong(0);
    
    // Performance history for trend analysis
    private final Queue<PerformanceSnapshot> performanceHistory = new ConcurrentLinkedQueue<>();
    /**
     * At most this many snapshots are kept, about 100 seconds of history at the one-second
     * interval.
     */
    private static final int MAX_HISTORY_SIZE = 100;
    
    // Monitoring configuration
    private static final long MONITORING_INTERVAL = 1000; // 1 second
    private static final double PERFORMANCE_WARNING_THRESHOLD = 0.8;
    private static final double PERFORMANCE_CRITICAL_THRESHOLD = 0.6;
    
    // Monitoring timer
    private final Timer monitoringTimer = new Timer("PerformanceMonitor", true);
    
    /**
     * Performance snapshot for historical analysis
     */
    private static class PerformanceSnapshot {
        long timestamp;
        /**
         * Holds the judged fps, so it is positive infinity while no frame has been recorded.
         */
        double fps;
        double tickTime;
        /**
         * Fraction of the maximum heap in use, normally between 0 and 1.
         */
        double memoryUsage;
        int chunkCount;
    }
    
    /**
     * All subsystems are assigned before startMonitoring runs, so the first snapshot a second
     * later finds them in place; from then on the instance owns a running timer thread until
     * shutdown().
     */
    public PerformanceMonitor(ServerLevel level, OptimizedChunkManager chunkManager) {
        this.level = level;
        this.chunkManager = chunkManager;
        this.lightingSystem = new OptimizedLightingSystem(level);
        this.sparseLightData = new SparseLightData();
        this.spatialIndex = new SpatialIndex<>();
        this.predictiveLoader = new PredictiveChunkLoader(level, chunkManager);
        this.memoryPool = new MemoryPool();
        this.performanceScaler = new AdaptivePerformanceScaler();
        this.occlusionSystem = new OcclusionCullingSystem(level, chunkManager);
        this.simdOperations = new SIMDBlockOperations();
        
        // Start monitoring
        startMonitoring();
        
        LOGGER.info("Performance monitor initialized for level: " + level.m_46472_().m_447358_());
    }
    
    /**
     * Record frame time
     */
    public void recordFrame(long frameTimeMs) {
        totalFrames.incrementAndGet();
        totalFrameTime.addAndGet(frameTimeMs);
        
        // The same millisecond value feeds both the local totals and the scaler's own frame
        // tracking.
        performanceScaler.recordFrameTime(frameTimeMs);
    }
    
    /**
     * Record tick time
     */
    public void recordTick(long tickTimeMs) {
        totalTicks.incrementAndGet();
        totalTickTime.addAndGet(tickTimeMs);
        
        // Tick time likewise goes to both the totals here and the scaler.
        performanceScaler.recordTickTime(tickTimeMs);
    }
    
    /**
     * Record a block change
     */
    public void recordBlockChange() {
        totalBlockChanges.incrementAndGet();
    }
    
    /**
     * Update performance with player position
     */
    public void updatePlayerPosition(ServerPlayer player) {
        // A null player is ignored, leaving all three subsystems untouched.
        if (player == null) return;
        
        predictiveLoader.updatePlayerPosition(player, player.m_20183_());
        occlusionSystem.updatePlayerPosition(player, player.m_20183_());
        
        // Update lighting system
        List<BlockPos> positions = new ArrayList<>();
        // The lighting system takes a list, but only this one player's position is passed, so each
        // call covers a single player.
        positions.add(player.m_20183_());
        lightingSystem.updatePlayerPositions(positions);
    }
    
    /**
     * Get comprehensive performance report
     */
    public Map<String, Object> getPerformanceReport() {
        // A fresh map per call; each value is whatever the subsystem's stats call returns, plus
        // the advice list and health map built here.
        Map<String, Object> report = new HashMap<>();
        
        // Overall performance metrics
        report.put("overall", getOverallPerformanceMetrics());
        
        // Subsystem performance
        report.put("lighting", lightingSystem.getPerformanceStats());
        report.put("sparseLightData", sparseLightData.getMemoryStats());
        report.put("spatialIndex", spatialIndex.getStats());
        report.put("predictiveLoader", predictiveLoader.getPerformanceStats());
        report.put("memoryPool", memoryPool.getStats());
        report.put("performanceScaler", performanceScaler.getPerformanceStats());
        report.put("occlusionSystem", occlusionSystem.getPerformanceStats());
        report.put("simdOperations", simdOperations.getPerformanceStats());
        report.put("chunkManager", chunkManager.getPerformanceStats());
        
        // Performance recommendations
        report.put("recommendations", getPerformanceRecommendations());
        
        // System health
        report.put("health", getSystemHealthStatus());
        
        return report;
    }
    
    /**
     * Get performance recommendations
     */
    public List<String> getPerformanceRecommendations() {
        // Adds fixed advice strings for each threshold crossed, so an empty list means nothing
        // tripped. Example: 40 fps with 60 ms ticks yields the two mid-range fps hints plus the
        // two tick hints.
        List<String> recommendations = new ArrayList<>();
        
        // Check FPS
        double avgFps = getJudgedFPS();
        // Uses the judged fps, so a monitor with no recorded frames never produces fps advice.
        if (avgFps < 30) {
            recommendations.add("Consider reducing render distance or chunk loading radius");
            recommendations.add("Enable more aggressive occlusion culling");
            recommendations.add("Reduce lighting update frequency");
        } else if (avgFps < 45) {
            recommendations.add("Consider enabling predictive chunk loading");
            recommendations.add("Increase memory pool size for better object reuse");
        }
        
        // Check tick time
        double avgTickTime = getAverageTickTime();
        // The average is 0 when no ticks were recorded, so this check stays quiet then.
        if (avgTickTime > 50) {
            recommendations.add("Reduce chunk processing batch size");
            recommendations.add("Enable SIMD block operations for better performance");
        }
        
        // Check memory usage
        memoryPool.getStats();
        // Heap fraction from the JVM runtime, not from the memory pool.
        double memoryUsage = getMemoryUsage();
        if (memoryUsage > 0.8) {
            recommendations.add("Consider reducing chunk cache size");
            recommendations.add("Enable more aggressive garbage collection");
        }
        
        // Check lighting performance
        Map<String, Object> lightingStats = lightingSystem.getPerformanceStats();
        // The lighting hit rate is stored as text with a percent sign, which is stripped before
        // parsing, so 65.0 falls under 70 and adds the hint; a missing key skips the check.
        String cacheHitRate = (String) lightingStats.get("cacheHitRate");
        if (cacheHitRate != null && Double.parseDouble(cacheHitRate.replace("%", "")) < 70) {
            recommendations.add("Increase lighting cache size for better hit rates");
        }
        
        return recommendations;
    }
    
    /**
     * Get system health status
     */
    public Map<String, String> getSystemHealthStatus() {
        // The overall level uses the same three measures as the advice, while subsystem levels
        // come from getSystemHealth on each stats map.
        Map<String, String> health = new HashMap<>();
        
        // Overall health
        double avgFps = getJudgedFPS();
        double avgTickTime = getAverageTickTime();
        double memoryUsage = getMemoryUsage();
        
        // Every condition of a level must hold. 70 fps, 40 ms and 0.75 memory miss EXCELLENT on
        // memory alone and land on GOOD.
        if (avgFps >= 60 && avgTickTime <= 50 && memoryUsage <= 0.7) {
            health.put("overall", "EXCELLENT");
        } else if (avgFps >= 45 && avgTickTime <= 75 && memoryUsage <= 0.8) {
            health.put("overall", "GOOD");
        } else if (avgFps >= 30 && avgTickTime <= 100 && memoryUsage <= 0.9) {
            health.put("overall", "FAIR");
        } else {
            health.put("overall", "POOR");
        }
        
        // Subsystem health
        health.put("lighting", getSystemHealth(lightingSystem.getPerformanceStats()));
        health.put("chunkManager", getSystemHealth(chunkManager.getPerformanceStats()));
        health.put("memoryPool", getSystemHealth(memoryPool.getStats()));
        health.put("occlusionSystem", getSystemHealth(occlusionSystem.getPerformanceStats()));
        
        return health;
    }
    
    /**
     * Shutdown performance monitor
     */
    public void shutdown() {
        LOGGER.info("Shutting down performance monitor...");
        
        // Cancelling first stops further snapshots from being scheduled while the subsystems shut
        // down.
        monitoringTimer.cancel();
        lightingSystem.shutdown();
        predictiveLoader.shutdown();
        occlusionSystem.shutdown();
        
        performanceHistory.clear();
        
        LOGGER.info("Performance monitor shutdown completed");
    }
    
    // Private methods
    
    private void startMonitoring() {
        // Fixed-rate scheduling with one second both as initial delay and period. The catch
        // matters because an exception escaping a TimerTask ends the Timer's thread, which would
        // stop every later snapshot.
        monitoringTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    collectPerformanceSnapshot();
                } catch (Exception e) {
                    LOGGER.warn("Error in performance monitoring: " + e.getMessage());
                }
            }
        }, MONITORING_INTERVAL, MONITORING_INTERVAL);
    }
    
    /**
     * Runs on the timer thread, reading counters that the record methods update concurrently.
     */
    private void collectPerformanceSnapshot() {
        PerformanceSnapshot snapshot = new PerformanceSnapshot();
        snapshot.timestamp = System.currentTimeMillis();
        snapshot.fps = getJudgedFPS();
        snapshot.tickTime = getAverageTickTime();
        snapshot.memoryUsage = getMemoryUsage();
        snapshot.chunkCount = chunkManager.getLoadedChunkCount();
        
        // Add to history
        performanceHistory.offer(snapshot);
        // Offer then poll keeps the queue at 100: the 101st snapshot evicts the oldest one.
        if (performanceHistory.size() > MAX_HISTORY_SIZE) {
            performanceHistory.poll();
        }
        
        // Check for performance alerts
        checkPerformanceAlerts(snapshot);
    }
    
    /**
     * Each check is independent, so one snapshot at 20 fps and 0.95 heap logs two warnings and
     * adds 2 to the alert count.
     */
    private void checkPerformanceAlerts(PerformanceSnapshot snapshot) {
        // Check FPS
        if (snapshot.fps < 30) {
            performanceAlerts.incrementAndGet();
            LOGGER.warn("Performance alert: Low FPS (" + String.format("%.1f", snapshot.fps) + ")");
        }
        
        // Check tick time
        if (snapshot.tickTime > 100) {
            performanceAlerts.incrementAndGet();
            LOGGER.warn("Performance alert: High tick time (" + String.format("%.1f", snapshot.tickTime) + "ms)");
        }
        
        // Check memory usage
        if (snapshot.memoryUsage > 0.9) {
            performanceAlerts.incrementAndGet();
            // Shown as a percent, so 0.93 prints as 93.0%.
            LOGGER.warn("Performance alert: High memory usage (" + String.format("%.1f", snapshot.memoryUsage * 100) + "%)");
        }
    }
    
    /**
     * Unlike advice and health, this reports the raw average, so fps shows 0.00 before any frame
     * is recorded; rates are preformatted strings while totals stay numeric.
     */
    private Map<String, Object> getOverallPerformanceMetrics() {
        Map<String, Object> metrics = new HashMap<>();
        
        metrics.put("averageFps", String.format("%.2f", getAverageFPS()));
        metrics.put("averageTickTime", String.format("%.2fms", getAverageTickTime()));
        metrics.put("memoryUsage", String.format("%.2f%%", getMemoryUsage() * 100));
        metrics.put("totalFrames", totalFrames.get());
        metrics.put("totalTicks", totalTicks.get());
        metrics.put("performanceAlerts", performanceAlerts.get());
        metrics.put("blockChanges", totalBlockChanges.get());
        metrics.put("chunkCount", chunkManager.getLoadedChunkCount());
        
        return metrics;
    }
    
    private double getAverageFPS() {
        if (totalFrames.get() == 0) return 0.0;
        // Frames divided by seconds of recorded frame time: 120 frames totalling 2000 ms give 120
        // / 2.0 = 60 fps.
        return totalFrames.get() / (totalFrameTime.get() / 1000.0);
    }
    
    /**
     * The fps that advice, health and alerts judge: the average, or no limit while no frame has
     * been recorded, as on a server, so that the missing frames do not read as 0 fps.
     */
    private double getJudgedFPS() {
        return totalFrames.get() > 0 ? getAverageFPS() : Double.POSITIVE_INFINITY;
    }
    
    private double getAverageTickTime() {
        if (totalTicks.get() == 0) return 0.0;
        // Mean ms per tick: 200 ticks totalling 9000 ms give 45.0.
        return totalTickTime.get() / (double) totalTicks.get();
    }
    
    private double getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the allocated heap minus its free part; dividing by the maximum counts heap
        // not yet allocated as headroom.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        return (double) usedMemory / maxMemory;
    }
    
    /**
     * Grades only on cacheHitRate, read as text with a trailing percent sign: 85 is EXCELLENT, 65
     * GOOD, 45 FAIR, and anything below 40 POOR.
     */
    private String getSystemHealth(Map<String, Object> stats) {
        // Simple health check based on key metrics
        if (stats.containsKey("cacheHitRate")) {
            String hitRate = (String) stats.get("cacheHitRate");
            double rate = Double.parseDouble(hitRate.replace("%", ""));
            if (rate >= 80) return "EXCELLENT";
            if (rate >= 60) return "GOOD";
            if (rate >= 40) return "FAIR";
            return "POOR";
        }
        return "UNKNOWN";
    }
}
