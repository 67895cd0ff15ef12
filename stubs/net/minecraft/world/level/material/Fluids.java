/*
 * Stand-in for Minecraft's Fluids (the game is not served by any registry here).
 */
package net.minecraft.world.level.material;

public final class Fluids {

    /** The empty fluid. */
    public static final Fluid f_76191_ = new Fluid();

    private Fluids() {
    }

    public static final class Fluid {

        private final FluidState defaultState = new FluidState();

        public FluidState m_76145_() {
            return defaultState;
        }
    }
}
