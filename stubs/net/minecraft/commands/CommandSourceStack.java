/*
 * Stand-in for Minecraft's CommandSourceStack (the game is not served by any registry here): who
 * runs a command, the player or the server console, and where its messages go.
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {

    private final MinecraftServer server;
    /** Null for the server console. */
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Sends a success message to the source. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get().getString());
    }

    /** Sends a failure message to the source. */
    public void m_81352_(Component message) {
        send("error: " + message.getString());
    }

    /** The player's level, or the overworld for the console. */
    public ServerLevel m_81372_() {
        return player != null ? player.m_9236_() : server.overworld();
    }

    /** The player, or null for the console. */
    public Entity m_81373_() {
        return player;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    private void send(String text) {
        if (player != null) {
            player.m_215096_(Component.m_237113_(text));
        } else {
            server.out.println("[console] " + text);
        }
    }
}
