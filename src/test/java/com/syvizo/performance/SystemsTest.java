/*
 * Checks SpatialIndex, MemoryPool, SIMDBlockOperations, AdaptivePerformanceScaler and
 * OcclusionCullingSystem, one test each. Block operations run over a map used as the world, so
 * only the writes an operation makes end up in it. The scaler is driven with single frame and tick
 * times to find each level's threshold, and to show how the worst metric and the cooldown decide
 * the level. The occlusion test fills chunks in a fresh level and checks culling along lines from
 * the player's chunk.
 */
package com.syvizo.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import static com.syvizo.StandInGame.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The monitor's other systems: spatial index, memory pool, SIMD-style operations, adaptive scaling
 * and occlusion culling.
 */
class SystemsTest {

    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();

    @Test
    void spatialIndexFindsObjectsByCellAndFollowsTheirMoves() {
        SpatialIndex<String> index = new SpatialIndex<>();
        index.insert(new BlockPos(10, 64, 10), "a");
        index.insert(new BlockPos(12, 70, 3), "b");
        index.insert(new ChunkPos(-2, 3), "c");
        assertEquals(Set.of("a", "b"), index.get(new BlockPos(0, 64, 0)));
        // Chunk (-2, 3) begins at block x -32, z 48, where c is found.
        assertEquals(Set.of("c"), index.get(new BlockPos(-32, 0, 48)));
        // b lies about 9.4 blocks from a's position (2, 6 and 7 apart on the axes), which is
        // beyond radius 5.
        assertEquals(Set.of("a"), index.getInRadius(new BlockPos(10, 64, 10), 5));
        assertEquals(Set.of("a", "b", "c"), index.getInRadius(new BlockPos(0, 32, 20), 70));
        // a at x 10 lies inside the box's x range of -40 to 11, while b at x 12 lies just outside
        // it.
        assertEquals(Set.of("a", "c"), index.getInRegion(new BlockPos(-40, 0, 0), new BlockPos(11, 70, 50)));

        // Inserting a again moves it rather than adding a second entry, so the origin's cell keeps
        // only b.
        index.insert(new BlockPos(300, 64, 10), "a");
        assertEquals(Set.of("b"), index.get(new BlockPos(0, 64, 0)));
        // Removal is expected to go by object: a is removed even though (0, 0, 0) is not where it
        // now is.
        index.remove(new BlockPos(0, 0, 0), "a");
        assertEquals(Set.of(), index.get(new BlockPos(300, 64, 10)));
        assertEquals(2, index.size());
    }

    @Test
    void memoryPoolReusesItsObjectsUntilEmptyAndClearsWhatComesBack() {
        MemoryPool pool = new MemoryPool();
        // There are 101 acquisitions, 0 to 100 inclusive: one allocation and 100 reuses. 100 / 101
        // = 99.0099% shows as 99.01%.
        for (int i = 0; i <= 100; i++) {
            pool.acquireBlockPos(i, 64, 0);
        }
        ArrayList<String> list = pool.acquireArrayList();
        list.add("x");
        pool.releaseArrayList(list);

        Map<String, Object> stats = pool.getStats();
        assertEquals(100, stat(stats, "blockPosReuses"));
        assertEquals(1, stat(stats, "blockPosAllocations"));
        assertEquals("99.01%", stats.get("blockPosReuseRate"));
        // The list released above comes back emptied, so a caller that keeps its reference sees it
        // empty.
        assertTrue(list.isEmpty());
        assertEquals(100, stat(stats, "arrayListPoolSize"));
    }

    @Test
    void simdOperationsVisitEveryBlockOfARegionAndWriteOnlyChanges() {
        Map<BlockPos, BlockState> world = new HashMap<>();
        SIMDBlockOperations.BlockOperation stoneToDirt = new SIMDBlockOperations.BlockOperation() {
            public BlockState getBlockState(BlockPos pos) {
                return world.getOrDefault(pos, pos.m_123342_() < 4 ? STONE : Blocks.f_50016_.m_49966_());
            }

            public BlockState processBlock(BlockPos pos, BlockState state) {
                return state == STONE ? DIRT : state;
            }

            public void setBlockState(BlockPos pos, BlockState state) {
                world.put(pos, state);
            }
        };
        SIMDBlockOperations simd = new SIMDBlockOperations();

        // The corners are inclusive: x and z run from -8 to 7 and y from 0 to 9, giving 16 × 10 ×
        // 16 = 2560 blocks. Of these, y 0 to 3 read as STONE, giving 16 × 4 × 16 = 1024.
        SIMDBlockOperations.BlockOperationResult result = simd.processBlockRegion(new BlockPos(-8, 0, -8), new BlockPos(7, 9, 7), stoneToDirt);
        assertEquals(16 * 10 * 16, result.blocksProcessed);
        assertEquals(16 * 4 * 16, result.blocksChanged);
        // Only changed blocks are written back, so the map holds exactly the 1024 positions turned
        // to DIRT.
        assertEquals(16 * 4 * 16, world.size());
        assertEquals(8, stat(simd.getPerformanceStats(), "simdOperations"));
        assertTrue(simd.compareBlockStates(STONE, STONE));
        assertFalse(simd.compareBlockStates(STONE, DIRT));
    }

    @Test
    void scalerPicksTheLevelOfTheWorstMetricAndWaitsOutItsCooldown() {
        assertEquals(AdaptivePerformanceScaler.PerformanceLevel.ULTRA_LOW, levelAfterFrame(40));
        assertEquals(AdaptivePerformanceScaler.PerformanceLevel.LOW, levelAfterFrame(25));
        assertEquals(AdaptivePerformanceScaler.PerformanceLevel.MEDIUM, levelAfterFrame(20));
        assertEquals(AdaptivePerformanceScaler.PerformanceLevel.HIGH, levelAfterFrame(16));
        assertEquals(AdaptivePerformanceScaler.PerformanceLevel.ULTRA_HIGH, levelAfterFrame(10));

        AdaptivePerformanceScaler scaler = new AdaptivePerformanceScaler();
        scaler.recordFrameTime(16);
        // A 16 ms frame alone gives HIGH, but an 80 ms tick pulls the level down to LOW, so the
        // worst metric decides.
        scaler.recordTickTime(80);
        assertEquals(AdaptivePerformanceScaler.PerformanceLevel.LOW, scaler.getCurrentLevel());
        // A 1 ms frame would give ULTRA_HIGH on a new scaler, yet right after the change to LOW
        // the level is held.
        scaler.recordFrameTime(1);
        assertEquals(AdaptivePerformanceScaler.PerformanceLevel.LOW, scaler.getCurrentLevel());

        AdaptivePerformanceScaler server = new AdaptivePerformanceScaler();
        server.recordTickTime(80);
        assertEquals(AdaptivePerformanceScaler.PerformanceLevel.LOW, server.getCurrentLevel());
    }

    @Test
    void occlusionCullsAnOpaqueChunkOnlyBehindAnotherOpaqueChunk() {
        ServerLevel level = new MinecraftServer(System.out).overworld();
        fillAboveTheTerrain(level, 1, 0);
        fillAboveTheTerrain(level, 2, 0);
        fillAboveTheTerrain(level, 3, 1);
        fillAboveTheTerrain(level, -1, -1);
        fillAboveTheTerrain(level, -3, -1);
        ServerPlayer player = new ServerPlayer(level, "P", 8.5, 64.0, 8.5);
        OcclusionCullingSystem occlusion = new OcclusionCullingSystem(level, null); // it keeps the manager but never calls it
        try {
            // Before updatePlayerPosition the system has no data for the player, so it culls
            // nothing, not even the chunk hidden later.
            assertFalse(occlusion.shouldCullChunk(new ChunkPos(2, 0), player));
            occlusion.updatePlayerPosition(player, player.m_20183_());

            assertFalse(occlusion.shouldCullChunk(new ChunkPos(1, 0), player));
            // (2, 0) lies straight behind the filled (1, 0), as seen from the player's chunk (0,
            // 0).
            assertTrue(occlusion.shouldCullChunk(new ChunkPos(2, 0), player));
            // (3, 0) is behind as well but was never filled, and only an opaque chunk is culled.
            assertFalse(occlusion.shouldCullChunk(new ChunkPos(3, 0), player));
            assertTrue(occlusion.shouldCullChunk(new ChunkPos(3, 1), player)); // behind (1, 0)
            assertFalse(occlusion.shouldCullChunk(new ChunkPos(-3, -1), player)); // (-1, -1) is off the line
        } finally {
            occlusion.shutdown();
        }
    }

    /**
     * A new scaler is made on each call, so no earlier level or cooldown affects the one frame
     * recorded.
     */
    private static AdaptivePerformanceScaler.PerformanceLevel levelAfterFrame(long frameTimeMs) {
        AdaptivePerformanceScaler scaler = new AdaptivePerformanceScaler();
        scaler.recordFrameTime(frameTimeMs);
        return scaler.getCurrentLevel();
    }

    /** Stone at every height the culling system samples above the flat terrain, making the chunk opaque. */
    private static void fillAboveTheTerrain(ServerLevel level, int chunkX, int chunkZ) {
        for (int x = 0; x < 16; x += 2) {
            for (int z = 0; z < 16; z += 2) {
                for (int y = 64; y < level.m_151558_(); y += 4) {
                    level.setBlock(new BlockPos(chunkX * 16 + x, y, chunkZ * 16 + z), STONE);
                }
            }
        }
    }
}
