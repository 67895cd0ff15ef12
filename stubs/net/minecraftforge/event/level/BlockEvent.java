/*
 * Stand-in for Forge's block events (Forge is not served by any registry here), posted when a player
 * places or breaks a block.
 */
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEvent {

    private final Level level;
    private final BlockPos pos;

    private BlockEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public static class EntityPlaceEvent extends BlockEvent {

        private final BlockState placedBlock;

        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placedBlock) {
            super(level, pos);
            this.placedBlock = placedBlock;
        }

        public BlockState getPlacedBlock() {
            return placedBlock;
        }
    }

    public static class BreakEvent extends BlockEvent {

        private final BlockState state;

        public BreakEvent(Level level, BlockPos pos, BlockState state) {
            super(level, pos);
            this.state = state;
        }

        /** The block being broken. */
        public BlockState getState() {
            return state;
        }
    }
}
