/*
 * Stand-in for Forge's MinecraftForge (Forge is not served by any registry here).
 */
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;

public final class MinecraftForge {

    /** The game's event bus; the stand-in server makes a new one for each start, as a new game would have. */
    public static EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
