/*
 * Stand-in for Minecraft's DimensionType (the game is not served by any registry here): the lowest
 * block Y of a level and its height in blocks.
 */
package net.minecraft.world.level.dimension;

public record DimensionType(int f_156647_, int f_156648_) {
}
