// Stand-in for Fabric Loader: the game directory, and each mod's client entrypoints from its fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private Path gameDir = Path.of("");
	private boolean started;

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getConfigDir() {
		return gameDir.resolve("config");
	}

	/** Called by the stand-in client; as in Fabric, the entrypoints start once a process. */
	public synchronized void start(Path gameDir) throws Exception {
		// Each call resets the directory, unlike Fabric, whose game directory stays fixed.
		this.gameDir = gameDir;
		if (started) {
			return;
		}
		started = true;
		for (URL mod : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
			try (Reader reader = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
				JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
				// Only class-name strings under client run; Fabric also runs main entrypoints.
				for (JsonElement entrypoint : entrypoints != null && entrypoints.has("client") ? entrypoints.getAsJsonArray("client") : new JsonArray()) {
					((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
				}
			}
		}
	}
}
