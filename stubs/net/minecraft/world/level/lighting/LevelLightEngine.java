/*
 * Stand-in for Minecraft's LevelLightEngine (the game is not served by any registry here). Light is
 * worked out from the level when asked: sky light is 15 above the column's top block and 0 below
 * it; block light comes from the light-emitting blocks, one less per block of Manhattan distance.
 */
package net.minecraft.world.level.lighting;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class LevelLightEngine {

    @FunctionalInterface
    public interface LayerLightEventListener {
        int m_7768_(BlockPos pos);
    }

    private final ServerLevel level;

    public LevelLightEngine(ServerLevel level) {
        this.level = level;
    }

    public LayerLightEventListener m_75814_(LightLayer layer) {
        return layer == LightLayer.SKY ? this::skyLight : this::blockLight;
    }

    /** Checks the block's light: the engine fetches its chunk for lighting. */
    public void m_7174_(BlockPos pos) {
        level.getChunkSource().getChunkForLighting(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    private int skyLight(BlockPos pos) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        int top = Level.SURFACE_Y;
        for (BlockPos set : level.setBlocks().keySet()) {
            if (set.m_123341_() == x && set.m_123343_() == z) {
                top = Math.max(top, set.m_123342_());
            }
        }
        while (top >= level.m_141937_() && level.m_8055_(new BlockPos(x, top, z)).m_60795_()) {
            top--;
        }
        return pos.m_123342_() > top ? 15 : 0;
    }

    private int blockLight(BlockPos pos) {
        int light = 0;
        for (Map.Entry<BlockPos, BlockState> entry : level.setBlocks().entrySet()) {
            BlockPos source = entry.getKey();
            int distance = Math.abs(source.m_123341_() - pos.m_123341_()) + Math.abs(source.m_123342_() - pos.m_123342_())
                + Math.abs(source.m_123343_() - pos.m_123343_());
            light = Math.max(light, entry.getValue().m_60791_() - distance);
        }
        return light;
    }
}
