// Stand-in for Minecraft's game client, run from a console: options --gameDir DIR and --players A,B
// (connected to a server listing them). A typed "/line" runs a command, a line ending in a tab
// prints the completions of what stands before it, and each chat message is printed as plain text.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;

public final class class_310 {
	public final class_329 field_1705;
	private final class_634 networkHandler;
	private final ExecutorService thread = Executors.newSingleThreadExecutor();

	private class_310(PrintStream out, class_634 networkHandler) {
		field_1705 = new class_329(new class_338(out));
		this.networkHandler = networkHandler;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	public void execute(Runnable task) {
		thread.execute(task);
	}

	public static void main(String[] args) throws Exception {
		run(args, System.in, System.out);
	}

	/**
	 * Unlike the game, which runs until it is closed, this returns after input ends and the queued
	 * work and any new non-daemon threads finish or time out.
	 */
	public static void run(String[] args, InputStream in, PrintStream out) throws Exception {
		List<String> options = List.of(args);
		int gameDir = options.indexOf("--gameDir");
		int players = options.indexOf("--players");
		FabricLoader.getInstance().start(Path.of(gameDir < 0 ? "" : args[gameDir + 1]));
		// Player ids here are name-based UUIDs built from the default charset, not the account ids
		// a server sends.
		class_310 client = new class_310(out, players < 0 ? null : new class_634(Arrays.stream(args[players + 1].split(","))
			.map(name -> new class_640(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name))).toList()));
		FabricClientCommandSource source = new FabricClientCommandSource(client);
		// As in Fabric, commands are registered anew for each connection's dispatcher.
		CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
		ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());

		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			String typed = line;
			client.execute(() -> {
				try {
					if (typed.endsWith("\t")) {
						dispatcher.getCompletionSuggestions(typed.substring(typed.startsWith("/") ? 1 : 0, typed.length() - 1), source).forEach(out::println);
					} else if (typed.startsWith("/")) {
						dispatcher.execute(typed.substring(1), source);
					}
				} catch (IllegalArgumentException exception) {
					source.sendError(class_2561.method_43470(exception.getMessage()));
				}
			});
		}

		// End of input: the typed lines run, then the lookups, on the common pool or on a thread
		// each where the pool is too small, and then the chat lines they hand back.
		Thread clientThread = client.thread.submit(Thread::currentThread).get();
		ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES);
		for (Thread started : Thread.getAllStackTraces().keySet()) {
			if (!started.isDaemon() && started != clientThread && !threadsBefore.contains(started)) {
				started.join(TimeUnit.MINUTES.toMillis(1));
			}
		}
		client.thread.shutdown();
		client.thread.awaitTermination(1, TimeUnit.MINUTES);
	}
}
