/*
 * Checks MultiThreadedChunkLoader, ConcurrentChunkStorage and PredictiveChunkLoader on a fresh
 * overworld. In both the loader and the storage, cubes are addressed as chunk x, chunk z and then
 * cube y, where cube y is block y shifted right by 4. The loader test copies one cube from blocks
 * already in the level and generates one far above them. The storage test keeps cubes with
 * negative coordinates apart, and the predictive test moves a player and waits for the cubes
 * preloaded ahead of it.
 */
package com.syvizo.performance;

import com.syvizo.chunk.WorkingChunkyChunk;
import com.syvizo.manager.OptimizedChunkManager;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static com.syvizo.StandInGame.stat;
import static com.syvizo.StandInGame.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The worker-thread loader, the concurrent cube storage and the predictive loader.
 */
class LoadingTest {

    private final ServerLevel level = new MinecraftServer(System.out).overworld();

    @Test
    void loaderCopiesCubesInsideTheLevelAndGeneratesTheOthers() {
        level.setBlock(new BlockPos(-10, 55, -20), Blocks.GLOWSTONE.m_49966_());
        MultiThreadedChunkLoader loader = new MultiThreadedChunkLoader(level);
        try {
            // Block (-10, 55, -20) lies in chunk (-1, -2) and in cube y 3, since 55 >> 4 is 3, so
            // the glowstone set above must show up in the copy.
            WorkingChunkyChunk copied = loader.loadChunkAsync(-1, -2, 3, MultiThreadedChunkLoader.ChunkPriority.HIGH).join();
            assertSame(Blocks.GLOWSTONE.m_49966_(), copied.getBlockState(new BlockPos(-10, 55, -20)));
            // These two states come from the level's own terrain, which the test never sets, so
            // they show that the whole cube was copied and not only the changed block.
            assertSame(Blocks.f_50493_.m_49966_(), copied.getBlockState(new BlockPos(-10, 62, -20)));
            assertSame(Blocks.f_50440_.m_49966_(), copied.getBlockState(new BlockPos(-10, 63, -20)));
            // A second request, even at another priority, is expected to give back the same cube
            // object rather than load again.
            assertSame(copied, loader.loadChunkAsync(-1, -2, 3, MultiThreadedChunkLoader.ChunkPriority.LOW).join());

            // Cube y 30 spans block y 480 to 495.
            WorkingChunkyChunk generated = loader.loadChunkAsync(0, 0, 30, MultiThreadedChunkLoader.ChunkPriority.LOW).join();
            assertSame(Blocks.f_50069_.m_49966_(), generated.getBlockState(new BlockPos(0, 487, 0)));
            assertSame(Blocks.f_50493_.m_49966_(), generated.getBlockState(new BlockPos(0, 491, 0)));
            assertSame(Blocks.f_50440_.m_49966_(), generated.getBlockState(new BlockPos(0, 493, 0)));
            assertSame(Blocks.f_50016_.m_49966_(), generated.getBlockState(new BlockPos(0, 494, 0)));
            // The count is two, as the repeated request is not counted as a load.
            assertEquals(2, stat(loader.getPerformanceStats(), "totalLoaded"));
            Map<String, Object> stats = loader.getPerformanceStats();
            assertEquals(0, stat(stats, "highPriorityQueue") + stat(stats, "normalPriorityQueue") + stat(stats, "lowPriorityQueue"));
        } finally {
            loader.shutdown();
        }
    }

    @Test
    void storageKeepsCubesWithNegativeCoordinatesApart() {
        ConcurrentChunkStorage storage = new ConcurrentChunkStorage();
        WorkingChunkyChunk deep = new WorkingChunkyChunk(level, new ChunkPos(-1, -1), -4);
        WorkingChunkyChunk high = new WorkingChunkyChunk(level, new ChunkPos(-1, -1), 4);
        WorkingChunkyChunk east = new WorkingChunkyChunk(level, new ChunkPos(1, -1), -4);
        storage.putChunk(deep);
        storage.putChunk(high);
        storage.putChunk(east);

        assertSame(deep, storage.getChunk(-1, -1, -4));
        assertSame(high, storage.getChunk(-1, -1, 4));
        // Block (-20, -60, -5) lies in cube x -2, y -4, z -1, one step from deep. high is eight
        // cube steps up and east is three steps along x, so radius 1 reaches deep alone.
        assertEquals(List.of(deep), storage.getChunksNear(new BlockPos(-20, -60, -5), 1));
        assertSame(high, storage.getChunkForWrite(-1, -1, 4));
        storage.releaseChunkWrite(-1, -1, 4);
        assertSame(east, storage.removeChunk(1, -1, -4));
        assertNull(storage.getChunk(1, -1, -4));
        assertEquals("50.00%", storage.getPerformanceStats().get("hitRate"));
    }

    @Test
    void predictiveLoaderPreloadsAroundWhereThePlayerIsHeading() throws InterruptedException {
        OptimizedChunkManager manager = new OptimizedChunkManager(level);
        PredictiveChunkLoader predictive = new PredictiveChunkLoader(level, manager);
        ServerPlayer player = new ServerPlayer(level, "P", 0.5, 64.0, 0.5);
        try {
            predictive.updatePlayerPosition(player, new BlockPos(0, 64, 0));
            Thread.sleep(5);
            // This is a 64-block move along x, from chunk 0 to chunk 4; the sleep before it keeps
            // the two updates apart in time.
            predictive.updatePlayerPosition(player, new BlockPos(64, 64, 0));
            predictive.updatePlayerPosition(player, new BlockPos(64, 64, 0));

            // Preloading finishes in the background, so the count is polled; 27 is a 3 by 3 by 3
            // block of cubes.
            waitUntil(() -> stat(predictive.getPerformanceStats(), "chunksPreloaded") == 27);
            assertEquals(1, stat(predictive.getPerformanceStats(), "predictionsMade"));
            assertEquals(27, stat(manager.getMultiThreadedLoader().getPerformanceStats(), "loadedChunks"));
            // These are the centre (8, 0, 4) and two opposite corners of that block. Chunk x 8
            // starts at block 128, as far past x 64 as the move covered, and cube y 4 holds y 64.
            // Each cube must already be loaded, so its future is done at once.
            for (int[] cube : new int[][] {{8, 0, 4}, {7, -1, 3}, {9, 1, 5}}) {
                assertTrue(manager.getMultiThreadedLoader()
                    .loadChunkAsync(cube[0], cube[1], cube[2], MultiThreadedChunkLoader.ChunkPriority.LOW).isDone());
            }
        } finally {
            predictive.shutdown();
            manager.shutdown();
        }
    }
}
