/*
 * Stand-in for Minecraft's Holder (the game is not served by any registry here): a reference to a
 * registered value such as a biome.
 */
package net.minecraft.core;

public record Holder<T>(T value) {
}
