/*
 * Stand-in for Brigadier, which no registry serves: a tree of commands under a root. execute walks
 * the input a word at a time: a literal child matches its name, and an argument child takes the
 * rest of the input. Nodes whose requirement refuses the source are not seen.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        String remaining = input.strip();
        while (!remaining.isEmpty()) {
            int space = remaining.indexOf(' ');
            CommandNode<S> literal = node.getChild(space < 0 ? remaining : remaining.substring(0, space));
            if (literal != null && literal.getType() == null && literal.canUse(source)) {
                node = literal;
                remaining = space < 0 ? "" : remaining.substring(space + 1).strip();
                continue;
            }
            CommandNode<S> argument = node.getChildren().stream()
                    .filter(child -> child.getType() != null && child.canUse(source)).findFirst().orElse(null);
            if (argument == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            context.put(argument.getName(), argument.getType().parse(remaining));
            node = argument;
            remaining = "";
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }
}
