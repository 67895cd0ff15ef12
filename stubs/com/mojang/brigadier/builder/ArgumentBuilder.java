/*
 * Stand-in for Brigadier's literal and argument builders (Brigadier is not served by any registry
 * here): one node of a command tree, either a literal word or a typed argument.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArgumentBuilder<S> {

    private final String name;
    /** Null for a literal word. */
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Command<S> command;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * Returns the child that takes the word, storing an argument's parsed value under its name, or
     * null when no child takes it. An argument whose value does not parse or is out of range fails.
     */
    public ArgumentBuilder<S> parseChild(String word, Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S> child : children) {
            if (child.type == null && child.name.equals(word)) {
                return child;
            }
        }
        for (ArgumentBuilder<S> child : children) {
            if (child.type != null) {
                arguments.put(child.name, child.type.parse(word));
                return child;
            }
        }
        return null;
    }
}
