/*
 * Stand-in for Minecraft's chunk-border debug view (the game is not served by any renderer here). Its
 * own drawing, the four corner lines of the camera's chunk column, runs after the mixins' head
 * injectors, as the woven game class would, unless one of them cancels it.
 */
package net.minecraft.client.renderer.debug;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.Mth;
import net.minecraft.util.debug.DebugValueAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.MixinWeaver;

public class ChunkBorderRenderer {

    private static final int COLUMN_BORDER_COLOR = 0xFFFFFF00;

    public void emitGizmos(double cameraX, double cameraY, double cameraZ, DebugValueAccess debugValues,
                           Frustum frustum, float partialTick) {
        if (MixinWeaver.head(this, "emitGizmos", cameraX, cameraY, cameraZ, debugValues, frustum, partialTick)) {
            return;
        }
        Level level = Minecraft.m_91087_().f_91073_;
        double minX = (Mth.m_14107_(cameraX) >> 4 << 4) - cameraX;
        double minZ = (Mth.m_14107_(cameraZ) >> 4 << 4) - cameraZ;
        for (int corner = 0; corner < 4; corner++) {
            double x = minX + (corner & 1) * 16;
            double z = minZ + (corner >> 1) * 16;
            Gizmos.m_441699_(new Vec3(x, level.m_141937_() - cameraY, z), new Vec3(x, level.m_151558_() - cameraY, z),
                COLUMN_BORDER_COLOR, 1.0F);
        }
    }
}
