/*
 * Registers a client-side /names command that looks up a player's earlier names through
 * NameHistoryService and prints them in chat. The command suggests names from method_1562's player
 * list and runs the blocking lookup on a background thread. It then hands the result back through
 * the client's execute before sending the feedback or error.
 */
package com.dalrorio.nameshistory;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public final class NamesHistoryClient implements ClientModInitializer {
	/**
	 * Formatting an Instant with a pattern needs a zone. The system default is used, so a change
	 * near midnight can show a different day than in UTC.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH).withZone(ZoneId.systemDefault());

	@Override
	public void onInitializeClient() {
		// StringArgumentType.word() accepts one unquoted word, so a name with spaces cannot be
		// typed.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
			ClientCommandManager.literal("names")
				.then(ClientCommandManager.argument("ign", StringArgumentType.word())
					.suggests((context, builder) -> {
						FabricClientCommandSource source = context.getSource();
						class_310 client = source.getClient();

						// Names are suggested only when method_1562 returns non-null; otherwise
						// the list stays empty.
						if (client.method_1562() != null) {
							client.method_1562().method_2880().forEach(player -> builder.suggest(player.method_2966().name()));
						}

						return builder.buildFuture();
					})
					.executes(context -> {
						lookupNameHistory(context.getSource(), StringArgumentType.getString(context, "ign"));
						// Returns 1 at once, because the outcome arrives later through
						// lookupNameHistory.
						return 1;
					}))));
	}


	private static void lookupNameHistory(FabricClientCommandSource source, String ign) {
		source.getClient().field_1705.method_1743().method_1808(false);
		source.sendFeedback(prefix().method_10852(class_2561.method_43470("Looking up " + ign + "...").method_27692(class_124.field_1080)));

		// supplyAsync runs on the common pool, so the network calls do not hold up the command.
		// whenComplete fires for success and failure alike.
		CompletableFuture.supplyAsync(() -> NameHistoryService.lookup(ign))
			.whenComplete((profile, throwable) -> source.getClient().execute(() -> {
				if (throwable != null) {
					source.sendError(prefix().method_10852(class_2561.method_43470("Could not look up " + ign + ": " + cleanError(throwable)).method_27692(class_124.field_1061)));
					return;
				}

				sendProfile(source, profile);
			}));
	}

	/**
	 * Prints a header with the count, using the singular only for exactly one. Then it prints one
	 * line per earlier name in list order, adding the formatted date only when changedAt is known.
	 */
	private static void sendProfile(FabricClientCommandSource source, NameHistoryService.ProfileHistory profile) {
		String currentName = profile.currentName();
		List<NameHistoryService.NameEntry> previousNames = profile.previousNames();

		class_5250 header = prefix().method_10852(class_2561.method_43470(currentName).method_27692(class_124.field_1075))
			.method_10852(class_2561.method_43470(" has ").method_27692(class_124.field_1080))
			.method_10852(class_2561.method_43470(String.valueOf(previousNames.size())).method_27692(class_124.field_1054))
			.method_10852(class_2561.method_43470(previousNames.size() == 1 ? " previous name" : " previous names").method_27692(class_124.field_1080));

		source.sendFeedback(header);

		if (previousNames.isEmpty()) {
			// Zero names still gets the header first, e.g. "Steve has 0 previous names".
			source.sendFeedback(class_2561.method_43470("No public API history found for this player.").method_27692(class_124.field_1080));
			return;
		}

		for (NameHistoryService.NameEntry entry : previousNames) {
			class_5250 line = class_2561.method_43470(" - ").method_27692(class_124.field_1063)
				.method_10852(class_2561.method_43470(entry.name()).method_27692(class_124.field_1068));

			if (entry.changedAt() != null) {
				line.method_10852(class_2561.method_43470(" since " + DATE_FORMAT.format(entry.changedAt()))
					.method_27692(class_124.field_1063));
			}

			source.sendFeedback(line);
		}
	}

	private static class_5250 prefix() {
		return class_2561.method_43470("[Names] ").method_27692(class_124.field_1065);
	}

	/**
	 * Follows getCause to the deepest exception, so a CompletionException around
	 * PlayerNotFoundException shows "player was not found". With no message, the class's simple
	 * name is shown.
	 */
	private static String cleanError(Throwable throwable) {
		Throwable cause = throwable;

		while (cause.getCause() != null) {
			cause = cause.getCause();
		}

		return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
	}
}
