/*
 * Stand-in for Minecraft's FluidState (the game is not served by any registry here): none of the
 * stand-in blocks holds a fluid, so the only state is the empty one.
 */
package net.minecraft.world.level.material;

public final class FluidState {
}
