// Stand-in for Brigadier's CommandDispatcher: parses a space-separated command against the
// registered tree (literals first, then typed arguments; nodes whose requirement fails the source
// are not there) and runs the command of the last node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // Replaces an existing node of the same name, where Brigadier merges the new node's
        // command and children into it.
        root.getChildren().removeIf(child -> child.getName().equals(node.getName()));
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        // Splits on spaces only, so quoted arguments are not supported as they are in Brigadier.
        for (String token : input.trim().split(" +")) {
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null && child.getName().equals(token) && child.canUse(source)) { next = child; break; }
            }
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) break;
                if (child.getType() == null || !child.canUse(source)) continue;
                try {
                    arguments.put(child.getName(), child.getType().parse(token));
                    next = child;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
            if (next == null) throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command at '" + token + "'");
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
