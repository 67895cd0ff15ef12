/*
 * Stand-in for Minecraft's Blocks (the game is not served by any registry here): the four blocks the
 * mod names, and glowstone as a light source for the console.
 */
package net.minecraft.world.level.block;

import java.util.Map;

public final class Blocks {

    public static final Block f_50016_ = new Block("air", 0, 0);
    public static final Block f_50069_ = new Block("stone", 0, 15);
    public static final Block f_50493_ = new Block("dirt", 0, 15);
    public static final Block f_50440_ = new Block("grass_block", 0, 15);
    public static final Block GLOWSTONE = new Block("glowstone", 15, 15);

    private static final Map<String, Block> BY_NAME = Map.of(
        "air", f_50016_, "stone", f_50069_, "dirt", f_50493_, "grass_block", f_50440_, "glowstone", GLOWSTONE);

    private Blocks() {
    }

    /** The block with this name, with or without the minecraft: prefix, or null. */
    public static Block byName(String name) {
        return BY_NAME.get(name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name);
    }
}
