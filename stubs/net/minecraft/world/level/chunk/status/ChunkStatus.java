/*
 * Stand-in for Minecraft's ChunkStatus (the game is not served by any registry here): only named by
 * an earlier version's class that nothing calls.
 */
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
}
