/*
 * Checks OptimizedLightingSystem and SparseLightData against a fresh overworld. The first test
 * reads light back for one glowstone position on both layers and for an unlit position. The second
 * shuts the system down before scheduling so the three priority queues can be counted. The third
 * writes and reads packed levels per layer, then checks the lit, dirty and invalidated positions.
 */
package com.syvizo.performance;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import static com.syvizo.StandInGame.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The light system's cache and priorities, and the sparse light data.
 */
class LightingTest {

    private static final BlockState GLOWSTONE = Blocks.GLOWSTONE.m_49966_();

    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * server and level, and blocks set in one test do not carry into another.
     */
    private final ServerLevel level = new MinecraftServer(System.out).overworld();

    @Test
    void cachedLightBelongsToItsOwnPositionAndLayer() {
        BlockPos lamp = new BlockPos(5, 70, -3);
        level.setBlock(lamp, GLOWSTONE);
        OptimizedLightingSystem lighting = new OptimizedLightingSystem(level);
        try {
            assertEquals(15, lighting.getLightLevel(lamp, LightLayer.BLOCK));
            assertEquals(0, lighting.getLightLevel(lamp, LightLayer.SKY));
            assertEquals(0, lighting.getLightLevel(new BlockPos(100, 70, -3), LightLayer.BLOCK));
            // Three lookups were made above, one on the sky layer and two on the block layer, and
            // the expected counts follow that split.
            assertEquals(1, lighting.getLayerCount(LightLayer.SKY));
            assertEquals(2, lighting.getLayerCount(LightLayer.BLOCK));
        } finally {
            // Shut down in finally so the system's background work stops even when an assertion
            // fails.
            lighting.shutdown();
        }
    }

    @Test
    void updatesAreQueuedByDistanceToTheNearestPlayerAndOnlyWhenLightChanges() {
        OptimizedLightingSystem lighting = new OptimizedLightingSystem(level);
        lighting.shutdown(); // stops the background batches, so the queues keep what is scheduled
        lighting.updatePlayerPositions(List.of(new BlockPos(0, 64, 0), new BlockPos(1000, 64, 0)));
        BlockState air = Blocks.f_50016_.m_49966_();

        // Distances to the nearest player along x are 64 here, 128 next, 500 for x 500 (equal to
        // both players) and 64 for x 936 (from the player at 1000). That gives two high, one
        // normal and one low.
        lighting.scheduleLightingUpdate(new BlockPos(64, 64, 0), air, GLOWSTONE);
        lighting.scheduleLightingUpdate(new BlockPos(128, 64, 0), air, GLOWSTONE);
        lighting.scheduleLightingUpdate(new BlockPos(500, 64, 0), air, GLOWSTONE);
        lighting.scheduleLightingUpdate(new BlockPos(936, 64, 0), air, GLOWSTONE);
        // This position is within one block of a player yet is expected in no queue, because the
        // test treats the change between these two states as one that leaves light as it was; so
        // the high queue stays at two.
        lighting.scheduleLightingUpdate(new BlockPos(1, 64, 0), Blocks.f_50069_.m_49966_(), Blocks.f_50493_.m_49966_());

        var stats = lighting.getPerformanceStats();
        assertEquals(2, stat(stats, "highPriorityQueue"));
        assertEquals(1, stat(stats, "normalPriorityQueue"));
        assertEquals(1, stat(stats, "lowPriorityQueue"));
    }

    @Test
    void sparseLightDataPacksTheLevelsOfBothLayersPerPosition() {
        SparseLightData data = new SparseLightData();
        BlockPos pos = new BlockPos(-5, -60, -7);

        data.setLightLevel(pos, LightLayer.BLOCK, 12);
        assertEquals(12, data.getLightLevel(pos, LightLayer.BLOCK));
        assertEquals(0, data.getLightLevel(pos, LightLayer.SKY));

        data.setLightLevel(pos, LightLayer.SKY, 9);
        // 16 is above the 0 to 15 range and is expected to leave the stored 12 in place rather
        // than be clamped.
        data.setLightLevel(pos, LightLayer.BLOCK, 16);
        assertEquals(9, data.getLightLevel(pos, LightLayer.SKY));
        assertEquals(12, data.getLightLevel(pos, LightLayer.BLOCK));
        data.setLightLevel(pos, LightLayer.BLOCK, 15);
        assertEquals(9, data.getLightLevel(pos, LightLayer.SKY));
        assertEquals(15, data.getLightLevel(pos, LightLayer.BLOCK));
        assertEquals(1, data.getLayerCount(LightLayer.SKY));
        assertEquals(1, data.getLayerCount(LightLayer.BLOCK));

        data.setLightLevel(new BlockPos(1, 2, 3), LightLayer.BLOCK, 0);
        assertFalse(data.hasLightData(new BlockPos(1, 2, 3)));
        assertEquals(List.of(pos), List.copyOf(data.getLightedPositions(new BlockPos(-4, -60, -7), 1)));
        // Only pos is dirty: the zero write at (1, 2, 3) stored nothing and marked nothing.
        assertEquals(List.of(pos), List.copyOf(data.getDirtyPositions()));

        // (-5, -58, -7) lies two blocks above pos, inside radius 2, so both its data and its dirty
        // mark go.
        data.invalidateRegion(new BlockPos(-5, -58, -7), 2);
        assertFalse(data.hasLightData(pos));
        assertTrue(data.getDirtyPositions().isEmpty());
    }
}
