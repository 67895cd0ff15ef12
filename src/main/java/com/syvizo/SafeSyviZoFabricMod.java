/*
 * Hooks the mod into the Fabric server lifecycle. At initialization it registers two event
 * handlers, a server-start hook, a server-stop hook, a player-join notice and three commands. The
 * start hook builds one OptimizedChunkManager and one PerformanceMonitor for each level from
 * server.method_3738(). The stop hook shuts them all down and empties both maps. Other code
 * reaches these per-level objects through the static getters, which return null for a level before
 * the start hook runs and again after the stop hook clears the maps.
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

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeSyviZoFabricMod implements ModInitializer {
    public static final String MODID = "syvizo";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);
    
    // Managers
    private static final Map<class_1937, OptimizedChunkManager> chunkManagers = new HashMap<>();
    /**
     * Both static maps use the same level objects as keys. A level normally has an entry in both
     * maps, but if the PerformanceMonitor constructor throws, its manager is already stored with
     * no monitor beside it.
     */
    private static final Map<class_1937, PerformanceMonitor> performanceMonitors = new HashMap<>();

    @Override
    public void onInitialize() {
        LOGGER.info("Safe Chunky Chunks mod (Fabric) loaded successfully!");
        LOGGER.info("This mod provides advanced chunky chunk loading with real integration!");
        
        // Register event handlers
        SyviZoEventHandler.register();
        SyviZoTickHandler.register();
        
        // Register server lifecycle events
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            LOGGER.info("Server starting - initializing Chunky Chunks for all levels");
            // Only the exception message is logged, not the stack trace. A failure on one level
            // keeps the levels stored before it and skips every level after it.
            try {
                // Initialize chunk managers and performance monitors for all levels
                for (class_3218 level : server.method_3738()) {
                    OptimizedChunkManager manager = new OptimizedChunkManager(level);
                    chunkManagers.put(level, manager);
                    
                    // The monitor is built on the manager created just above, so the manager must
                    // exist first.
                    PerformanceMonitor monitor = new PerformanceMonitor(level, manager);
                    performanceMonitors.put(level, monitor);
                    
                    LOGGER.info("Initialized Optimized Chunky Chunks manager and Performance Monitor for level: " + level.method_27983().method_29177());
                }
                LOGGER.info("Chunky Chunks system ready! Basic chunk loading active!");
            } catch (Exception e) {
                LOGGER.error("Error initializing Chunky Chunks system: " + e.getMessage());
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("Server stopping - saving all chunky chunks");
            try {
                // Shut down the chunk managers for all levels
                for (OptimizedChunkManager manager : chunkManagers.values()) {
                    // Managers are shut down before the monitors that were built on them.
                    manager.shutdown();
                }
                // Clean up performance monitors
                for (PerformanceMonitor monitor : performanceMonitors.values()) {
                    monitor.shutdown();
                }
                // The maps are cleared only if every shutdown call returned normally. A throw
                // jumps to the catch, and the stale entries stay visible through the getters.
                chunkManagers.clear();
                performanceMonitors.clear();
                LOGGER.info("Chunky Chunks cleanup completed");
            } catch (Exception e) {
                LOGGER.error("Error during Chunky Chunks cleanup: " + e.getMessage());
            }
        });

        // Register player join event for notification
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            try {
                // The § sequences are Minecraft formatting codes that color the prefix and the
                // rest of the text differently.
                class_2561 message = class_2561.method_43470("§6[Chunky Chunks] §aChunk optimization system active!");
                player.method_43502(message, false);
                LOGGER.info("Player joined: " + player.method_5477().getString());
            } catch (Exception e) {
                LOGGER.error("Error in player join event: " + e.getMessage());
            }
        });

        // Register performance monitoring commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            LightingPerformanceCommand.register(dispatcher);
            AdvancedPerformanceCommand.register(dispatcher);
            MultiThreadingCommand.register(dispatcher);
            LOGGER.info("Registered all performance monitoring commands including multi-threading");
        });
    }
    
    // Getter methods for external access
    public static OptimizedChunkManager getChunkManager(class_1937 level) {
        return chunkManagers.get(level);
    }

    /**
     * This overload reads the same map as the class_1937 one. The start hook stores class_3218
     * levels as class_1937 keys, so both lookups hit one table.
     */
    public static OptimizedChunkManager getChunkManager(class_3218 level) {
        return chunkManagers.get(level);
    }

    /**
     * Returns the live static map, not a copy, so callers see later puts and the clear at shutdown
     * and can change the contents themselves.
     */
    public static Map<class_1937, OptimizedChunkManager> getAllChunkManagers() {
        return chunkManagers;
    }
    
    public static PerformanceMonitor getPerformanceMonitor(class_1937 level) {
        return performanceMonitors.get(level);
    }
    
    /**
     * Like the chunk-manager map, this is the live map, and it is empty whenever the server is not
     * running.
     */
    public static Map<class_1937, PerformanceMonitor> getAllPerformanceMonitors() {
        return performanceMonitors;
    }
}
