// Stand-in for Brigadier's dispatcher: walks a typed line word by word down the registered tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandDispatcher<S> {
	private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

	public void register(ArgumentBuilder<S> command) {
		root.then(command);
	}

	/** Runs a line typed without its '/'. A bad line throws, with the message the chat shows. */
	public int execute(String input, S source) {
		Map<String, Object> arguments = new HashMap<>();
		ArgumentBuilder<S> node = root;
		for (String word : input.split(" ", -1)) {
			node = child(node, word, arguments);
		}
		// A bad line throws IllegalArgumentException here, where Brigadier's execute throws
		// CommandSyntaxException.
		if (node == null || node.command == null) {
			throw new IllegalArgumentException("Unknown or incomplete command: /" + input);
		}
		return node.command.applyAsInt(new CommandContext<>(source, arguments));
	}

	/** The completions of the last word of a half-typed line. */
	public List<String> getCompletionSuggestions(String input, S source) {
		Map<String, Object> arguments = new HashMap<>();
		String[] words = input.split(" ", -1);
		ArgumentBuilder<S> node = root;
		for (int i = 0; i < words.length - 1; i++) {
			node = child(node, words[i], arguments);
		}
		List<String> completions = new ArrayList<>();
		for (ArgumentBuilder<S> child : node == null ? List.<ArgumentBuilder<S>>of() : node.children) {
			if (child.type == null && child.name.startsWith(words[words.length - 1])) {
				completions.add(child.name);
			} else if (child.suggestions != null) {
				// Providers get an empty builder without the typed word, where Brigadier's builder
				// carries the remaining input.
				completions.addAll(child.suggestions.apply(new CommandContext<>(source, arguments), new SuggestionsBuilder()).join());
			}
		}
		return completions;
	}

	private static <S> ArgumentBuilder<S> child(ArgumentBuilder<S> node, String word, Map<String, Object> arguments) {
		for (ArgumentBuilder<S> child : node == null ? List.<ArgumentBuilder<S>>of() : node.children) {
			if (child.type != null) {
				arguments.put(child.name, child.type.parse(word));
				return child;
			}
			if (child.name.equals(word)) {
				return child;
			}
		}
		return null;
	}
}
