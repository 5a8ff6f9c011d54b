// Stand-in for Minecraft's in-game HUD.
package net.minecraft;

public final class class_329 {
	private final class_338 chatHud;

	public class_329(class_338 chatHud) {
		this.chatHud = chatHud;
	}

	public class_338 method_1743() {
		return chatHud;
	}
}
