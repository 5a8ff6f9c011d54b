// Stand-in for Brigadier's argument type: parses one typed word.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
	/**
	 * Brigadier's parse reads from a StringReader, not one whole word.
	 */
	T parse(String word);
}
