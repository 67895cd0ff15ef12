/*
 * Stand-in for Forge's LogicalSide (Forge is not served by any registry here).
 */
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER
}
