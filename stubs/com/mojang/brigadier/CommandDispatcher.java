// Stand-in for Brigadier's CommandDispatcher (host library, not served by any registry). Literal nodes only:
// registrations of the same literal merge into one node, which keeps its first requirement and takes a
// command from a later registration only where that one has one.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final Node<S> root = new Node<>(source -> true, null);

    public void register(LiteralArgumentBuilder<S> command) {
        merge(root, command);
    }

    private void merge(Node<S> parent, LiteralArgumentBuilder<S> builder) {
        Node<S> node = parent.children.get(builder.getLiteral());
        if (node == null) parent.children.put(builder.getLiteral(), new Node<>(builder.getRequirement(), builder.getCommand()));
        else if (builder.getCommand() != null) node.command = builder.getCommand();
        node = parent.children.get(builder.getLiteral());
        for (LiteralArgumentBuilder<S> child : builder.getArguments()) merge(node, child);
    }

    /** Runs a typed line word by word; an unknown, forbidden or incomplete line throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Node<S> node = root;
        for (String word : input.trim().split("\\s+")) {
            Node<S> next = node.children.get(word);
            if (next == null || !next.requirement.test(source)) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
        }
        if (node == root || node.command == null) throw new CommandSyntaxException("Incomplete command: " + input);
        return node.command.run(new CommandContext<>(source));
    }

    private static final class Node<S> {
        private final Map<String, Node<S>> children = new LinkedHashMap<>();
        private final Predicate<S> requirement;
        private Command<S> command;

        private Node(Predicate<S> requirement, Command<S> command) {
            this.requirement = requirement;
            this.command = command;
        }
    }
}
