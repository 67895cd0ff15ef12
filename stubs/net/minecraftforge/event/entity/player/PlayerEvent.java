/*
 * Stand-in for Forge's player events (Forge is not served by any registry here).
 */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;

public final class PlayerEvent {

    private PlayerEvent() {
    }

    public static class PlayerLoggedInEvent {

        private final Entity entity;

        public PlayerLoggedInEvent(Entity entity) {
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }
}
