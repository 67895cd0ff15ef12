/*
 * Stand-in for Minecraft's PalettedContainer (the game is not served by any registry here): the 16 x
 * 16 x 16 values of a section, stored as indices into a palette of the distinct values. While only
 * one value has been stored it keeps no indices at all.
 */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

public class PalettedContainer<T> implements PalettedContainerRO<T> {

    private final List<T> palette = new ArrayList<>();
    private short[] indices;

    public PalettedContainer(T initialValue) {
        palette.add(initialValue);
    }

    @Override
    public synchronized T m_63087_(int x, int y, int z) {
        return palette.get(indices == null ? 0 : indices[index(x, y, z)]);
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
            indices = new short[16 * 16 * 16];
        }
        int index = index(x, y, z);
        T old = palette.get(indices[index]);
        indices[index] = (short) id;
        return old;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }
}
