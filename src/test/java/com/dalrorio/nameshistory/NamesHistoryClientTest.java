/*
 * Runs the mod end to end: each test types lines into the console client and compares the chat
 * lines it prints, while a local LookupServer answers every provider from a players file. Setup
 * writes that file into one temporary directory shared by all tests, starts the server, points the
 * four provider properties at it and runs one empty client. Tests share that server, file and
 * config folder, so a test that changes the file puts it back.
 */
package com.dalrorio.nameshistory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_310;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.LookupServer;

// The stand-in client loads the mod from fabric.mod.json; lookups go to the services stand-in.
final class NamesHistoryClientTest {
	/**
	 * Previous lists are oldest first. Steve's repeated Builder entry, the offset Miner date and
	 * the unparseable Digger date test how history is cleaned up, while Herobrine and Notch have
	 * no history.
	 */
	private static final String PLAYERS = """
		[{"name": "Steve", "services": ["crafty", "ashcon"], "previous": [{"name": "First"},
			{"name": "Steve", "changed_at": "2014-02-01T12:00:00Z"}, {"name": "Builder", "changed_at": "2015-03-05T12:00:00Z"},
			{"name": "Builder", "changed_at": "2015-03-05T12:00:00Z"}, {"name": "Miner", "changed_at": "2016-07-01T23:30:00-02:00"},
			{"name": "Digger", "changed_at": "yesterday"}]},
		{"name": "Alex", "services": ["ashcon"], "previous": [{"name": "Old", "changed_at": "2013-01-01T12:00:00Z"},
			{"name": "New", "changed_at": "2014-01-01T12:00:00Z"}]},
		{"name": "Sunny", "services": ["playerdb"], "previous": [{"name": "Sun"}, {"name": "Sol", "changed_at": "2019-05-05T12:00:00Z"}]},
		{"name": "Jeb", "services": ["crafty"], "previous": [{"name": "Kim", "changed_at": "2018-01-01T12:00:00Z"}]},
		{"name": "Kim", "services": ["ashcon"], "previous": [{"name": "Kimberly"}]},
		{"name": "Dana", "services": ["ashcon"]}, {"name": "Herobrine", "services": ["mojang"]},
		{"name": "Notch", "services": ["crafty", "mojang"]}]
		""";

	/**
	 * Static, so JUnit makes one directory for the whole class; it holds players.json and the
	 * mod's config folder.
	 */
	@TempDir
	static Path dir;
	private static HttpServer server;

	@BeforeAll
	static void startLookupServicesAndClient() throws Exception {
		Files.writeString(dir.resolve("players.json"), PLAYERS);
		// Port 0 takes any free port, which the next line reads back.
		server = LookupServer.start(0, dir.resolve("players.json"));
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Each base ends in one of LookupServer's context paths, and the server treats whatever
		// follows as the player name.
		System.setProperty("nameshistory.crafty", base + "/players/");
		System.setProperty("nameshistory.ashcon", base + "/mojang/v2/user/");
		System.setProperty("nameshistory.playerdb", base + "/api/player/minecraft/");
		System.setProperty("nameshistory.mojang", base + "/users/profiles/minecraft/");
		// The game directory is set before NameHistoryService loads and reads it.
		client("");
	}

	@AfterAll
	static void stopLookupServices() {
		server.stop(0);
	}

	/**
	 * run returns once the typed lines and the lookups they start have finished or timed out, so
	 * the output is complete when it is read here.
	 */
	private static List<String> client(String input, String... options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] args = Stream.concat(Stream.of("--gameDir", dir.toString()), Stream.of(options)).toArray(String[]::new);
		class_310.run(args, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8).lines().toList();
	}

	@Test
	void loadingRegistersNamesCommand() throws Exception {
		// The tab completes the empty text after the slash, which lists every root literal.
		assertEquals(List.of("names"), client("/\t"));
	}

	/**
	 * Miner's 23:30 at -02:00 is 01:30 UTC on 2 July, so the expected 02 Jul is the UTC day.
	 */
	@Test
	void lookupShowsHistoryWithDates() throws Exception {
		// Crafty skips its first entry of the current name and repeats of name and date.
		assertEquals(List.of("[Names] Looking up Steve...", "[Names] Steve has 5 previous names", " - Digger",
			" - Miner since 02 Jul 2016", " - Builder since 05 Mar 2015", " - Steve since 01 Feb 2014", " - First"), client("/names Steve"));
	}

	@Test
	void playerWithoutHistory() throws Exception {
		// Only Mojang lists Herobrine, and its answer has a name and id but no history, so the
		// lookup succeeds with zero names.
		assertEquals(List.of("[Names] Looking up Herobrine...", "[Names] Herobrine has 0 previous names",
			"No public API history found for this player."), client("/names Herobrine"));
	}

	@Test
	void localHistoryFileIsWrittenOnceAndRead() throws Exception {
		Path file = dir.resolve("config/names-history.json");
		// Deleted so that this run creates the file; the last check shows that a later lookup
		// leaves an existing file untouched.
		Files.deleteIfExists(file);
		client("/names Notch");
		assertTrue(Files.readString(file).contains("\"player_one\": []"));

		// Crafty knows Notch but has no history, so the lookup goes on to the local file.
		String local = "{\"notch\": [\"Oldnotch\", {\"name\": \"Notchy\", \"changed_at\": \"2012-01-01T12:00:00Z\"}]}";
		// Entrypoints run once per process, so finding these entries shows the file is read at
		// lookup time, even though its key is lower case.
		Files.writeString(file, local);
		assertEquals(List.of("[Names] Looking up Notch...", "[Names] Notch has 2 previous names", " - Oldnotch",
			" - Notchy since 01 Jan 2012"), client("/names Notch"));
		assertEquals(local, Files.readString(file));
	}

	@Test
	void lookupErrorsAreShown() throws Exception {
		assertEquals("[Names] Could not look up Nobody: player was not found", client("/names Nobody").get(1));
		// The server rereads this file on each request, so content that does not parse makes every
		// provider answer 500; finally restores the file for later tests.
		Files.writeString(dir.resolve("players.json"), "broken");
		try {
			assertEquals("[Names] Could not look up Steve: lookup service returned HTTP 500", client("/names Steve").get(1));
		} finally {
			Files.writeString(dir.resolve("players.json"), PLAYERS);
		}
	}

	@Test
	void completesOnlinePlayers() throws Exception {
		// Without --players there is no network handler, and the name argument suggests nothing.
		assertEquals(List.of("Steve", "Alex"), client("/names \t", "--players", "Steve,Alex"));
		assertEquals(List.of(), client("/names \t"));
	}

	/**
	 * Ashcon and PlayerDB answers also end with the current name, which the expected lines leave
	 * out.
	 */
	@Test
	void providersFallBackInOrder() throws Exception {
		// Ashcon's history comes oldest first and is shown newest first.
		assertEquals(List.of("[Names] Looking up Alex...", "[Names] Alex has 2 previous names", " - New since 01 Jan 2014",
			" - Old since 01 Jan 2013"), client("/names Alex"));
		// Crafty finds Kim as a former name of Jeb; an answer naming another player falls to Ashcon.
		assertEquals(List.of("[Names] Looking up Kim...", "[Names] Kim has 1 previous name", " - Kimberly"), client("/names Kim"));
		// After an Ashcon 404, PlayerDB, whose undated names are bare strings.
		assertEquals(List.of("[Names] Looking up Sunny...", "[Names] Sunny has 2 previous names", " - Sun",
			" - Sol since 05 May 2019"), client("/names Sunny"));
		// An Ashcon answer with no history goes on to PlayerDB and Mojang, which do not know Dana.
		assertEquals("[Names] Could not look up Dana: player was not found", client("/names Dana").get(1));
	}

	@Test
	void blankNameIsRefused() {
		// Called directly, outside the client's command parsing and executor thread.
		assertThrows(IllegalArgumentException.class, () -> NameHistoryService.lookup(" "));
	}
}
