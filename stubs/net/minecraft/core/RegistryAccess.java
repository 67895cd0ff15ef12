/*
 * Stand-in for Minecraft's RegistryAccess (the game is not served by any registry here): the stand-in
 * worlds have a single biome, which is all a section's biome container needs.
 */
package net.minecraft.core;

import net.minecraft.world.level.biome.Biome;

public class RegistryAccess {

    private final Holder<Biome> biome = new Holder<>(new Biome("minecraft:plains"));

    public Holder<Biome> biome() {
        return biome;
    }
}
