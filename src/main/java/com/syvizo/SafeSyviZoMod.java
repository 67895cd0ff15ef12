/*
 * Forge mod entry point that, once built, registers itself and two event handlers on the Forge bus
 * and creates a SyviZoMod so that class's server handlers run as well. On server start it builds
 * an OptimizedChunkManager and a PerformanceMonitor for each ServerLevel, hands the monitor that
 * level's manager, and keys both by level in static maps. On server stop it shuts all managers
 * down, then all monitors, and clears both maps, so the static getters return null outside the
 * start-to-stop window. It also greets each joining player with fixed chat lines and registers
 * three commands on the dispatcher.
 */
package com.syvizo;

import com.syvizo.commands.AdvancedPerformanceCommand;
import com.syvizo.commands.LightingPerformanceCommand;
import com.syvizo.commands.MultiThreadingCommand;
import com.syvizo.events.SyviZoEventHandler;
import com.syvizo.events.SyviZoTickHandler;
import com.syvizo.manager.OptimizedChunkManager;
import com.syvizo.performance.PerformanceMonitor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Safe version of Chunky Chunks Mod
 */
@Mod(SafeSyviZoMod.MODID)
public class SafeSyviZoMod {

    public static final String MODID = "syvizo";
    private static final Logger LOGGER = LogManager.getLogger();

    // Store chunk managers for each world
    private static final Map<Level, OptimizedChunkManager> chunkManagers = new HashMap<>();

    // Store performance monitors for each world
    private static final Map<Level, PerformanceMonitor> performanceMonitors = new HashMap<>();

    public SafeSyviZoMod() {
        // Register event handlers
        MinecraftForge.EVENT_BUS.register(this);

        // Register our real integration event handler
        MinecraftForge.EVENT_BUS.register(new SyviZoEventHandler());
        MinecraftForge.EVENT_BUS.register(new SyviZoTickHandler());
        // The earlier entry class registers itself and keeps a world provider for each level.
        new SyviZoMod();

        LOGGER.info("Safe Chunky Chunks mod loaded successfully!");
        LOGGER.info("This mod provides advanced chunky chunk loading with real integration!");
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("Server starting - initializing Chunky Chunks for all levels");

        try {
            // Iterates the ServerLevel values yielded by the server's m_129785_; put replaces any
            // earlier entry for the same level, so each level keeps one manager and one monitor.
            for (ServerLevel level : event.getServer().m_129785_()) {
                // Create optimized chunk manager
                OptimizedChunkManager manager = new OptimizedChunkManager(level);
                chunkManagers.put(level, manager);

                // Create performance monitor
                PerformanceMonitor monitor = new PerformanceMonitor(level, manager);
                performanceMonitors.put(level, monitor);

                LOGGER.info("Initialized optimized Chunky Chunks manager and performance monitor for level: " + level.m_46472_().m_447358_());
            }
            LOGGER.info("Chunky Chunks system ready. Active systems initialized.");
        } catch (Exception e) {
            // Only the message is logged; levels handled before the failure keep their entries,
            // while later ones get none and their getters return null.
            LOGGER.error("Error initializing Chunky Chunks system: " + e.getMessage());
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Server stopping - shutting down Chunky Chunks");

        try {
            // Shutdown all chunk managers
            for (OptimizedChunkManager manager : chunkManagers.values()) {
                // Managers are shut down before the monitors that hold them; an exception here
                // skips the remaining shutdowns and leaves both maps uncleared.
                manager.shutdown();
            }

            // Shutdown all performance monitors
            for (PerformanceMonitor monitor : performanceMonitors.values()) {
                monitor.shutdown();
            }

            // Clear maps
            chunkManagers.clear();
            performanceMonitors.clear();

            LOGGER.info("Chunky Chunks cleanup completed");
        } catch (Exception e) {
            LOGGER.error("Error during Chunky Chunks cleanup: " + e.getMessage());
        }
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match filters to ServerPlayer and binds player in one step; other entity
        // types get no messages.
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                // Each line is sent as its own literal component; the § sequences are Minecraft
                // formatting codes for colour.
                player.m_215096_(Component.m_237113_("§6[Chunky Chunks] §aAdvanced lighting optimizations active!"));
                player.m_215096_(Component.m_237113_("§7► Sparse light data storage §a✓"));
                player.m_215096_(Component.m_237113_("§7► Batched lighting updates §a✓"));
                player.m_215096_(Component.m_237113_("§7► Player-proximate prioritization §a✓"));
                player.m_215096_(Component.m_237113_("§7► Spatial indexing for O(1) lookups §a✓"));
                player.m_215096_(Component.m_237113_("§7► Predictive chunk loading §a✓"));
                player.m_215096_(Component.m_237113_("§7► Memory pooling & SIMD operations §a✓"));
                player.m_215096_(Component.m_237113_("§7► Occlusion culling & adaptive scaling §a✓"));
                player.m_215096_(Component.m_237113_("§7► Multi-threaded chunk loading §a✓"));

                LOGGER.info("Sent performance optimization welcome message to player: " + player.m_7755_().getString());
            } catch (Exception e) {
                LOGGER.error("Error in player join event: " + e.getMessage());
            }
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Register lighting performance command
        LightingPerformanceCommand.register(event.getDispatcher());

        // Register advanced performance monitoring command
        AdvancedPerformanceCommand.register(event.getDispatcher());

        // Register multi-threading command
        MultiThreadingCommand.register(event.getDispatcher());

        LOGGER.info("Registered all performance monitoring commands including multi-threading");
    }

    /**
     * Get chunk manager for a level
     */
    public static OptimizedChunkManager getChunkManager(Level level) {
        // Returns null for a level with no entry, such as before server start or after stop.
        return chunkManagers.get(level);
    }

    /**
     * Get chunk manager for a server level
     */
    public static OptimizedChunkManager getChunkManager(ServerLevel level) {
        // Reads the same map as the Level overload, so both return the same manager for a given
        // level.
        return chunkManagers.get(level);
    }

    /**
     * Get all chunk managers
     */
    public static Map<Level, OptimizedChunkManager> getAllChunkManagers() {
        // Returns the live static map rather than a copy, so changes made by callers alter what
        // the stop handler shuts down.
        return chunkManagers;
    }

    /**
     * Get performance monitor for a level
     */
    public static PerformanceMonitor getPerformanceMonitor(Level level) {
        return performanceMonitors.get(level);
    }

    /**
     * Get all performance monitors
     */
    public static Map<Level, PerformanceMonitor> getAllPerformanceMonitors() {
        // Also the live map; the same caution as getAllChunkManagers applies.
        return performanceMonitors;
    }
}
