/*
 * Stand-in for Minecraft's Mth (the game is not served by any registry here).
 */
package net.minecraft.util;

public final class Mth {

    private Mth() {
    }

    /** The largest integer not above the value. */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }
}
