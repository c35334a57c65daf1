/*
 * Stand-in for Brigadier, which no registry serves: the type of a command argument, parsed from the
 * rest of the input.
 */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String input);
}
