/*
 * Stand-in for Minecraft's LevelChunkSection (the game is not served by any registry here): the
 * blocks and biomes of one 16 x 16 x 16 section.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class LevelChunkSection {

    private final PalettedContainer<BlockState> states;
    private final PalettedContainerRO<Holder<Biome>> biomes;
    private int nonAirBlocks;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
    }

    public BlockState m_62982_(int x, int y, int z) {
        return states.m_63087_(x, y, z);
    }

    /** Sets the block and returns the one it replaces. */
    public synchronized BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        nonAirBlocks += (state.m_60795_() ? 0 : 1) - (old.m_60795_() ? 0 : 1);
        return old;
    }

    public FluidState m_63007_(int x, int y, int z) {
        return Fluids.f_76191_.m_76145_();
    }

    public PalettedContainerRO<Holder<Biome>> m_187996_() {
        return biomes;
    }

    /** Whether the section holds nothing but air. */
    public synchronized boolean m_188008_() {
        return nonAirBlocks == 0;
    }
}
