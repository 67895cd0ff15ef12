/*
 * Stand-in for Minecraft's PalettedContainerRO (the game is not served by any registry here).
 */
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {

    /** The value at section coordinates 0 to 15. */
    T m_63087_(int x, int y, int z);
}
