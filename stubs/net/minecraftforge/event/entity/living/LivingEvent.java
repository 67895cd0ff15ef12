/*
 * Stand-in for Forge's living-entity events (Forge is not served by any registry here).
 */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Entity;

public final class LivingEvent {

    private LivingEvent() {
    }

    /** Posted each tick for each living entity. */
    public static class LivingTickEvent {

        private final Entity entity;

        public LivingTickEvent(Entity entity) {
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }
}
