/*
 * Stand-in for Minecraft's ServerPlayer (the game is not served by any registry here): a player in a
 * server level, whose system messages are printed as chat.
 */
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {

    public static final double EYE_HEIGHT = 1.62;

    private final ServerLevel level;
    private final String name;

    public ServerPlayer(ServerLevel level, String name, double x, double y, double z) {
        super(x, y, z);
        this.level = level;
        this.name = name;
    }

    public ServerLevel m_9236_() {
        return level;
    }

    public void m_215096_(Component message) {
        level.getServer().out.println("[chat] " + message.getString());
    }

    public Component m_7755_() {
        return Component.m_237113_(name);
    }
}
