/*
 * Exercises OptimizedChunkManager directly on an overworld of a server not started with the mod:
 * lazy loading of cubes far from players, block placement at negative coordinates with lighting
 * and unloading, and cubes kept loaded because they hold changes. Players are handed in through
 * updatePlayerPositions, which decides which cubes count as near, and the manager is shut down
 * after each test.
 */
package com.syvizo.manager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.syvizo.StandInGame.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class OptimizedChunkManagerTest {

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState GLOWSTONE = Blocks.GLOWSTONE.m_49966_();

    private final ServerLevel level = new MinecraftServer(System.out).overworld();
    private final OptimizedChunkManager manager = new OptimizedChunkManager(level);

    @AfterEach
    void shutdown() {
        manager.shutdown();
    }

    @Test
    void cubesFarFromEveryPlayerWaitForLazyLoadingWhileNearOnesAreCreatedAtOnce() throws InterruptedException {
        // With no player known the cube is only queued; asking twice still leaves one queue entry.
        assertNull(manager.getOrCreateChunkyChunkAt(0, 0, 4));
        assertNull(manager.getOrCreateChunkyChunkAt(0, 0, 4));
        assertEquals(1, stat(manager.getPerformanceStats(), "lazyLoadQueueSize"));
        // An immediate pass leaves it queued; after 150 ms the next pass creates it and empties
        // the queue.
        manager.processLazyLoading();
        assertNull(manager.getChunkyChunkAt(0, 0, 4));

        Thread.sleep(150);
        manager.processLazyLoading();
        assertNotNull(manager.getChunkyChunkAt(0, 0, 4));
        assertEquals(0, stat(manager.getPerformanceStats(), "lazyLoadQueueSize"));

        // The player stands in column (0, 0): column (8, -8) is 8 columns away and created at
        // once, column (9, 0) is 9 away and only queued.
        manager.updatePlayerPositions(List.of(new ServerPlayer(level, "P", 8.5, 64.0, 8.5)));
        assertNotNull(manager.getOrCreateChunkyChunkAt(8, -8, 4));
        assertNull(manager.getOrCreateChunkyChunkAt(9, 0, 4));

        // Loaded at once after it was queued, the cube keeps its block when the queue reaches it
        manager.updatePlayerPositions(List.of(new ServerPlayer(level, "P", 150.5, 64.0, 8.5)));
        // x 150 is column 9, so (144, 64, 0) is in cube (9, 0, 4), queued earlier and now created
        // at once by the placement; the later queue pass must not replace it.
        manager.setBlockState(new BlockPos(144, 64, 0), GLOWSTONE);
        Thread.sleep(150);
        manager.processLazyLoading();
        assertEquals(0, stat(manager.getPerformanceStats(), "lazyLoadQueueSize"));
        assertSame(GLOWSTONE, manager.getChunkyChunkAt(9, 0, 4).getBlockState(new BlockPos(144, 64, 0)));
    }

    @Test
    void blocksAtNegativeCoordinatesLandInTheirOwnCubesWithLightAndUnloading() {
        manager.updatePlayerPositions(List.of(new ServerPlayer(level, "P", 0.5, 64.0, 0.5)));
        // deep is cube (-1, -1, -4), high is cube (-1, -1, 4) and west is cube (-2, -1, -4), since
        // -60 >> 4 = -4, 68 >> 4 = 4 and -17 >> 4 = -2.
        BlockPos deep = new BlockPos(-1, -60, -1);
        BlockPos high = new BlockPos(-1, 68, -1);
        BlockPos west = new BlockPos(-17, -60, -1);

        assertSame(AIR, manager.setBlockState(deep, GLOWSTONE));
        manager.setBlockState(high, Blocks.f_50069_.m_49966_());
        manager.setBlockState(west, Blocks.f_50493_.m_49966_());
        manager.setBlockState(deep, GLOWSTONE);

        assertSame(GLOWSTONE, manager.getChunkyChunkAt(deep).getBlockState(deep));
        assertSame(level.m_204166_(high), manager.getChunkyChunkAt(high).getBiome(-1, 68, -1));
        assertNotSame(manager.getChunkyChunkAt(deep), manager.getChunkyChunkAt(high));
        assertNotSame(manager.getChunkyChunkAt(deep), manager.getChunkyChunkAt(west));
        assertEquals(2, manager.getSyviZo(new ChunkPos(-1, -1)).size());
        // Four placements, one repeating glowstone at deep, are expected to count 3 lighting
        // updates.
        assertEquals(3, stat(manager.getPerformanceStats(), "lightingUpdates"));
        assertEquals(15, manager.getLightLevel(deep, LightLayer.BLOCK));
        assertEquals(15, manager.getLightLevel(high, LightLayer.SKY));

        // Dropping cube (-1, -1, -4) takes its block light with it and leaves high's cube in the
        // column.
        manager.unloadChunkyChunk(new ChunkPos(-1, -1), -4);
        assertNull(manager.getChunkyChunkAt(deep));
        assertEquals(0, manager.getLightLevel(deep, LightLayer.BLOCK));
        assertEquals(1, manager.getSyviZo(new ChunkPos(-1, -1)).size());

        manager.unloadSyviZo(new ChunkPos(-1, -1));
        assertEquals(List.of(), List.copyOf(manager.getSyviZo(new ChunkPos(-1, -1))));
        // Only west's cube remains; the two cubes dropped, deep's and then high's, make
        // totalUnloaded 2.
        assertEquals(1, manager.getLoadedChunkCount());
        assertEquals(2, stat(manager.getPerformanceStats(), "totalUnloaded"));
    }

    @Test
    void cubesHoldingBlockChangesStayLoadedPastTheCap() {
        manager.updatePlayerPositions(List.of(new ServerPlayer(level, "P", 8.5, 64.0, 8.5)));
        List<BlockPos> placed = new ArrayList<>();
        // The <= 2000 checks let one more position in after 2000, so 2001 blocks are placed, each
        // on a cube corner (multiples of 16 from y -64) and so each in its own cube, all within 8
        // columns of the player.
        for (int x = -8; x <= 8 && placed.size() <= 2000; x++) {
            for (int z = -8; z <= 8 && placed.size() <= 2000; z++) {
                for (int y = -64; y < 320 && placed.size() <= 2000; y += 16) {
                    placed.add(new BlockPos(x * 16, y, z * 16));
                    manager.setBlockState(placed.get(placed.size() - 1), GLOWSTONE);
                }
            }
        }

        for (BlockPos pos : placed) {
            assertSame(GLOWSTONE, manager.getChunkyChunkAt(pos).getBlockState(pos));
        }
        // All 2001 cubes stay loaded and keep their blocks.
        assertEquals(2001, manager.getLoadedChunkCount());
    }
}
