/*
 * Runs a mod's server command with its sender and the text after the command name.
 */
package dev.agility.api;

@FunctionalInterface
public interface CommandCallback {
    void run(CommandSource source, String arguments) throws Exception;
}
