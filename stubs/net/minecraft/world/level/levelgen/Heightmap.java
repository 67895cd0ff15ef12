/*
 * Stand-in for Minecraft's Heightmap (the game is not served by any registry here). Like the game's,
 * it is sized by the height of the chunk it is made for, so it needs a chunk; it answers from the
 * updates it was given alone: per column, the lowest height above every non-air block set so far.
 */
package net.minecraft.world.level.levelgen;

import java.util.BitSet;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Heightmap {

    public enum Types {
        WORLD_SURFACE, OCEAN_FLOOR
    }

    /** One bit per height that holds a non-air block, one set per column. */
    private final BitSet[] columns = new BitSet[16 * 16];

    public Heightmap(LevelChunk chunk, Types type) {
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new BitSet(chunk.m_141928_());
        }
    }

    /** Records the block set at x, y, z; returns whether the column's height changed. */
    public synchronized boolean m_64249_(int x, int y, int z, BlockState state) {
        int before = m_64242_(x, z);
        columns[z * 16 + x].set(y, !state.m_60795_());
        return m_64242_(x, z) != before;
    }

    /** The first height above the column's highest block, or 0 for an empty column. */
    public synchronized int m_64242_(int x, int z) {
        return columns[z * 16 + x].length();
    }
}
