// Stand-in for Minecraft's chat HUD: prints each message as a plain line.
package net.minecraft;

import java.io.PrintStream;

public final class class_338 {
	private final PrintStream out;

	public class_338(PrintStream out) {
		this.out = out;
	}

	/** Clears the chat; lines already printed to a console stay. */
	public void method_1808(boolean clearHistory) {
	}

	public void method_1812(class_2561 message) {
		out.println(message.getString());
	}
}
