/*
 * Stand-in for Minecraft's Level (the game is not served by any registry here): a flat world of
 * stone, three layers of dirt and grass on top at y 63, plus the blocks players have set, which are
 * kept in a concurrent map so worker threads can read the level.
 */
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public class Level {

    public static final int SURFACE_Y = 63;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> setBlocks = new ConcurrentHashMap<>();

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public DimensionType m_6042_() {
        return dimensionType;
    }

    /** The lowest block Y. */
    public int m_141937_() {
        return dimensionType.f_156647_();
    }

    /** One above the highest block Y. */
    public int m_151558_() {
        return dimensionType.f_156647_() + dimensionType.f_156648_();
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return registryAccess.biome();
    }

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = setBlocks.get(pos);
        if (state != null) {
            return state;
        }
        int y = pos.m_123342_();
        if (y < m_141937_() || y > SURFACE_Y) {
            return Blocks.f_50016_.m_49966_();
        }
        return (y == SURFACE_Y ? Blocks.f_50440_ : y >= SURFACE_Y - 3 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_();
    }

    /** The chunk column at chunkX, chunkZ. */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public void setBlock(BlockPos pos, BlockState state) {
        setBlocks.put(pos, state);
    }

    /** The blocks set in this level, by position. */
    public Map<BlockPos, BlockState> setBlocks() {
        return setBlocks;
    }
}
