/*
 * Forwards server-side block and chunk events to the level's OptimizedChunkManager and
 * PerformanceMonitor, both looked up per level through SafeSyviZoMod. Each handler first checks
 * that the event's level is a ServerLevel and that a manager exists, and does nothing otherwise.
 * Placements and breaks are written through the manager's setBlockState and counted as block
 * changes. Player ticks start an asynchronous load of nearby chunks, and unload events tell the
 * manager to unload chunks or to shut down once the whole level goes.
 */
package com.syvizo.events;

import com.syvizo.SafeSyviZoMod;
import com.syvizo.manager.OptimizedChunkManager;
import com.syvizo.performance.PerformanceMonitor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event handler that forwards block and chunk events to the optimized Chunky Chunks systems
 */
public class SyviZoEventHandler {

    /**
     * Only debug, info and error messages are written, and none of them change control flow.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Handle block placement with optimized systems. It runs at the lowest priority, after every
     * listener that may cancel the placement, so a cancelled placement never reaches it.
     */
    @SubscribeEvent(priority = -127)
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // The pattern check skips any level that is not a ServerLevel, so client-side events never
        // reach the managers.
        if (event.getLevel() instanceof ServerLevel level) {
            OptimizedChunkManager chunkManager = SafeSyviZoMod.getChunkManager(level);
            // A null manager means SafeSyviZoMod has none for this level, and the event is then
            // ignored, including the monitor update.
            if (chunkManager != null) {
                BlockPos pos = event.getPos();
                BlockState state = event.getPlacedBlock();
                
                // Use optimized block placement
                chunkManager.setBlockState(pos, state);
                
                // Record block change
                PerformanceMonitor monitor = SafeSyviZoMod.getPerformanceMonitor(level);
                // The change is counted only after setBlockState has been called, and only when a
                // monitor exists for the same level.
                if (monitor != null) {
                    monitor.recordBlockChange();
                }
                
                LOGGER.debug("Block placed at {} with optimized systems", pos);
            }
        }
    }

    /**
     * Handle block breaking with optimized systems, at the lowest priority for the same reason
     */
    @SubscribeEvent(priority = -127)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            OptimizedChunkManager chunkManager = SafeSyviZoMod.getChunkManager(level);
            if (chunkManager != null) {
                BlockPos pos = event.getPos();
                
                // Replace the broken block with air
                chunkManager.setBlockState(pos, Blocks.f_50016_.m_49966_());
                
                // Record block change
                PerformanceMonitor monitor = SafeSyviZoMod.getPerformanceMonitor(level);
                if (monitor != null) {
                    monitor.recordBlockChange();
                }
                
                LOGGER.debug("Block broken at {} with optimized systems", pos);
            }
        }
    }

    /**
     * Handle chunk loading
     */
    @SubscribeEvent(priority = 64)
    public void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // The returned manager is discarded, so only the lookup's own effects in SafeSyviZoMod
            // take place here.
            SafeSyviZoMod.getChunkManager(level);
        }
    }

    /**
     * Handle chunk unloading
     */
    @SubscribeEvent(priority = 64)
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            OptimizedChunkManager chunkManager = SafeSyviZoMod.getChunkManager(level);
            if (chunkManager != null) {
                // The chunk position is read from the event's chunk before it is handed to
                // unloadSyviZo.
                ChunkPos chunkPos = event.getChunk().m_7697_();
                
                chunkManager.unloadSyviZo(chunkPos);
                
                LOGGER.debug("Chunk unloaded at {} with optimized systems", chunkPos);
            }
        }
    }

    /**
     * Handle player movement for lazy loading optimization
     */
    @SubscribeEvent(priority = 64)
    public void onPlayerMove(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Looks up the player's level on every tick, so the manager is resolved for whichever
            // ServerLevel the player is in now.
            ServerLevel level = player.m_9236_();
            OptimizedChunkManager chunkManager = SafeSyviZoMod.getChunkManager(level);
            
            if (chunkManager != null) {
                // Load chunks around player every 20 ticks
                if (player.f_19797_ % 20 == 0) {
                    // Radius 3 here is smaller than the tick handler's PRELOAD_RADIUS of 8. The
                    // call returns a future at once, so the tick is not blocked while chunks load.
                    chunkManager.loadChunksAroundPlayer(player, 3)
                        .thenAccept(chunks -> {
                            // Runs only when the future completes normally and logs how many
                            // chunks the returned collection holds.
                            LOGGER.debug("Loaded {} chunks around player {} concurrently", 
                                chunks.size(), player.m_7755_().getString());
                        })
                        .exceptionally(throwable -> {
                            // Catches failures of the load itself and any exception thrown in the
                            // thenAccept callback. Only the message is logged, not the stack
                            // trace.
                            LOGGER.error("Error loading chunks around player: " + throwable.getMessage());
                            // Returning null lets the chained future complete normally, so the
                            // error goes no further.
                            return null;
                        });
                }
            }
        }
    }

    /**
     * Handle level load
     */
    @SubscribeEvent(priority = 64)
    public void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            LOGGER.info("Level loaded: {} - Chunky Chunks systems ready", level.m_46472_().m_447358_());
        }
    }

    /**
     * Handle level unload for cleanup
     */
    @SubscribeEvent(priority = 64)
    public void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            OptimizedChunkManager chunkManager = SafeSyviZoMod.getChunkManager(level);
            if (chunkManager != null) {
                // The manager is shut down only when the level unloads, and the cleanup message is
                // logged only when a manager existed.
                chunkManager.shutdown();
                LOGGER.info("Level unloaded: {} - Chunky Chunks systems cleaned up", level.m_46472_().m_447358_());
            }
        }
    }

}
