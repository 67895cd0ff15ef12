/*
 * Stand-in for Minecraft's Commands (the game is not served by any registry here): builders for
 * command tree nodes.
 */
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

public final class Commands {

    private Commands() {
    }

    /** A literal word. */
    public static ArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    /** A typed argument. */
    public static ArgumentBuilder<CommandSourceStack> m_82129_(String name, ArgumentType<?> type) {
        return new ArgumentBuilder<>(name, type);
    }
}
