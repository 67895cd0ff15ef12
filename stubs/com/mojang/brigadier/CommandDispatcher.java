/*
 * Stand-in for Brigadier's CommandDispatcher (Brigadier is not served by any registry here): a tree
 * of registered commands that parses a typed line, checks its arguments and runs its command.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {

    private final Map<String, ArgumentBuilder<S>> roots = new HashMap<>();

    /**
     * A command registered again under the same name replaces the earlier one.
     */
    public void register(ArgumentBuilder<S> command) {
        roots.put(command.getName(), command);
    }

    /**
     * Runs a line such as "lighting test 4" for the source and returns the command's result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+");
        ArgumentBuilder<S> node = roots.get(words[0]);
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; node != null && i < words.length; i++) {
            node = node.parseChild(words[i], arguments);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
