/*
 * Stand-in for Minecraft's Gizmos (the game is not served by any renderer here): collects the lines
 * drawn in one frame instead of drawing them.
 */
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class Gizmos {

    private static final List<Vec3[]> LINES = new ArrayList<>();

    private Gizmos() {
    }

    /** Draws a line between two camera-relative points. */
    public static void m_441699_(Vec3 from, Vec3 to, int color, float width) {
        LINES.add(new Vec3[] {from, to});
    }

    /** The lines drawn since the frame began, as pairs of end points; clearing it begins a frame. */
    public static List<Vec3[]> lines() {
        return LINES;
    }
}
