/*
 * Stand-in for Forge's tick events (Forge is not served by any registry here), posted after each
 * server tick and each level tick.
 */
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;
import net.minecraftforge.fml.LogicalSide;

public final class TickEvent {

    private TickEvent() {
    }

    public static final class ServerTickEvent {

        private ServerTickEvent() {
        }

        /** haveTimeSupplier tells whether the tick has time left for extra work. */
        public record Post(BooleanSupplier haveTimeSupplier) {
        }
    }

    public static final class LevelTickEvent {

        private LevelTickEvent() {
        }

        public record Post(LogicalSide side, Level level, BooleanSupplier haveTimeSupplier) {
        }
    }
}
