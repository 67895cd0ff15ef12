/*
 * Stand-in for Minecraft's PalettedContainerRO (the game is not served by any registry here).
 */
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {

    /** The value at container coordinates: 0 to 15 for blocks, 0 to 3 for biomes. */
    T m_63087_(int x, int y, int z);
}
