/*
 * Replaces the chunk-border debug drawing with wireframe outlines of 16-block sections around the
 * camera entity. A HEAD injection into emitGizmos works out a horizontal range from the configured
 * distance and a vertical range from the camera's pitch, then walks every section in that box.
 * Each section must pass a cheap direction test and then the frustum test before its 12 edges are
 * sent to Gizmos. The original method is cancelled afterwards, so only these cubes are drawn.
 */
package com.syvizo.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.debug.ChunkBorderRenderer;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.Mth;
import net.minecraft.util.debug.DebugValueAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkBorderRenderer.class)
public class ChunkBorderRendererMixin {
    private static final int SECTION_BORDER_COLOR = 0xFF9B9B9B;
    private static final int DEFAULT_RENDER_DISTANCE = 8;
    /**
     * Upper bound on the horizontal radius in sections; at 16 each layer has 33 × 33 = 1089
     * columns to test.
     */
    private static final int MAX_CHUNK_BORDER_RANGE = 16;
    private static final int BASE_VERTICAL_RENDER_RADIUS = 3;
    private static final double FORWARD_SECTION_DOT_THRESHOLD = 0.05D;
    /**
     * Largest allowed gap, in radians, between a section's elevation angle and the look vector's
     * elevation angle.
     */
    private static final double MAX_SECTION_VIEW_PITCH = Math.toRadians(82.0D);

    /**
     * require = 0 lets the game run without this injection if the target is not found, and remap =
     * false uses the descriptor exactly as written.
     */
    @Inject(
        method = "emitGizmos(DDDLnet/minecraft/util/debug/DebugValueAccess;Lnet/minecraft/client/renderer/culling/Frustum;F)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void chunky$renderSectionBorder(
        double cameraX,
        double cameraY,
        double cameraZ,
        DebugValueAccess debugValueAccess,
        Frustum frustum,
        float partialTick,
        CallbackInfo callbackInfo
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returning without cancelling leaves the original border drawing in place while f_91073_
        // or the camera entity is null.
        if (minecraft.f_91073_ == null) {
            return;
        }

        Entity cameraEntity = minecraft.m_91288_();
        if (cameraEntity == null) {
            return;
        }

        Vec3 lookVector = cameraEntity.m_20252_(1.0F);
        int sectionRange = getChunkRange(minecraft);
        int verticalRange = getVerticalSectionRange(cameraEntity);

        // The shift floors negative coordinates as well, e.g. -1 >> 4 = -1 and 17 >> 4 = 1.
        int centerSectionX = Mth.m_14107_(cameraEntity.m_20185_()) >> 4;
        int centerSectionY = Mth.m_14107_(cameraEntity.m_20186_()) >> 4;
        int centerSectionZ = Mth.m_14107_(cameraEntity.m_20189_()) >> 4;
        int levelMinY = minecraft.f_91073_.m_6042_().f_156647_();
        // With levelMinY -64 and f_156648_ 384 this gives 319, so the sections clamp to -4..19
        // whatever the pitch-based range asks for.
        int levelMaxY = levelMinY + minecraft.f_91073_.m_6042_().f_156648_() - 1;
        int minSectionY = Math.max(centerSectionY - verticalRange, levelMinY >> 4);
        int maxSectionY = Math.min(centerSectionY + verticalRange, levelMaxY >> 4);

        for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
            for (int sectionX = centerSectionX - sectionRange; sectionX <= centerSectionX + sectionRange; sectionX++) {
                for (int sectionZ = centerSectionZ - sectionRange; sectionZ <= centerSectionZ + sectionRange; sectionZ++) {
                    // The angle test runs before the frustum test, so sections behind the camera
                    // never build an AABB.
                    if (!isSectionLikelyVisible(centerSectionX, centerSectionY, centerSectionZ, lookVector, sectionX, sectionY, sectionZ)) {
                        continue;
                    }

                    if (!isSectionVisibleInFrustum(frustum, sectionX, sectionY, sectionZ, cameraX, cameraY, cameraZ)) {
                        continue;
                    }

                    // Corners are made relative to the camera; section 2 with cameraX 40.5 gives
                    // minX 32 - 40.5 = -8.5.
                    double minX = (sectionX << 4) - cameraX;
                    double minY = (sectionY << 4) - cameraY;
                    double minZ = (sectionZ << 4) - cameraZ;
                    double maxX = minX + 16.0D;
                    double maxY = minY + 16.0D;
                    double maxZ = minZ + 16.0D;

                    drawSectionCube(minX, minY, minZ, maxX, maxY, maxZ);
                }
            }
        }

        // Reached only after the loops, so the original emitGizmos is skipped whenever this method
        // draws, including when no section passes the tests.
        callbackInfo.cancel();
    }

    /**
     * Each cube draws its own 12 edges, so an edge shared by neighbouring sections is emitted once
     * per cube.
     */
    private static void drawSectionCube(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Bottom ring
        addLine(minX, minY, minZ, maxX, minY, minZ);
        addLine(maxX, minY, minZ, maxX, minY, maxZ);
        addLine(maxX, minY, maxZ, minX, minY, maxZ);
        addLine(minX, minY, maxZ, minX, minY, minZ);

        // Top ring
        addLine(minX, maxY, minZ, maxX, maxY, minZ);
        addLine(maxX, maxY, minZ, maxX, maxY, maxZ);
        addLine(maxX, maxY, maxZ, minX, maxY, maxZ);
        addLine(minX, maxY, maxZ, minX, maxY, minZ);

        // Vertical edges
        addLine(minX, minY, minZ, minX, maxY, minZ);
        addLine(maxX, minY, minZ, maxX, maxY, minZ);
        addLine(minX, minY, maxZ, minX, maxY, maxZ);
        addLine(maxX, minY, maxZ, maxX, maxY, maxZ);
    }

    private static void addLine(double x1, double y1, double z1, double x2, double y2, double z2) {
        Gizmos.m_441699_(new Vec3(x1, y1, z1), new Vec3(x2, y2, z2), SECTION_BORDER_COLOR, 1.0F);
    }

    private static int getChunkRange(Minecraft minecraft) {
        int configuredDistance;
        try {
            // Any Throwable here falls back to 8; the result is then clamped to 1..16, so 32
            // becomes 16 and 0 becomes 1.
            configuredDistance = minecraft.f_91066_.m_231984_().m_231551_();
        } catch (Throwable ignored) {
            configuredDistance = DEFAULT_RENDER_DISTANCE;
        }
        return Math.max(1, Math.min(MAX_CHUNK_BORDER_RANGE, configuredDistance));
    }

    private static int getVerticalSectionRange(Entity cameraEntity) {
        // The sign is dropped, so looking up or down narrows the range alike: 50 degrees gives 2,
        // five layers in all.
        float pitch = Math.abs(cameraEntity.m_146909_());
        if (pitch > 70.0F) {
            return 1;
        }

        if (pitch > 40.0F) {
            return 2;
        }

        return BASE_VERTICAL_RENDER_RADIUS;
    }

    private static boolean isSectionLikelyVisible(
        int cameraSectionX,
        int cameraSectionY,
        int cameraSectionZ,
        Vec3 lookVector,
        int sectionX,
        int sectionY,
        int sectionZ
    ) {
        // Centres are measured from the camera section's corner, not the exact camera position, so
        // the result stays the same while the camera moves inside one section.
        double sectionCenterX = (sectionX - cameraSectionX) * 16.0D + 8.0D;
        double sectionCenterY = (sectionY - cameraSectionY) * 16.0D + 8.0D;
        double sectionCenterZ = (sectionZ - cameraSectionZ) * 16.0D + 8.0D;

        double distanceSq = sectionCenterX * sectionCenterX
            + sectionCenterY * sectionCenterY
            + sectionCenterZ * sectionCenterZ;

        // Always render immediate neighborhood: the nearest centres lie 8 blocks from the camera's
        // section origin along each axis (8² * 3 = 192), the camera's own section among them.
        if (distanceSq <= 192.0D) {
            return true;
        }

        double lookMagnitudeSq = lookVector.f_82479_ * lookVector.f_82479_ + lookVector.f_82480_ * lookVector.f_82480_ + lookVector.f_82481_ * lookVector.f_82481_;
        // A look vector of (almost) zero length gives no direction to test against.
        if (lookMagnitudeSq < 1.0E-6D) {
            return true;
        }

        double lookMagnitude = Math.sqrt(lookMagnitudeSq);
        // Both angles are in radians with upward positive; a section 16 blocks above and 16 ahead
        // gets about 0.785.
        double sectionPitch = Math.atan2(sectionCenterY, Math.sqrt(sectionCenterX * sectionCenterX + sectionCenterZ * sectionCenterZ));
        double playerPitch = Math.asin(lookVector.f_82480_ / lookMagnitude);
        double pitchDelta = Math.abs(sectionPitch - playerPitch);
        // This is the cosine of the angle between the look vector and the section centre; 0.05
        // accepts angles up to roughly 87 degrees, so a section straight behind (-1) is rejected.
        double visibilityDot = (sectionCenterX * lookVector.f_82479_ + sectionCenterY * lookVector.f_82480_ + sectionCenterZ * lookVector.f_82481_)
            / Math.sqrt(distanceSq * lookMagnitudeSq);

        return visibilityDot >= FORWARD_SECTION_DOT_THRESHOLD && pitchDelta <= MAX_SECTION_VIEW_PITCH;
    }

    private static boolean isSectionVisibleInFrustum(
        Frustum frustum,
        int sectionX,
        int sectionY,
        int sectionZ,
        double cameraX,
        double cameraY,
        double cameraZ
    ) {
        // A null frustum lets every section through, leaving only the direction test.
        if (frustum == null) {
            return true;
        }

        double minX = sectionX << 4;
        double minY = sectionY << 4;
        double minZ = sectionZ << 4;

        // Section bounds in world coordinates; the frustum measures them from the camera position
        // it was prepared with.
        AABB aabb = new AABB(minX, minY, minZ, minX + 16.0D, minY + 16.0D, minZ + 16.0D);
        return frustum.m_113029_(aabb);
    }
}
