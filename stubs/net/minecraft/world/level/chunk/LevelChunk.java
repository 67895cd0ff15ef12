/*
 * Stand-in for Minecraft's LevelChunk (the game is not served by any registry here): one column of a
 * level, reading its blocks from the level.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk implements LightChunk {

    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    /** The level's height in blocks. */
    public int m_141928_() {
        return level.m_151558_() - level.m_141937_();
    }
}
