// Stand-in for Minecraft's MutableText.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_5250 implements class_2561 {
	private final String text;
	private final List<class_2561> siblings = new ArrayList<>();

	class_5250(String text) {
		this.text = text;
	}

	public class_5250 method_10852(class_2561 sibling) {
		siblings.add(sibling);
		return this;
	}

	/** Sets the colour; the stand-in's console shows plain text, so it is not kept. */
	public class_5250 method_27692(class_124 formatting) {
		return this;
	}

	@Override
	public String getString() {
		StringBuilder plain = new StringBuilder(text);
		siblings.forEach(sibling -> plain.append(sibling.getString()));
		return plain.toString();
	}
}
