/*
 * Stand-in for Minecraft's ServerChunkCache (the game is not served by any registry here). Its
 * lighting lookup runs the mixins' head injectors first, as the woven game class would.
 */
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LightChunk;
import net.minecraftforge.fml.MixinWeaver;

public class ServerChunkCache {

    public final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public LightChunk getChunkForLighting(int chunkX, int chunkZ) {
        MixinWeaver.head(this, "getChunkForLighting", chunkX, chunkZ);
        return level.m_6325_(chunkX, chunkZ);
    }
}
