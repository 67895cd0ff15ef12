/*
 * Stand-in for Minecraft's ServerLevel (the game is not served by any registry here): a level on the
 * server, with its players, its chunk cache and its light engine.
 */
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       RegistryAccess registryAccess) {
        super(dimension, dimensionType, registryAccess);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> m_6907_() {
        return players;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public LevelLightEngine m_5518_() {
        return lightEngine;
    }
}
