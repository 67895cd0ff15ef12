/*
 * Stand-in for Minecraft's Heightmap (the game is not served by any registry here). The mod makes its
 * heightmaps with no chunk, so this one answers from the updates it was given alone: per column, the
 * lowest height above every non-air block set so far, for heights 0 to 63 above the map's bottom.
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Heightmap {

    public enum Types {
        WORLD_SURFACE, OCEAN_FLOOR
    }

    /** One bit per height that holds a non-air block, one long per column. */
    private final long[] columns = new long[16 * 16];

    public Heightmap(LevelChunk chunk, Types type) {
    }

    /** Records the block set at x, y, z; returns whether the column's height changed. */
    public synchronized boolean m_64249_(int x, int y, int z, BlockState state) {
        int before = m_64242_(x, z);
        if (state.m_60795_()) {
            columns[z * 16 + x] &= ~(1L << y);
        } else {
            columns[z * 16 + x] |= 1L << y;
        }
        return m_64242_(x, z) != before;
    }

    /** The first height above the column's highest block, or 0 for an empty column. */
    public synchronized int m_64242_(int x, int z) {
        return 64 - Long.numberOfLeadingZeros(columns[z * 16 + x]);
    }
}
