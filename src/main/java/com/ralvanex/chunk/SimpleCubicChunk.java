/*
 * Stores one 16-block-tall cube of a chunk column. A single LevelChunkSection holds its block,
 * fluid and biome data, and two heightmaps built over the level's column at the same ChunkPos hold
 * surface heights. Each block read and write first checks isInBounds and then turns world
 * coordinates into section-local ones. Each write sets the dirty flag and passes the new state to
 * both heightmaps. setUnsaved, markDirty and isDirty all use that same flag.
 */
package com.ralvanex.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class SimpleCubicChunk {
    private final Level level;
    private final ChunkPos chunkPos;
    private final int cubeY;
    private final int minY;
    private final int maxY;
    private final ChunkStatus status;
    private final LevelChunkSection section;
    private final Map<Heightmap.Types, Heightmap> heightmaps;

    private boolean isDirty = false;
    private long inhabitedTime = 0;

    public SimpleCubicChunk(Level level, ChunkPos chunkPos, int cubeY, ChunkStatus status) {
        this.level = level;
        this.chunkPos = chunkPos;
        this.cubeY = cubeY;
        // Cubes stack in steps of 16, and both bounds are inclusive, so cubeY -2 gives minY -32
        // and maxY -17.
        this.minY = cubeY * 16;
        this.maxY = minY + 15;
        this.status = status;
        var biomeContainer = PalettedContainerFactory.m_415138_(level.m_9598_());
        this.section = new LevelChunkSection(biomeContainer.m_415808_(), biomeContainer.m_419256_());
        // The heightmaps come from the level's existing column at this x/z, so cubes at the same
        // chunk position are each given heightmaps over that same column.
        LevelChunk column = level.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_);
        // Map.of gives an immutable map with only these two types, so getHeight falls back for any
        // other type.
        this.heightmaps = Map.of(
                Heightmap.Types.OCEAN_FLOOR, new Heightmap(column, Heightmap.Types.OCEAN_FLOOR),
                Heightmap.Types.WORLD_SURFACE, new Heightmap(column, Heightmap.Types.WORLD_SURFACE)
        );
    }

    public BlockState getBlockState(BlockPos pos) {
        // Reads outside this cube return the default state of Blocks.f_50016_ and do not throw.
        if (!isInBounds(pos)) return Blocks.f_50016_.m_49966_();
        // Section-local coordinates: x/z within the column, y relative to the cube bottom
        return this.section.m_62982_(pos.m_123341_() & 15, pos.m_123342_() - minY, pos.m_123343_() & 15);
    }

    public FluidState getFluidState(BlockPos pos) {
        if (!isInBounds(pos)) return Fluids.f_76191_.m_76145_();
        return this.section.m_63007_(pos.m_123341_() & 15, pos.m_123342_() - minY, pos.m_123343_() & 15);
    }

    public void setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (!isInBounds(pos)) return;
        // The & 15 wraps negative x/z into 0..15, so x = -1 gives 15. Subtracting minY gives local
        // y, so y = -20 with minY -32 gives 12.
        this.section.m_62991_(pos.m_123341_() & 15, pos.m_123342_() - minY, pos.m_123343_() & 15, state, false);
        markDirty();
        // Each heightmap gets the same section-local y as the section write, not the world y.
        for (Heightmap heightmap : this.heightmaps.values()) {
            heightmap.m_64249_(pos.m_123341_() & 15, pos.m_123342_() - minY, pos.m_123343_() & 15, state);
        }
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = this.heightmaps.get(type);
        if (heightmap != null) {
            // The stored height is local, so adding minY puts it back in world terms: 5 with minY
            // 32 gives 37.
            return heightmap.m_64242_(x & 15, z & 15) + minY;
        }
        return minY;
    }

    public ChunkPos getPos() { return chunkPos; }
    public int getMinBuildHeight() { return minY; }
    public int getMaxBuildHeight() { return maxY; }
    public Level getLevel() { return level; }
    public ChunkStatus getStatus() { return status; }
    public LevelChunkSection getSection() { return section; }
    public PalettedContainerRO<Holder<Biome>> getBiomes() { return this.section.m_187996_(); }
    /**
     * setUnsaved(false) is the only way to clear the flag that markDirty sets.
     */
    public void setUnsaved(boolean unsaved) { this.isDirty = unsaved; }
    public boolean isUnsaved() { return isDirty; }
    public long getInhabitedTime() { return inhabitedTime; }
    public void setInhabitedTime(long time) { this.inhabitedTime = time; }
    public boolean isEmpty() { return this.section.m_188008_(); }
    public Map<Heightmap.Types, Heightmap> getHeightmaps() { return this.heightmaps; }

    public void markDirty() { this.isDirty = true; }
    public boolean isDirty() { return isDirty; }
    public int getCubeY() { return cubeY; }
    public boolean isInBounds(BlockPos pos) {
        return pos.m_123341_() >= chunkPos.m_45604_() && pos.m_123341_() <= chunkPos.m_45608_()
                && pos.m_123343_() >= chunkPos.m_45605_() && pos.m_123343_() <= chunkPos.m_45609_()
                && pos.m_123342_() >= minY && pos.m_123342_() <= maxY;
    }
    public int getMinY() { return minY; }
    public int getMaxY() { return maxY; }
}
