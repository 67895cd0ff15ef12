/*
 * Stand-in for Minecraft's PalettedContainer (the game is not served by any registry here): the 16 x
 * 16 x 16 block values of a section, or its 4 x 4 x 4 biome values, stored as indices into a palette
 * of the distinct values. While only one value has been stored it keeps no indices at all. As in the
 * game, coordinates beyond the edge run into the next axis's bits, and an index past the end fails.
 */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

public class PalettedContainer<T> implements PalettedContainerRO<T> {

    private final List<T> palette = new ArrayList<>();
    /** Bits per coordinate: 4 for 16 values per edge, 2 for 4. */
    private final int bits;
    private short[] indices;

    public PalettedContainer(T initialValue, int bits) {
        palette.add(initialValue);
        this.bits = bits;
    }

    @Override
    public synchronized T m_63087_(int x, int y, int z) {
        int index = index(x, y, z);
        if (index < 0 || index >= 1 << 3 * bits) {
            throw new IllegalArgumentException("index " + index + " is outside the container");
        }
        return palette.get(indices == null ? 0 : indices[index]);
    }

    /** Stores the value and returns the one it replaces. */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        int id = palette.indexOf(value);
        if (id < 0) {
            id = palette.size();
            palette.add(value);
        }
        if (indices == null) {
            if (id == 0) {
                return palette.get(0);
            }
            indices = new short[1 << 3 * bits];
        }
        int index = index(x, y, z);
        T old = palette.get(indices[index]);
        indices[index] = (short) id;
        return old;
    }

    private int index(int x, int y, int z) {
        return (((y << bits) | z) << bits) | x;
    }
}
