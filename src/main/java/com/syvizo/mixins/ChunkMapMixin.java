package com.syvizo.mixins;

import com.syvizo.SafeSyviZoMod;
import com.syvizo.manager.OptimizedChunkManager;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LightChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin that reports chunk lighting requests to the chunk manager.
 */
@Mixin(ServerChunkCache.class)
public class ChunkMapMixin {

    /**
     * This resolves to the cache's own level field, so the manager lookup is made for this cache's
     * world.
     */
    @Shadow(remap = false) private ServerLevel level;

    /**
     * Track chunk lighting requests in the chunk manager.
     */
    @Inject(method = "getChunkForLighting(II)Lnet/minecraft/world/level/chunk/LightChunk;",
            at = @At("HEAD"), require = 0, remap = false)
    private void onGetChunkForLighting(int chunkX, int chunkZ, CallbackInfoReturnable<LightChunk> cir) {
        // Tracking is skipped when no manager is returned for this level. The injection never
        // cancels, so the original chunk lookup always proceeds.
        OptimizedChunkManager chunkManager = SafeSyviZoMod.getChunkManager(level);
        if (chunkManager != null) {
            // Let the chunk manager know about this request for cube priority
            chunkManager.trackChunkRequest(new ChunkPos(chunkX, chunkZ), 1);
        }
    }
}
