/*
 * Keeps one ChunkyWorldProvider per server level in a static map, filled on server start and
 * emptied on server stop. The constructor registers the instance on the Forge bus, which is what
 * makes the two handlers run; SafeSyviZoMod's constructor creates it. On stop each provider's
 * saveAllDirtySyviZo runs before the map is cleared, so saving happens while every provider is
 * still reachable. Other code reaches providers through the static getters.
 */
package com.syvizo;

import com.syvizo.world.ChunkyWorldProvider;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chunky Chunks Mod - 16x16x16 Chunk Loading System
 */
public class SyviZoMod {
    
    public static final String MODID = "syvizo";
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Store world providers for each world
    private static final Map<Level, ChunkyWorldProvider> worldProviders = new HashMap<>();
    
    public SyviZoMod() {
        // Register event handlers
        MinecraftForge.EVENT_BUS.register(this);
        
        LOGGER.info("Chunky Chunks mod loaded successfully!");
    }
    
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("Server starting - initializing Chunky Chunks for all levels");

        // Unlike SafeSyviZoMod's handler there is no try block, so an exception from one
        // provider's construction stops the loop and propagates to the event bus.
        for (ServerLevel level : event.getServer().m_129785_()) {
            ChunkyWorldProvider worldProvider = new ChunkyWorldProvider(level);
            worldProviders.put(level, worldProvider);
            LOGGER.info("Initialized Chunky Chunks for level: " + level.m_46472_().m_447358_());
        }
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Server stopping - saving all chunky chunks");
        
        // Save all world providers
        for (ChunkyWorldProvider worldProvider : worldProviders.values()) {
            // A throw from one provider skips the saves of those after it and the clear below.
            worldProvider.saveAllDirtySyviZo();
        }
        
        // Clear world providers
        worldProviders.clear();
        
        LOGGER.info("Chunky Chunks cleanup completed");
    }
    
    /**
     * Get world provider for a level
     */
    public static ChunkyWorldProvider getWorldProvider(Level level) {
        // Returns null for a level not initialized, or for any level after server stop.
        return worldProviders.get(level);
    }
    
    /**
     * Get all world providers
     */
    public static Map<Level, ChunkyWorldProvider> getAllWorldProviders() {
        // Returns the live map, so callers see later additions and the clear on stop.
        return worldProviders;
    }
}
