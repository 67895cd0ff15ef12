/*
 * Stand-in for Minecraft's Biome (the game is not served by any registry here).
 */
package net.minecraft.world.level.biome;

public record Biome(String name) {
}
