// Stand-in for the four lookup web services (Crafty, Ashcon, PlayerDB, Mojang): one loopback HTTP
// server under the paths they use, every answer computed from a players file read on each request.
// The file is a JSON array of {"name", "services": ["crafty", "ashcon", "playerdb", "mojang"],
// "previous": [{"name", "changed_at"}]}, previous names oldest first, changed_at optional.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public final class LookupServer {
	private static final Map<String, String> SERVICES = Map.of("/players/", "crafty", "/mojang/v2/user/", "ashcon",
		"/api/player/minecraft/", "playerdb", "/users/profiles/minecraft/", "mojang");

	/** Arguments: the port, and the players file. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Lookup services on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, Path playersFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		SERVICES.forEach((path, service) -> server.createContext(path, exchange ->
			respond(exchange, service, exchange.getRequestURI().getPath().substring(path.length()), playersFile)));
		server.start();
		return server;
	}

	private static void respond(HttpExchange exchange, String service, String name, Path playersFile) throws IOException {
		int status;
		String body = "{}";
		try {
			JsonObject answer = answer(service, name, JsonParser.parseString(Files.readString(playersFile)).getAsJsonArray());
			status = answer == null ? 404 : 200;
			body = answer == null ? body : answer.toString();
		} catch (IOException | RuntimeException exception) {
			status = 500;
		}
		exchange.sendResponseHeaders(status, body.getBytes(StandardCharsets.UTF_8).length);
		exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
		exchange.close();
	}

	private static JsonObject answer(String service, String name, JsonArray players) {
		boolean crafty = service.equals("crafty");
		if (crafty && !name.endsWith(".json")) {
			return null;
		}
		String wanted = crafty ? name.substring(0, name.length() - ".json".length()) : name;
		JsonObject player = find(players, service, wanted, false);
		if (player == null && crafty) {
			// Crafty also finds a player by a former name.
			player = find(players, service, wanted, true);
		}
		if (player == null) {
			return null;
		}

		String current = player.get("name").getAsString();
		JsonObject answer = new JsonObject();
		JsonObject self = new JsonObject();
		self.addProperty("username", current);
		JsonArray history = new JsonArray();
		for (JsonElement previous : previous(player)) {
			JsonObject entry = previous.getAsJsonObject().deepCopy();
			// PlayerDB keys its entries "name", and gives an undated name as a bare string.
			if (service.equals("playerdb")) {
				history.add(entry.has("changed_at") ? entry : entry.get("name"));
			} else {
				entry.add("username", entry.remove("name"));
				history.add(entry);
			}
		}
		switch (service) {
			case "crafty", "ashcon" -> {
				history.add(self);
				if (crafty) {
					// Crafty lists newest first, the current name's own entry first.
					Collections.reverse(history.asList());
				}
				answer.addProperty("username", current);
				answer.add(crafty ? "usernames" : "username_history", history);
			}
			case "playerdb" -> {
				history.add(current);
				self.add("name_history", history);
				JsonObject data = new JsonObject();
				data.add("player", self);
				answer.add("data", data);
			}
			default -> {
				answer.addProperty("name", current);
				// The id here is derived from the current name, so it would change on a rename,
				// while Mojang keeps a player's id across name changes.
				answer.addProperty("id", UUID.nameUUIDFromBytes(current.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
			}
		}
		return answer;
	}

	private static JsonObject find(JsonArray players, String service, String name, boolean byFormerName) {
		for (JsonElement element : players) {
			JsonObject player = element.getAsJsonObject();
			boolean named = byFormerName
				? previous(player).asList().stream().anyMatch(former -> former.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name))
				: player.get("name").getAsString().equalsIgnoreCase(name);
			if (named && player.getAsJsonArray("services").contains(new JsonPrimitive(service))) {
				return player;
			}
		}
		return null;
	}

	private static JsonArray previous(JsonObject player) {
		return player.has("previous") ? player.getAsJsonArray("previous") : new JsonArray();
	}
}
