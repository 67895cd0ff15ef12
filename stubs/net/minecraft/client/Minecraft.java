/*
 * Stand-in for Minecraft's client (the game is not served by any registry here): the level shown,
 * the camera entity and the options, enough for one frame of the chunk-border view.
 */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    /** The level shown, or null before one is joined. */
    public Level f_91073_;
    public final Options f_91066_ = new Options();
    private Entity cameraEntity;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity cameraEntity) {
        this.cameraEntity = cameraEntity;
    }
}
