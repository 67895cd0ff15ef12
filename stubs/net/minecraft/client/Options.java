/*
 * Stand-in for Minecraft's client Options (the game is not served by any registry here).
 */
package net.minecraft.client;

public class Options {

    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(8);

    /** The render distance, in chunks. */
    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }
}
