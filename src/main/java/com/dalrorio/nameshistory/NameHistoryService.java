/*
 * Resolves a Minecraft username to its current spelling and a list of earlier names. It queries
 * several public lookup services in turn and falls back to a JSON file in the Fabric config
 * directory. lookup tries the Crafty endpoint first, then Ashcon, then PlayerDB, and finally the
 * Mojang profile endpoint, which only confirms the name. Whenever a service yields no earlier
 * names, the local file is read instead. Every request goes through requestJson, which turns a 404
 * into PlayerNotFoundException and other failures into IllegalStateException, and each call blocks
 * on the network.
 */
package com.dalrorio.nameshistory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

final class NameHistoryService {
	/**
	 * Each base can be replaced with a system property. URI.resolve appends the encoded name only
	 * when the base ends in a slash: a base ending "/user/" plus "Steve" gives "/user/Steve",
	 * while a base ending "/user" would have "user" replaced.
	 */
	private static final URI CRAFTY_BASE = URI.create(System.getProperty("nameshistory.crafty", "https://crafty.gg/players/"));
	private static final URI ASHCON_BASE = URI.create(System.getProperty("nameshistory.ashcon", "https://api.ashcon.app/mojang/v2/user/"));
	private static final URI PLAYERDB_BASE = URI.create(System.getProperty("nameshistory.playerdb", "https://playerdb.co/api/player/minecraft/"));
	private static final URI MOJANG_PROFILE_BASE = URI.create(System.getProperty("nameshistory.mojang", "https://api.mojang.com/users/profiles/minecraft/"));
	/**
	 * Resolved once, when the class is first loaded.
	 */
	private static final Path LOCAL_HISTORY_PATH = FabricLoader.getInstance().getConfigDir().resolve("names-history.json");
	/**
	 * One client is shared by all lookups, and NORMAL follows redirects except from HTTPS to HTTP.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder()
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	private NameHistoryService() {
	}

	/**
	 * Trims the name, then returns the first source that yields earlier names, always as an
	 * immutable list. Only a 404 from Ashcon is caught here; other Ashcon failures and failures of
	 * the PlayerDB or Mojang fallback reach the caller.
	 */
	static ProfileHistory lookup(String username) {
		String cleanUsername = username.trim();

		if (cleanUsername.isEmpty()) {
			throw new IllegalArgumentException("Username cannot be empty.");
		}

		// Any Crafty failure is swallowed, whether a 404, a name mismatch or malformed JSON. An
		// empty Crafty history also moves on rather than being returned.
		try {
			ProfileHistory craftyHistory = lookupCrafty(cleanUsername);
			if (!craftyHistory.previousNames().isEmpty()) {
				return craftyHistory;
			}
		} catch (RuntimeException ignored) {
			// Fall back to Ashcon and PlayerDB below.
		}

		JsonObject body;
		try {
			body = requestJson(ASHCON_BASE.resolve(URLEncoder.encode(cleanUsername, StandardCharsets.UTF_8)));
		} catch (PlayerNotFoundException exception) {
			// Ashcon does not know the name, so true marks the result as missed by the history
			// provider.
			return lookupPlayerDbOrMojang(cleanUsername, true);
		}

		// The service's spelling replaces the typed one, so the fallback lookups and the local
		// file key use it.
		String currentName = getString(body, "username", cleanUsername);
		List<NameEntry> entries = parseAshconHistory(body, currentName);

		// Passing false keeps the flag clear, because Ashcon did find the player.
		if (entries.isEmpty()) {
			ProfileHistory playerDbHistory = lookupPlayerDbOrMojang(currentName, false);
			if (!playerDbHistory.previousNames().isEmpty()) {
				return playerDbHistory;
			}
		}

		// Reached when Ashcon had no history and PlayerDB returned none either. An empty local
		// result still yields a valid profile with zero earlier names.
		if (entries.isEmpty()) {
			entries = localHistoryFor(currentName);
		}

		return new ProfileHistory(currentName, List.copyOf(entries), false);
	}

	private static ProfileHistory lookupCrafty(String username) {
		// Crafty's address takes the encoded name with a ".json" suffix.
		JsonObject body = requestJson(CRAFTY_BASE.resolve(URLEncoder.encode(username, StandardCharsets.UTF_8) + ".json"));
		String currentName = getString(body, "username", username);
		// The comparison ignores case, so "steve" matches "Steve". Any other name throws, and
		// lookup falls through to Ashcon.
		if (!currentName.equalsIgnoreCase(username)) {
			throw new IllegalArgumentException("Crafty returned a different player");
		}

		JsonArray history = getArray(body, "usernames");
		List<NameEntry> entries = new ArrayList<>();
		Set<String> seenNames = new LinkedHashSet<>();

		if (history != null) {
			boolean skippedCurrentEntry = false;

			for (JsonElement element : history) {
				if (!element.isJsonObject()) {
					continue;
				}

				JsonObject object = element.getAsJsonObject();
				String name = getString(object, "username", null);
				if (name == null) {
					continue;
				}

				// Only the first entry matching the current name is dropped. A later one, such as
				// a return to an old name, is kept as history.
				if (!skippedCurrentEntry && name.equalsIgnoreCase(currentName)) {
					skippedCurrentEntry = true;
					continue;
				}

				String key = name.toLowerCase(Locale.ROOT);
				String changedAt = getString(object, "changed_at", "");
				// Keys combine the lowercased name and the raw timestamp. So "Steve" and "steve"
				// with the same changed_at collapse into one entry, while the same name at two
				// times stays twice; Crafty's order is kept.
				if (seenNames.add(key + "|" + changedAt)) {
					entries.add(new NameEntry(name, getInstant(object, "changed_at")));
				}
			}
		}

		return new ProfileHistory(currentName, List.copyOf(entries), false);
	}

	/**
	 * Queries PlayerDB; if that fails in any way, it confirms the player through the Mojang
	 * profile, which carries no history, so only the local file supplies names. A Mojang 404 or
	 * error propagates. The flag is passed through for PlayerDB results, but the Mojang path
	 * always sets it to true.
	 */
	private static ProfileHistory lookupPlayerDbOrMojang(String username, boolean historyProviderMissedPlayer) {
		try {
			JsonObject playerDb = requestJson(PLAYERDB_BASE.resolve(URLEncoder.encode(username, StandardCharsets.UTF_8)));
			// A missing "data" or "player" object gives null and then a NullPointerException,
			// which the catch below treats like any other PlayerDB failure.
			JsonObject player = playerDb.getAsJsonObject("data").getAsJsonObject("player");
			String currentName = getString(player, "username", username);
			List<NameEntry> entries = parsePlayerDbHistory(player, currentName);
			if (entries.isEmpty()) {
				entries = localHistoryFor(currentName);
			}
			return new ProfileHistory(currentName, List.copyOf(entries), historyProviderMissedPlayer);
		} catch (RuntimeException ignored) {
			// Mojang can still verify that the player exists even when no history APIs do.
		}

		JsonObject mojangProfile = requestJson(MOJANG_PROFILE_BASE.resolve(URLEncoder.encode(username, StandardCharsets.UTF_8)));
		String currentName = getString(mojangProfile, "name", username);
		return new ProfileHistory(currentName, localHistoryFor(currentName), true);
	}

	/**
	 * Skips entries without a username and any matching the current name, then reverses the list
	 * so it runs opposite to Ashcon's order.
	 */
	private static List<NameEntry> parseAshconHistory(JsonObject body, String currentName) {
		JsonArray history = getArray(body, "username_history");
		List<NameEntry> entries = new ArrayList<>();

		if (history != null) {
			for (JsonElement element : history) {
				if (!element.isJsonObject()) {
					continue;
				}

				JsonObject object = element.getAsJsonObject();
				String name = getString(object, "username", null);
				if (name != null && !name.equalsIgnoreCase(currentName)) {
					entries.add(new NameEntry(name, getInstant(object, "changed_at")));
				}
			}
		}

		Collections.reverse(entries);
		return entries;
	}

	/**
	 * Accepts plain name strings, which carry no date, and objects naming the player under "name"
	 * or "username". Entries equal to the current name are left out, and the source order is kept.
	 */
	private static List<NameEntry> parsePlayerDbHistory(JsonObject player, String currentName) {
		JsonArray history = getArray(player, "name_history");
		List<NameEntry> entries = new ArrayList<>();
		if (history == null) {
			return entries;
		}

		for (JsonElement element : history) {
			if (element.isJsonPrimitive()) {
				String name = element.getAsString();
				if (!name.equalsIgnoreCase(currentName)) {
					entries.add(new NameEntry(name, null));
				}
				continue;
			}

			if (element.isJsonObject()) {
				JsonObject object = element.getAsJsonObject();
				String name = getString(object, "name", getString(object, "username", null));
				if (name != null && !name.equalsIgnoreCase(currentName)) {
					entries.add(new NameEntry(name, getInstant(object, "changed_at")));
				}
			}
		}

		return entries;
	}

	/**
	 * Status 404 becomes PlayerNotFoundException, so callers can tell an unknown player from a
	 * failure. Other non-2xx statuses, non-object JSON and I/O errors become IllegalStateException
	 * with a short message.
	 */
	private static JsonObject requestJson(URI uri) {
		HttpRequest request = HttpRequest.newBuilder(uri)
			.header("Accept", "application/json")
			.header("User-Agent", "NamesHistoryFabric/1.0")
			.GET()
			.build();

		try {
			HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

			if (response.statusCode() == 404) {
				throw new PlayerNotFoundException();
			}

			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new IllegalStateException("lookup service returned HTTP " + response.statusCode());
			}

			JsonElement parsed = JsonParser.parseString(response.body());
			if (!parsed.isJsonObject()) {
				throw new IllegalStateException("lookup service returned an unexpected response");
			}

			return parsed.getAsJsonObject();
		} catch (IOException exception) {
			throw new IllegalStateException("network error");
		} catch (InterruptedException exception) {
			// Sets the interrupt flag again so code further up can still see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("lookup was interrupted");
		}
	}

	/**
	 * It extends IllegalArgumentException, so the RuntimeException catches in the fallbacks also
	 * swallow it.
	 */
	private static final class PlayerNotFoundException extends IllegalArgumentException {
		private PlayerNotFoundException() {
			super("player was not found");
		}
	}

	/**
	 * Returns fallback for a missing key or JSON null; a present array or object makes getAsString
	 * throw.
	 */
	private static String getString(JsonObject object, String key, String fallback) {
		JsonElement value = object.get(key);
		return value != null && !value.isJsonNull() ? value.getAsString() : fallback;
	}

	private static JsonArray getArray(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
	}

	/**
	 * Tries the ISO instant form, then an offset date-time. Any value that neither parser accepts,
	 * including non-strings, gives null instead of failing the entry.
	 */
	private static Instant getInstant(JsonObject object, String key) {
		JsonElement value = object.get(key);
		if (value == null || value.isJsonNull()) {
			return null;
		}

		try {
			return Instant.parse(value.getAsString());
		} catch (RuntimeException ignored) {
			try {
				return OffsetDateTime.parse(value.getAsString()).toInstant();
			} catch (RuntimeException ignoredAgain) {
				return null;
			}
		}
	}

	/**
	 * Reads the file on every call, so edits apply without a restart, and uses the lowercased
	 * current name as the key. A read or parse error, or a missing or non-array value, gives an
	 * empty list. Unlike the remote parsers, it keeps entries equal to the current name.
	 */
	private static List<NameEntry> localHistoryFor(String currentName) {
		ensureLocalHistoryFile();
		if (!Files.isRegularFile(LOCAL_HISTORY_PATH)) {
			return List.of();
		}

		try {
			JsonElement parsed = JsonParser.parseString(Files.readString(LOCAL_HISTORY_PATH, StandardCharsets.UTF_8));
			if (!parsed.isJsonObject()) {
				return List.of();
			}

			JsonElement value = parsed.getAsJsonObject().get(currentName.toLowerCase(Locale.ROOT));
			if (value == null || !value.isJsonArray()) {
				return List.of();
			}

			List<NameEntry> entries = new ArrayList<>();
			for (JsonElement element : value.getAsJsonArray()) {
				if (element.isJsonPrimitive()) {
					entries.add(new NameEntry(element.getAsString(), null));
					continue;
				}

				if (element.isJsonObject()) {
					JsonObject object = element.getAsJsonObject();
					String name = getString(object, "name", getString(object, "username", null));
					if (name != null && !name.isBlank()) {
						entries.add(new NameEntry(name, getInstant(object, "changed_at")));
					}
				}
			}
			return entries;
		} catch (IOException | RuntimeException ignored) {
			return List.of();
		}
	}

	/**
	 * Writes a starter JSON object only when nothing exists at the path, and ignores write
	 * failures.
	 */
	private static void ensureLocalHistoryFile() {
		if (Files.exists(LOCAL_HISTORY_PATH)) {
			return;
		}

		try {
			Files.createDirectories(LOCAL_HISTORY_PATH.getParent());
			Files.writeString(LOCAL_HISTORY_PATH, "{\n  \"player_one\": [],\n  \"player_two\": []\n}\n", StandardCharsets.UTF_8);
		} catch (IOException ignored) {
			// Without the file, lookups simply get no local history.
		}
	}

	/**
	 * historyProviderMissedPlayer is true when Ashcon returned 404 or only Mojang could confirm
	 * the player.
	 */
	record ProfileHistory(String currentName, List<NameEntry> previousNames, boolean historyProviderMissedPlayer) {
	}

	/**
	 * changedAt is null when the source gives no date or one that cannot be parsed.
	 */
	record NameEntry(String name, Instant changedAt) {
	}
}
