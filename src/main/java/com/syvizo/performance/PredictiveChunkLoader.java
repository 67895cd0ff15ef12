package com.syvizo.performance;

import com.syvizo.manager.OptimizedChunkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Predictive chunk loading system
 * Anticipates player movement and preloads the cubes around where each player is heading
 */
public class PredictiveChunkLoader {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ServerLevel level;
    private final OptimizedChunkManager chunkManager;

    // Last known position and time of each player
    private final Map<ServerPlayer, PlayerMovement> playerMovements = new ConcurrentHashMap<>();

    // Configuration
    private static final long PREDICTION_TIME = 2000; // ms ahead
    private static final int MAX_PREDICTION_DISTANCE = 64; // blocks per axis
    private static final int PRELOAD_RADIUS = 1; // columns around the predicted column
    private static final int PRELOAD_VERTICAL_RADIUS = 1; // cube layers above and below the predicted one

    // Performance tracking
    private final AtomicInteger predictionsMade = new AtomicInteger(0);
    private final AtomicInteger chunksPreloaded = new AtomicInteger(0);

    public PredictiveChunkLoader(ServerLevel level, OptimizedChunkManager chunkManager) {
        this.level = level;
        this.chunkManager = chunkManager;

        LOGGER.info("Predictive chunk loader initialized for level: " + level.m_46472_().m_447358_());
    }

    /**
     * Records the player's position and preloads the cubes around where the movement since the
     * previous update leads
     */
    public void updatePlayerPosition(ServerPlayer player, BlockPos position) {
        if (player == null || position == null) return;

        long now = System.currentTimeMillis();
        PlayerMovement previous = playerMovements.put(player, new PlayerMovement(position, now));

        // A prediction needs two different positions at two different times
        if (previous == null || previous.position.equals(position) || now <= previous.timestamp) {
            return;
        }

        BlockPos predicted = predictPosition(previous, position, now);
        predictionsMade.incrementAndGet();

        chunkManager.loadChunksConcurrently(createPreloadRequests(predicted))
            .thenAccept(chunks -> chunksPreloaded.addAndGet(chunks.size()))
            .exceptionally(throwable -> {
                LOGGER.error("Error preloading predicted chunks: " + throwable.getMessage());
                return null;
            });
    }

    /**
     * Gets performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new HashMap<>();

        stats.put("trackedPlayers", playerMovements.size());
        stats.put("predictionsMade", predictionsMade.get());
        stats.put("chunksPreloaded", chunksPreloaded.get());

        return stats;
    }

    /**
     * Shuts down the predictive loader
     */
    public void shutdown() {
        LOGGER.info("Shutting down predictive chunk loader...");

        playerMovements.clear();

        LOGGER.info("Predictive chunk loader shutdown completed");
    }

    // Private methods

    /**
     * Carries the velocity between the two updates PREDICTION_TIME ahead, at most
     * MAX_PREDICTION_DISTANCE blocks on each axis. Example: 4 blocks east in 500 ms predicts 16
     * blocks further east.
     */
    private BlockPos predictPosition(PlayerMovement previous, BlockPos current, long now) {
        double scale = (double) PREDICTION_TIME / (now - previous.timestamp);

        return new BlockPos(
            current.m_123341_() + predictOffset(current.m_123341_() - previous.position.m_123341_(), scale),
            current.m_123342_() + predictOffset(current.m_123342_() - previous.position.m_123342_(), scale),
            current.m_123343_() + predictOffset(current.m_123343_() - previous.position.m_123343_(), scale)
        );
    }

    private int predictOffset(int moved, double scale) {
        long offset = Math.round(moved * scale);
        return (int) Math.max(-MAX_PREDICTION_DISTANCE, Math.min(MAX_PREDICTION_DISTANCE, offset));
    }

    /**
     * Requests the cubes around the predicted position within the level's height: the predicted
     * column at NORMAL priority, the columns around it at LOW
     */
    private List<MultiThreadedChunkLoader.ChunkLoadRequest> createPreloadRequests(BlockPos predicted) {
        int centerX = predicted.m_123341_() >> 4;
        int centerZ = predicted.m_123343_() >> 4;
        int centerCubeY = predicted.m_123342_() >> 4;
        int minCubeY = Math.max(centerCubeY - PRELOAD_VERTICAL_RADIUS, level.m_141937_() >> 4);
        int maxCubeY = Math.min(centerCubeY + PRELOAD_VERTICAL_RADIUS, (level.m_151558_() - 1) >> 4);

        List<MultiThreadedChunkLoader.ChunkLoadRequest> requests = new ArrayList<>();
        for (int x = centerX - PRELOAD_RADIUS; x <= centerX + PRELOAD_RADIUS; x++) {
            for (int z = centerZ - PRELOAD_RADIUS; z <= centerZ + PRELOAD_RADIUS; z++) {
                MultiThreadedChunkLoader.ChunkPriority priority = (x == centerX && z == centerZ)
                    ? MultiThreadedChunkLoader.ChunkPriority.NORMAL
                    : MultiThreadedChunkLoader.ChunkPriority.LOW;

                for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
                    requests.add(new MultiThreadedChunkLoader.ChunkLoadRequest(x, z, cubeY, priority));
                }
            }
        }
        return requests;
    }

    private static class PlayerMovement {
        final BlockPos position;
        final long timestamp;

        PlayerMovement(BlockPos position, long timestamp) {
            this.position = position;
            this.timestamp = timestamp;
        }
    }
}
