/*
 * Stand-in for Minecraft's Entity (the game is not served by any registry here): a position, a
 * rotation (pitch and yaw, in degrees) and a tick count.
 */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class Entity {

    public int f_19797_;
    private double x;
    private double y;
    private double z;
    private float pitch;
    private float yaw;

    public Entity(double x, double y, double z) {
        teleport(x, y, z, 0.0F, 0.0F);
    }

    public void teleport(double x, double y, double z, float pitch, float yaw) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    /** The pitch: positive looks down. */
    public float m_146909_() {
        return pitch;
    }

    public float m_146908_() {
        return yaw;
    }

    public BlockPos m_20183_() {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    /** The unit vector the entity looks along; yaw 0 looks towards +z. */
    public Vec3 m_20252_(float partialTick) {
        double pitchRadians = Math.toRadians(pitch);
        double yawRadians = Math.toRadians(-yaw);
        return new Vec3(Math.sin(yawRadians) * Math.cos(pitchRadians), -Math.sin(pitchRadians),
            Math.cos(yawRadians) * Math.cos(pitchRadians));
    }
}
