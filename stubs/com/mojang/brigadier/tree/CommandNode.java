// Stand-in for Brigadier's CommandNode: a literal or a typed argument, its requirement, its
// command and its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Command<S> getCommand() { return command; }
    public List<CommandNode<S>> getChildren() { return children; }
    /**
     * Adds duplicates side by side, where Brigadier merges a child into an existing one of the
     * same name.
     */
    public void addChild(CommandNode<S> child) { children.add(child); }
}
