/*
 * Checks two things about classes kept beside the current entry class: that SafeSyviZoMod alone
 * carries the @Mod annotation while SyviZoMod and SimpleSyviZoMod do not, and that
 * SimpleChunkManager and SimpleCubicChunk still store and return blocks. Both tests share one
 * overworld taken from a MinecraftServer that is never started with the mod, so nothing here runs
 * through the game's event handlers.
 */
package com.syvizo;

import com.ralvanex.chunk.SimpleCubicChunk;
import com.syvizo.chunk.WorkingChunkyChunk;
import com.syvizo.manager.SimpleChunkManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.fml.common.Mod;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Classes kept from earlier versions: they still work, and only one entry class claims the mod id.
 */
class EarlierVersionsTest {

    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    private final Level level = new MinecraftServer(System.out).overworld();

    @Test
    void onlyTheSafeEntryClassIsLoadedAsTheMod() {
        assertTrue(SafeSyviZoMod.class.isAnnotationPresent(Mod.class));
        assertFalse(SyviZoMod.class.isAnnotationPresent(Mod.class));
        assertFalse(SimpleSyviZoMod.class.isAnnotationPresent(Mod.class));
    }

    @Test
    void simpleChunkManagerAndCubicChunkStillKeepBlocks() {
        SimpleChunkManager manager = new SimpleChunkManager(level);
        // (-3, -50, 20) lies in column (-3 >> 4, 20 >> 4) = (-1, 1) and cube layer -50 >> 4 = -4,
        // the coordinates the column lookup and the unload below use.
        BlockPos pos = new BlockPos(-3, -50, 20);
        WorkingChunkyChunk cube = manager.getOrCreateChunkyChunkAt(pos);
        cube.setBlockState(pos, STONE, false);
        assertSame(cube, manager.getChunkyChunkAt(pos));
        assertEquals(List.of(cube), List.copyOf(manager.getSyviZo(new ChunkPos(-1, 1))));
        manager.unloadChunkyChunk(new ChunkPos(-1, 1), -4);
        assertNull(manager.getChunkyChunkAt(pos));

        SimpleCubicChunk chunk = new SimpleCubicChunk(level, new ChunkPos(-1, 1), -4, new ChunkStatus());
        chunk.setBlockState(pos, STONE, false);
        assertSame(STONE, chunk.getBlockState(pos));
        // The highest block in that column is the stone at y -50, so the WORLD_SURFACE height is
        // one above it, -49.
        assertEquals(-49, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, -3, 20));
        assertFalse(chunk.isEmpty());
    }
}
