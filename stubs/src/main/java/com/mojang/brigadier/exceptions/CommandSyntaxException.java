/*
 * Stand-in for Brigadier, which no registry serves: input that names no runnable command.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
