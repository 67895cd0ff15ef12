/*
 * Stand-in for Minecraft's LightChunk (the game is not served by any registry here): a chunk as the
 * light engine sees it.
 */
package net.minecraft.world.level.chunk;

public interface LightChunk {
}
