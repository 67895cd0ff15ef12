/*
 * Holds one 16-block-tall slice of a chunk column in its own LevelChunkSection and translates
 * world coordinates into section-local ones. Every read and write first passes isInBounds;
 * out-of-range positions read as air or empty fluid and writes to them are dropped. Each accepted
 * write marks the slice dirty and feeds every heightmap type, each heightmap created lazily over
 * the level's chunk at the same column. The dirty flag, inhabited time and load timestamp serve
 * whoever saves and unloads slices, and shouldKeepLoaded combines emptiness with age since
 * construction.
 */
package com.syvizo.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A single 16x16x16 chunky chunk backed by one chunk section
 */
public class WorkingChunkyChunk {
    
    private final Level level;
    private final ChunkPos chunkPos;
    private final int cubeY;
    private final int minY;
    private final int maxY;
    private final LevelChunkSection section;
    private final Map<Heightmap.Types, Heightmap> heightmaps;
    
    /**
     * Set by every accepted write and by setBiome; only setUnsaved(false) clears it.
     */
    private boolean isDirty = false;
    private long inhabitedTime = 0;
    /**
     * Wall-clock milliseconds at construction, read by shouldKeepLoaded.
     */
    private long loadTime = System.currentTimeMillis();
    
    public WorkingChunkyChunk(Level level, ChunkPos chunkPos, int cubeY) {
        this.level = level;
        this.chunkPos = chunkPos;
        this.cubeY = cubeY;
        // Example: cubeY = -2 covers world y -32 to -17, and cubeY = 4 covers 64 to 79.
        this.minY = cubeY * 16;
        this.maxY = this.minY + 15;
        
        // Create the section with proper biome handling
        PalettedContainerFactory biomeContainer = PalettedContainerFactory.m_415138_(level.m_9598_());
        // Both containers come from a PalettedContainerFactory built from the level's m_9598_
        // value, so the section starts empty.
        this.section = new LevelChunkSection(
            biomeContainer.m_415808_(),
            biomeContainer.m_419256_()
        );
        
        // A concurrent map lets computeIfAbsent create each heightmap type once even under
        // concurrent callers.
        this.heightmaps = new ConcurrentHashMap<>();
    }
    
    public BlockState getBlockState(BlockPos pos) {
        // Callers cannot tell an out-of-bounds read from a real air block.
        if (!isInBounds(pos)) {
            return Blocks.f_50016_.m_49966_(); // AIR block
        }
        // The & 15 keeps the low four bits, so world x = -1 maps to 15 and x = 37 to 5; y - minY
        // lies in 0..15 once the bounds check passed.
        return this.section.m_62982_(pos.m_123341_() & 15, pos.m_123342_() - this.minY, pos.m_123343_() & 15);
    }
    
    public FluidState getFluidState(BlockPos pos) {
        if (!isInBounds(pos)) {
            return Fluids.f_76191_.m_76145_(); // Empty fluid
        }
        return this.section.m_63007_(pos.m_123341_() & 15, pos.m_123342_() - this.minY, pos.m_123343_() & 15);
    }
    
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (!isInBounds(pos)) {
            return Blocks.f_50016_.m_49966_(); // AIR block
        }
        
        // The previous state is read before the write so it can be returned to the caller.
        BlockState oldState = this.section.m_62982_(pos.m_123341_() & 15, pos.m_123342_() - this.minY, pos.m_123343_() & 15);
        this.section.m_62991_(pos.m_123341_() & 15, pos.m_123342_() - this.minY, pos.m_123343_() & 15, state, false);
        markDirty();
        
        // Update heightmaps
        for (Heightmap.Types type : Heightmap.Types.values()) {
            Heightmap heightmap = getOrCreateHeightmap(type);
            heightmap.m_64249_(pos.m_123341_() & 15, pos.m_123342_() - this.minY, pos.m_123343_() & 15, state);
        }
        
        return oldState;
    }
    
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = getOrCreateHeightmap(type);
        // Masking lets any world x and z select the column; minY is added back to turn the
        // heightmap value into a world height.
        return heightmap.m_64242_(x & 15, z & 15) + this.minY;
    }
    
    // A missing heightmap is created over the level's chunk for this column, which gives it its height
    private Heightmap getOrCreateHeightmap(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this.level.m_6325_(this.chunkPos.f_45578_, this.chunkPos.f_45579_), t));
    }
    
    public ChunkPos getPos() {
        return this.chunkPos;
    }
    
    public int getMinBuildHeight() {
        return this.minY;
    }
    
    public int getMaxBuildHeight() {
        return this.maxY;
    }
    
    public Level getLevel() {
        return this.level;
    }
    
    public LevelChunkSection getSection() {
        return this.section;
    }
    
    public int getCubeY() {
        return this.cubeY;
    }
    
    public int getMinY() {
        return this.minY;
    }
    
    public int getMaxY() {
        return this.maxY;
    }
    
    public void setUnsaved(boolean unsaved) {
        // Writes the same flag as markDirty and isDirty, so setUnsaved(false) is the way to clear
        // it after saving.
        this.isDirty = unsaved;
    }
    
    public boolean isUnsaved() {
        return this.isDirty;
    }
    
    public long getInhabitedTime() {
        return this.inhabitedTime;
    }
    
    public void setInhabitedTime(long time) {
        this.inhabitedTime = time;
    }
    
    public boolean isEmpty() {
        return this.section.m_188008_();
    }
    
    public Map<Heightmap.Types, Heightmap> getHeightmaps() {
        // Returns the live map, including heightmaps created later.
        return this.heightmaps;
    }
    
    public void markDirty() {
        this.isDirty = true;
    }
    
    public boolean isDirty() {
        return this.isDirty;
    }
    
    public long getLoadTime() {
        return this.loadTime;
    }
    
    public boolean isInBounds(BlockPos pos) {
        // x and z must lie between the values chunkPos returns from m_45604_ and m_45608_, and
        // from m_45605_ and m_45609_, all inclusive; y must lie in minY..maxY.
        return pos.m_123341_() >= this.chunkPos.m_45604_() && pos.m_123341_() <= this.chunkPos.m_45608_() &&
               pos.m_123343_() >= this.chunkPos.m_45605_() && pos.m_123343_() <= this.chunkPos.m_45609_() &&
               pos.m_123342_() >= this.minY && pos.m_123342_() <= this.maxY;
    }
    
    public boolean isInBounds(int x, int y, int z) {
        return x >= this.chunkPos.m_45604_() && x <= this.chunkPos.m_45608_() &&
               z >= this.chunkPos.m_45605_() && z <= this.chunkPos.m_45609_() &&
               y >= this.minY && y <= this.maxY;
    }
    
    public boolean shouldKeepLoaded() {
        long timeSinceLoad = System.currentTimeMillis() - this.loadTime;
        // Example: an empty slice loaded 10 s ago is kept, the same slice at 45 s is not, and a
        // non-empty slice is kept at any age.
        return !isEmpty() || timeSinceLoad < 30000; // Non-empty, or loaded less than 30 seconds ago
    }
    
    // Biome handling methods
    
    public Holder<Biome> getBiome(int x, int y, int z) {
        // Example with minY 64: x = 37, y = 73, z = 2 reads biome cell (1, 2, 0), since 5 >> 2 =
        // 1, 9 >> 2 = 2 and 2 >> 2 = 0.
        if (isInBounds(x, y, z)) {
            // Inside the bounds the section's own biome data is read, one entry per 4 x 4 x 4
            // blocks; outside them the level is asked instead.
            return this.section.m_187996_().m_63087_((x & 15) >> 2, (y - this.minY) >> 2, (z & 15) >> 2);
        }
        return this.level.m_204166_(new BlockPos(x, y, z));
    }
    
    public void setBiome(int x, int y, int z, Holder<Biome> biome) {
        // An out-of-bounds call changes nothing, not even the dirty flag.
        if (isInBounds(x, y, z)) {
            // The biome itself is not stored; only marks the chunk dirty
            markDirty();
        }
    }
}
