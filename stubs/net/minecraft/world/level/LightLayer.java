/*
 * Stand-in for Minecraft's LightLayer (the game is not served by any registry here).
 */
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
