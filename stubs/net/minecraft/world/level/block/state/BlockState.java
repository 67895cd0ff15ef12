/*
 * Stand-in for Minecraft's BlockState (the game is not served by any registry here): each stand-in
 * block has exactly one state, so states compare by reference as the game's do.
 */
package net.minecraft.world.level.block.state;

public final class BlockState {

    private final String name;
    private final int lightEmission;
    private final int lightBlock;

    public BlockState(String name, int lightEmission, int lightBlock) {
        this.name = name;
        this.lightEmission = lightEmission;
        this.lightBlock = lightBlock;
    }

    /** The light this block gives off, 0 to 15. */
    public int m_60791_() {
        return lightEmission;
    }

    /** How much light this block stops, 0 to 15. */
    public int m_60739_() {
        return lightBlock;
    }

    public boolean m_60795_() {
        return name.equals("air");
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}
