/*
 * Stand-in for Minecraft's Frustum (the game is not served by any renderer here): a view cone along
 * the camera's look vector from the camera position it was prepared with, tested against boxes given
 * in world coordinates.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Frustum {

    private static final double HALF_ANGLE = Math.toRadians(55.0D);

    private final Vec3 look;
    private double cameraX;
    private double cameraY;
    private double cameraZ;

    public Frustum(Vec3 look) {
        this.look = look;
    }

    /** Sets the camera position the boxes are measured from. */
    public void m_113002_(double cameraX, double cameraY, double cameraZ) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
    }

    /** Whether any of the box may lie inside the view cone. */
    public boolean m_113029_(AABB box) {
        double x = (box.minX + box.maxX) / 2 - cameraX;
        double y = (box.minY + box.maxY) / 2 - cameraY;
        double z = (box.minZ + box.maxZ) / 2 - cameraZ;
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
