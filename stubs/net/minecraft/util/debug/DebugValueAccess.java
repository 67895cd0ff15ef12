/*
 * Stand-in for Minecraft's DebugValueAccess (the game is not served by any registry here): the
 * renderers' access to debug values, of which the chunk-border view reads none.
 */
package net.minecraft.util.debug;

public interface DebugValueAccess {
}
