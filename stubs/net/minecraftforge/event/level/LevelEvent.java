/*
 * Stand-in for Forge's level events (Forge is not served by any registry here).
 */
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;

public class LevelEvent {

    private final Level level;

    private LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(Level level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
