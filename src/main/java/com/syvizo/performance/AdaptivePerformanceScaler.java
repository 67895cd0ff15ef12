package com.syvizo.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adaptive performance scaling system that adjusts quality based on system
 * performance
 */
public class AdaptivePerformanceScaler {
    /**
     * Scaling follows roughly the last 100 measurements per metric, not the all-time totals.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    // Performance metrics
    private final AtomicLong totalFrameTime = new AtomicLong(0);
    private final AtomicLong totalTickTime = new AtomicLong(0);
    private final AtomicInteger frameCount = new AtomicInteger(0);
    private final AtomicInteger tickCount = new AtomicInteger(0);
    private final AtomicLong totalMemoryUsed = new AtomicLong(0);
    private final AtomicInteger gcCount = new AtomicInteger(0);

    // Scaling parameters
    private final AtomicReference<PerformanceLevel> currentLevel = new AtomicReference<>(PerformanceLevel.HIGH);
    private static final double TARGET_FPS = 60.0;
    private static final double TARGET_TICK_TIME = 50.0; // 20 TPS = 50ms per tick
    private static final long TARGET_MEMORY_USAGE = 1024 * 1024 * 1024; // 1GB

    // Performance history for smoothing
    private static final int PERFORMANCE_SAMPLE_SIZE = 100;
    private final Queue<Double> fpsHistory = new LinkedList<>();
    private final Queue<Double> tickTimeHistory = new LinkedList<>();
    private final Queue<Double> memoryHistory = new LinkedList<>();

    // Scaling thresholds
    private static final int SCALING_COOLDOWN = 5000; // 5 seconds between scaling changes
    /**
     * Set only when an automatic change happens, so evaluation runs on every frame or tick record
     * until the level changes, then pauses for SCALING_COOLDOWN ms. Zero lets the first record
     * evaluate at once.
     */
    private long lastScalingTime = 0;

    // Callbacks for scaling events
    private final List<PerformanceCallback> callbacks = new ArrayList<>();

    public AdaptivePerformanceScaler() {
        LOGGER.info("Adaptive performance scaler initialized");
    }

    /**
     * Performance levels from lowest to highest quality
     */
    public enum PerformanceLevel {
        /**
         * Constants are declared from lowest to highest quality, so ordinal order matches quality
         * order.
         */
        ULTRA_LOW(0.1, 1, 1, 1), // Minimal quality for very low-end systems
        LOW(0.3, 2, 2, 2), // Low quality for weak systems
        MEDIUM(0.5, 4, 4, 4), // Medium quality for average systems
        HIGH(0.7, 8, 8, 8), // High quality for good systems
        ULTRA_HIGH(1.0, 16, 16, 16); // Maximum quality for high-end systems

        private final double qualityMultiplier;
        private final int chunkRadius;
        private final int lightingRadius;
        private final int updateFrequency;

        PerformanceLevel(double qualityMultiplier, int chunkRadius, int lightingRadius, int updateFrequency) {
            this.qualityMultiplier = qualityMultiplier;
            this.chunkRadius = chunkRadius;
            this.lightingRadius = lightingRadius;
            this.updateFrequency = updateFrequency;
        }

        public double getQualityMultiplier() {
            return qualityMultiplier;
        }

        public int getChunkRadius() {
            return chunkRadius;
        }

        public int getLightingRadius() {
            return lightingRadius;
        }

        public int getUpdateFrequency() {
            return updateFrequency;
        }
    }

    /**
     * Callback interface for performance level changes
     */
    public interface PerformanceCallback {
        void onPerformanceLevelChanged(PerformanceLevel newLevel, PerformanceLevel oldLevel);
    }

    /**
     * Record a frame time measurement
     */
    public void recordFrameTime(long frameTimeMs) {
        totalFrameTime.addAndGet(frameTimeMs);
        frameCount.incrementAndGet();

        // A zero or negative frame time records 0 fps, which pulls the average toward ULTRA_LOW.
        // Example: 16 ms gives 62.5 fps.
        double fps = frameTimeMs > 0 ? 1000.0 / frameTimeMs : 0;
        addToHistory(fpsHistory, fps);

        // Check if we need to scale performance
        if (shouldCheckPerformance()) {
            evaluateAndScalePerformance();
        }
    }

    /**
     * Record a server tick time measurement
     */
    public void recordTickTime(long tickTimeMs) {
        totalTickTime.addAndGet(tickTimeMs);
        tickCount.incrementAndGet();

        addToHistory(tickTimeHistory, (double) tickTimeMs);

        // Check if we need to scale performance
        if (shouldCheckPerformance()) {
            evaluateAndScalePerformance();
        }
    }

    /**
     * Record memory usage
     */
    public void recordMemoryUsage(long memoryBytes) {
        // Only the latest reading is kept for stats, and memory readings never trigger an
        // evaluation themselves.
        totalMemoryUsed.set(memoryBytes);
        addToHistory(memoryHistory, (double) memoryBytes);
    }

    /**
     * Record garbage collection
     */
    public void recordGarbageCollection() {
        gcCount.incrementAndGet();
    }

    /**
     * Get current performance level
     */
    public PerformanceLevel getCurrentLevel() {
        return currentLevel.get();
    }

    /**
     * Get performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("currentLevel", currentLevel.get().name());
        stats.put("qualityMultiplier", currentLevel.get().getQualityMultiplier());
        stats.put("chunkRadius", currentLevel.get().getChunkRadius());
        stats.put("lightingRadius", currentLevel.get().getLightingRadius());
        stats.put("updateFrequency", currentLevel.get().getUpdateFrequency());

        // Calculate averages
        double avgFps = totalFrameTime.get() > 0 ? frameCount.get() * 1000.0 / totalFrameTime.get() : 0;
        double avgTickTime = tickCount.get() > 0 ? (double) totalTickTime.get() / tickCount.get() : 0;

        stats.put("averageFps", String.format("%.2f", avgFps));
        stats.put("averageTickTime", String.format("%.2fms", avgTickTime));
        stats.put("totalFrames", frameCount.get());
        stats.put("totalTicks", tickCount.get());
        stats.put("memoryUsage", String.format("%.2fMB", totalMemoryUsed.get() / (1024.0 * 1024.0)));
        stats.put("gcCount", gcCount.get());

        // Performance trends
        stats.put("fpsTrend", calculateTrend(fpsHistory, true));
        stats.put("tickTimeTrend", calculateTrend(tickTimeHistory, false));
        stats.put("memoryTrend", calculateTrend(memoryHistory, false));

        return stats;
    }

    /**
     * Add a performance callback
     */
    public void addPerformanceCallback(PerformanceCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Remove a performance callback
     */
    public void removePerformanceCallback(PerformanceCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Force set performance level
     */
    public void setPerformanceLevel(PerformanceLevel level) {
        // Manual changes leave lastScalingTime alone, so the next frame or tick record outside the
        // cooldown can replace this level.
        PerformanceLevel oldLevel = currentLevel.getAndSet(level);
        if (oldLevel != level) {
            notifyCallbacks(level, oldLevel);
            LOGGER.info("Performance level changed from " + oldLevel + " to " + level);
        }
    }

    /**
     * Reset performance metrics
     */
    public void reset() {
        totalFrameTime.set(0);
        totalTickTime.set(0);
        frameCount.set(0);
        tickCount.set(0);
        totalMemoryUsed.set(0);
        gcCount.set(0);
        fpsHistory.clear();
        tickTimeHistory.clear();
        memoryHistory.clear();
        // The level goes back to HIGH without notifying callbacks.
        currentLevel.set(PerformanceLevel.HIGH);
        lastScalingTime = 0;
    }

    /**
     * Check if we should evaluate performance (cooldown check)
     */
    private boolean shouldCheckPerformance() {
        // Strictly greater, so exactly 5000 ms after a change still counts as cooling down.
        return System.currentTimeMillis() - lastScalingTime > SCALING_COOLDOWN;
    }

    /**
     * Evaluate current performance and scale if needed
     */
    private void evaluateAndScalePerformance() {
        // Empty histories average 0, which is the best tick time and memory reading. With no
        // frames recorded, as on a server, fps is left out rather than read as 0.
        double avgFps = fpsHistory.isEmpty() ? Double.POSITIVE_INFINITY : calculateAverage(fpsHistory);
        double avgTickTime = calculateAverage(tickTimeHistory);
        double avgMemory = calculateAverage(memoryHistory);

        PerformanceLevel newLevel = determineOptimalLevel(avgFps, avgTickTime, avgMemory);

        if (newLevel != currentLevel.get()) {
            PerformanceLevel oldLevel = currentLevel.getAndSet(newLevel);
            notifyCallbacks(newLevel, oldLevel);
            lastScalingTime = System.currentTimeMillis();

            LOGGER.info("Performance scaled from " + oldLevel + " to " + newLevel +
                    " (FPS: " + String.format("%.1f", avgFps) +
                    ", Tick: " + String.format("%.1f", avgTickTime) + "ms" +
                    ", Memory: " + String.format("%.1f", avgMemory / (1024.0 * 1024.0)) + "MB)");
        }
    }

    /**
     * Determine optimal performance level based on current metrics; the first
     * tier whose FPS, tick time or memory threshold is exceeded wins
     */
    private PerformanceLevel determineOptimalLevel(double fps, double tickTime, double memory) {
        // Checks run from worst to best, so one bad metric is enough to pick a lower level. Memory
        // is compared in bytes. Example: 50 fps, a 40 ms tick and 800 MB give MEDIUM because fps <
        // 55.
        if (fps < 30 || tickTime > 100 || memory > 2.0 * 1024 * 1024 * 1024)
            return PerformanceLevel.ULTRA_LOW; // Very poor performance
        else if (fps < 45 || tickTime > 75 || memory > 1.5 * 1024 * 1024 * 1024)
            return PerformanceLevel.LOW; // Poor performance
        else if (fps < 55 || tickTime > 60 || memory > 1.2 * 1024 * 1024 * 1024)
            return PerformanceLevel.MEDIUM; // Below target
        else if (fps < 65 || tickTime > 55 || memory > TARGET_MEMORY_USAGE)
            return PerformanceLevel.HIGH; // Around target
        else
            return PerformanceLevel.ULTRA_HIGH;
    }

    /**
     * Add value to performance history
     */
    private void addToHistory(Queue<Double> history, Double value) {
        history.offer(value);
        // Oldest sample is dropped once the queue passes PERFORMANCE_SAMPLE_SIZE, keeping at most
        // 100 entries.
        if (history.size() > PERFORMANCE_SAMPLE_SIZE) {
            history.poll();
        }
    }

    /**
     * Calculate average from history queue
     */
    private double calculateAverage(Queue<Double> history) {
        if (history.isEmpty()) {
            return 0;
        }

        double sum = 0;
        for (Double value : history) {
            sum += value;
        }
        return sum / history.size();
    }

    /**
     * Calculate trend from history queue
     */
    private String calculateTrend(Queue<Double> history, boolean higherIsBetter) {
        if (history.size() < 2) {
            return "stable";
        }

        // Copied into a list for indexed access. With an odd count the second half takes the extra
        // sample. Example: 50, 50, 60, 60 averages 50 then 60, a 20% rise, so "improving" for fps
        // and "degrading" for tick time and memory, where lower is better.
        List<Double> values = new ArrayList<>(history);
        double firstHalf = 0, secondHalf = 0;
        int halfSize = values.size() / 2;

        for (int i = 0; i < halfSize; i++) {
            firstHalf += values.get(i);
        }
        for (int i = halfSize; i < values.size(); i++) {
            secondHalf += values.get(i);
        }

        firstHalf /= halfSize;
        secondHalf /= (values.size() - halfSize);

        double change = ((secondHalf - firstHalf) / firstHalf) * 100;
        if (!higherIsBetter) {
            change = -change;
        }

        if (change > 10)
            return "improving";
        else if (change < -10)
            return "degrading";
        else
            return "stable";
    }

    /**
     * Notify all callbacks of performance level change
     */
    private void notifyCallbacks(PerformanceLevel newLevel, PerformanceLevel oldLevel) {
        // A failing callback is logged and the rest still run. Only Exception is caught, so Errors
        // propagate. Callbacks run on whichever thread caused the change.
        for (PerformanceCallback callback : callbacks) {
            try {
                callback.onPerformanceLevelChanged(newLevel, oldLevel);
            } catch (Exception e) {
                LOGGER.warn("Error in performance callback: " + e.getMessage());
            }
        }
    }
}
