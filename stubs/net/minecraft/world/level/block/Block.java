/*
 * Stand-in for Minecraft's Block (the game is not served by any registry here).
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public final class Block {

    private final BlockState defaultState;

    Block(String name, int lightEmission, int lightBlock) {
        this.defaultState = new BlockState(name, lightEmission, lightBlock);
    }

    public BlockState m_49966_() {
        return defaultState;
    }
}
