/*
 * Stand-in for Minecraft's Frustum (the game is not served by any renderer here): a view cone along
 * the camera's look vector, tested against boxes given relative to the camera.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Frustum {

    private static final double HALF_ANGLE = Math.toRadians(55.0D);

    private final Vec3 look;

    public Frustum(Vec3 look) {
        this.look = look;
    }

    /** Whether any of the box may lie inside the view cone. */
    public boolean m_113029_(AABB box) {
        double x = (box.minX + box.maxX) / 2;
        double y = (box.minY + box.maxY) / 2;
        double z = (box.minZ + box.maxZ) / 2;
        double dx = box.maxX - box.minX;
        double dy = box.maxY - box.minY;
        double dz = box.maxZ - box.minZ;
        double radius = Math.sqrt(dx * dx + dy * dy + dz * dz) / 2;
        double distance = Math.sqrt(x * x + y * y + z * z);
        if (distance <= radius) {
            return true;
        }
        double lookLength = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82480_ * look.f_82480_ + look.f_82481_ * look.f_82481_);
        double cosine = (x * look.f_82479_ + y * look.f_82480_ + z * look.f_82481_) / (distance * lookLength);
        return Math.acos(Math.max(-1.0D, Math.min(1.0D, cosine))) <= HALF_ANGLE + Math.asin(radius / distance);
    }
}
