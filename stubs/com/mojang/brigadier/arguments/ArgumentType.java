/*
 * Stand-in for Brigadier's ArgumentType (Brigadier is not served by any registry here).
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
