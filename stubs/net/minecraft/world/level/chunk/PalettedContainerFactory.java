/*
 * Stand-in for Minecraft's PalettedContainerFactory (the game is not served by any registry here):
 * makes a section's block container, filled with air, and its biome container, holding the one
 * biome of the registries.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PalettedContainerFactory {

    private final RegistryAccess registryAccess;

    private PalettedContainerFactory(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public static PalettedContainerFactory m_415138_(RegistryAccess registryAccess) {
        return new PalettedContainerFactory(registryAccess);
    }

    public PalettedContainer<BlockState> m_415808_() {
        return new PalettedContainer<>(Blocks.f_50016_.m_49966_(), 4);
    }

    public PalettedContainer<Holder<Biome>> m_419256_() {
        return new PalettedContainer<>(registryAccess.biome(), 2);
    }
}
