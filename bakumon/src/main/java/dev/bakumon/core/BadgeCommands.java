/*
 * Builds the "badge" command tree and runs its handlers. The nested "custom" branch creates,
 * relabels, deletes, gives, takes and lists custom badges through CustomBadges. The top-level
 * branches add or remove FTB Ranks for players, list the badge names registered in the config, and
 * pass team bindings, tags and colours to BadgeService. Tab completion draws on CustomBadges, the
 * current config maps and FTB Teams party teams. The handlers share BakumonCoreMod.config and
 * BakumonCoreMod.server, and most branches that change state set BakumonCoreMod.metaDirty.
 */
package dev.bakumon.core;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.ftb.mods.ftbranks.api.FTBRanksAPI;
import dev.ftb.mods.ftbranks.api.Rank;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Builds the badge command tree. Every branch, including the custom one, sits under the permission
 * check in badgeCommands.
 */
final class BadgeCommands {
	/**
	 * The class only holds static builders and handlers, so the private constructor keeps it from
	 * being instantiated.
	 */
	private BadgeCommands() {
	}

	/**
	 * Builds the "custom" literal, which badgeCommands attaches under "badge". Every subcommand
	 * that takes an id passes it through CustomBadges.normalise first, so lookups use the same
	 * form that create stored.
	 */
	private static LiteralArgumentBuilder<class_2168> customBadgeCommands() {
		return class_2170.method_9247("custom")
				.then(class_2170.method_9247("list")
						.executes(BadgeCommands::listCustomBadges))
				.then(class_2170.method_9247("create")
						.then(class_2170.method_9244("id", StringArgumentType.word())
								.then(class_2170.method_9244("label", StringArgumentType.greedyString())
										.executes(context -> {
											// Normalised before create, so the stored key, the
											// artwork file name and the messages all use one form.
											String id = CustomBadges.normalise(StringArgumentType.getString(context, "id"));
											// greedyString lets the label contain spaces;
											// surrounding whitespace is trimmed.
											String label = StringArgumentType.getString(context, "label").trim();
											// A non-null result is the reason for refusing, and
											// nothing is created then.
											String problem = CustomBadges.create(id, label, context.getSource().method_9214());
											// Returning 0 tells Brigadier the command failed, and
											// the reason from create is sent back to the source.
											if (problem != null) {
												context.getSource().method_9213(class_2561.method_43470(problem));
												return 0;
											}
											// Artwork is checked after creation, so a PNG that was
											// already uploaded under this id is reported as in
											// place straight away.
											boolean art = CustomBadges.hasArt(id);
											// The message either confirms the artwork or gives the
											// upload path and size limits, followed by the give
											// syntax for the new id.
											context.getSource().method_9226(() -> class_2561.method_43470(
													"Created custom badge " + id + " (\"" + label + "\"). "
															+ (art ? "Its artwork is in place."
															: "Upload its artwork as world/bakumon-badges/" + id + ".png (16x16 or 32x32, at most 256x256), then /bakumon badge custom reload.")
															+ " Give it with /bakumon badge custom give " + id + " <player>."), true);
											return 1;
										}))))
				.then(class_2170.method_9247("label")
						.then(class_2170.method_9244("id", StringArgumentType.word())
								.suggests(BadgeCommands::suggestCustomBadges)
								.then(class_2170.method_9244("label", StringArgumentType.greedyString())
										.executes(context -> {
											// The id is normalised here as in create, so a label
											// change finds the key that create stored.
											String id = CustomBadges.normalise(StringArgumentType.getString(context, "id"));
											// relabel returns false for an unknown id, and then
											// nothing is changed. The new label is trimmed first,
											// so "  Gold Star " is stored as "Gold Star".
											if (!CustomBadges.relabel(id, StringArgumentType.getString(context, "label").trim())) {
												context.getSource().method_9213(class_2561.method_43470("No custom badge " + id + "."));
												return 0;
											}
											// Metadata is marked dirty only after a successful
											// rename.
											BakumonCoreMod.metaDirty = true;
											context.getSource().method_9226(() -> class_2561.method_43470("Renamed custom badge " + id + "."), true);
											return 1;
										}))))
				.then(class_2170.method_9247("delete")
						.then(class_2170.method_9244("id", StringArgumentType.word())
								.suggests(BadgeCommands::suggestCustomBadges)
								.executes(context -> {
									// The id is normalised before delete, so it matches the stored
									// key.
									String id = CustomBadges.normalise(StringArgumentType.getString(context, "id"));
									// A negative result means no such badge. Zero means it existed
									// but nobody held it.
									int holders = CustomBadges.delete(id);
									// Only a negative count means failure. A badge with no holders
									// still deletes and reports "taken from 0 player(s)".
									if (holders < 0) {
										context.getSource().method_9213(class_2561.method_43470("No custom badge " + id + "."));
										return 0;
									}
									BakumonCoreMod.metaDirty = true;
									// The holder count comes straight from delete; for example, 3
									// gives "taken from 3 player(s)".
									context.getSource().method_9226(() -> class_2561.method_43470("Deleted custom badge " + id + " (taken from "
											+ holders + " player(s); the PNG stays in world/bakumon-badges)."), true);
									return 1;
								})))
				.then(class_2170.method_9247("give")
						.then(class_2170.method_9244("id", StringArgumentType.word())
								.suggests(BadgeCommands::suggestCustomBadges)
								.then(class_2170.method_9244("player", class_2191.method_9329())
										.executes(context -> awardCustom(context, true)))))
				.then(class_2170.method_9247("take")
						.then(class_2170.method_9244("id", StringArgumentType.word())
								.suggests(BadgeCommands::suggestCustomBadges)
								.then(class_2170.method_9244("player", class_2191.method_9329())
										.executes(context -> awardCustom(context, false)))))
				.then(class_2170.method_9247("player")
						.then(class_2170.method_9244("player", class_2191.method_9329())
								.executes(context -> {
									// Always returns 1, even for players with no custom badges.
									for (GameProfile profile : class_2191.method_9330(context, "player")) {
										// Each resolved profile gets its own line. The custom
										// badge ids it holds are joined with commas, for example
										// "Steve: star, moon."
										List<String> held = CustomBadges.held(profile.getId());
										context.getSource().method_9226(() -> class_2561.method_43470(profile.getName() + ": "
												+ (held.isEmpty() ? "no custom badges" : String.join(", ", held)) + "."), false);
									}
									return 1;
								})))
				.then(class_2170.method_9247("reload")
						.executes(context -> {
							// An empty string means nothing was skipped. Metadata is marked dirty
							// even when no artwork changed.
							String problems = CustomBadges.scanArt();
							BakumonCoreMod.metaDirty = true;
							// Counts the badges whose artwork is present. With 5 badges and 3 PNGs
							// the message reads "3 of 5 badges have artwork."
							long art = CustomBadges.badges().keySet().stream().filter(CustomBadges::hasArt).count();
							context.getSource().method_9226(() -> class_2561.method_43470("Custom badge artwork re-read: " + art
											+ " of " + CustomBadges.badges().size() + " badges have artwork."
											+ (problems.isEmpty() ? "" : " Skipped: " + problems)
											+ " Players get the new artwork when they next join."), true);
							return 1;
						}));
	}

	/**
	 * Grants or removes a custom badge for each named player. Returns how many players actually
	 * changed; 0 when all already matched.
	 */
	private static int awardCustom(CommandContext<class_2168> context, boolean give) throws CommandSyntaxException {
		// The id is normalised the same way create stored it, so the containsKey check below
		// compares like with like.
		String id = CustomBadges.normalise(StringArgumentType.getString(context, "id"));
		// Checked first, so a mistyped id is reported as unknown rather than as "already has" for
		// every player.
		if (!CustomBadges.badges().containsKey(id)) {
			context.getSource().method_9213(class_2561.method_43470("No custom badge " + id + ". See /bakumon badge custom list."));
			return 0;
		}
		// Counts only players whose state actually changed. This count becomes the command result.
		int changed = 0;
		// The player argument can resolve to several profiles, and each one is handled on its own.
		for (GameProfile profile : class_2191.method_9330(context, "player")) {
			// give and take return true only when they changed the player's state, so a repeat
			// give leaves changed untouched and only logs on a real change.
			boolean done = give ? CustomBadges.give(profile.getId(), id) : CustomBadges.take(profile.getId(), id);
			if (done) {
				changed++;
				BakumonCore.LOGGER.info("Custom badge {} {} {} by {}.", id, give ? "given to" : "taken from",
						profile.getName(), context.getSource().method_9214());
			}
			// Feedback goes to other operators only when something changed.
			context.getSource().method_9226(() -> class_2561.method_43470(done
					? (give ? "Gave " : "Took ") + CustomBadges.label(id) + " " + (give ? "to " : "from ") + profile.getName() + "."
					: profile.getName() + (give ? " already has " : " doesn't have ") + CustomBadges.label(id) + "."), done);
			// Online players are refreshed only on a real change.
			if (done && BakumonCoreMod.server != null) {
				// The profile's UUID is looked up among the server's players; a null result means
				// the player is not online, and nothing is refreshed.
				class_3222 online = BakumonCoreMod.server.method_3760().method_14602(profile.getId());
				if (online != null) {
					BakumonCoreMod.refreshPlayer(online);
				}
			}
		}
		// Reported once after the loop, not per player.
		if (give && !CustomBadges.hasArt(id)) {
			// The note is only about missing artwork; the badge has still been given to any player
			// counted as changed.
			context.getSource().method_9226(() -> class_2561.method_43470("Note: " + id + " has no artwork yet, so it doesn't show until world/bakumon-badges/" + id + ".png is uploaded."), false);
		}
		// Set even when no player changed.
		BakumonCoreMod.metaDirty = true;
		// For example, giving to three players where one already held the badge returns 2.
		return changed;
	}

	/**
	 * Lists every custom badge, one line each. The order follows the map that CustomBadges.badges
	 * returns.
	 */
	private static int listCustomBadges(CommandContext<class_2168> context) {
		Map<String, CustomBadges.Badge> all = CustomBadges.badges();
		// With no badges, the reply points to the create syntax and the command returns 0.
		if (all.isEmpty()) {
			context.getSource().method_9226(() -> class_2561.method_43470("No custom badges yet: /bakumon badge custom create <id> <label>."), false);
			return 0;
		}
		StringBuilder out = new StringBuilder("Custom badges:");
		// Each line holds the id, the quoted label, the codePoint, the holder count and, when no
		// PNG exists, the expected artwork path.
		all.forEach((id, badge) -> out.append("\n  ").append(id).append(" \"").append(badge.label).append("\" ")
				.append(badge.codePoint).append(", ").append(CustomBadges.holders(id)).append(" holder(s)")
				.append(CustomBadges.hasArt(id) ? "" : ", NO ARTWORK (world/bakumon-badges/" + id + ".png)"));
		context.getSource().method_9226(() -> class_2561.method_43470(out.toString()), false);
		// The number of badges is the command result; 0 when there are none.
		return all.size();
	}

	/**
	 * Suggestions are read from the current badge keys on each request, so a badge just created or
	 * deleted shows up in the next completion.
	 */
	private static CompletableFuture<Suggestions> suggestCustomBadges(CommandContext<class_2168> context, SuggestionsBuilder builder) {
		return class_2172.method_9265(CustomBadges.badges().keySet(), builder);
	}

	/**
	 * Builds the top-level "badge" literal. Team arguments use greedyString where the team is the
	 * last argument, so names with spaces work. team-tag uses string instead, because hex and
	 * title still follow, and a spaced name must then be quoted. party-tag reuses setTeamTag with
	 * a fixed "#FFFFFF" colour and true as the fifth argument, where team-tag passes false.
	 */
	static LiteralArgumentBuilder<class_2168> badgeCommands() {
		// This permission gates every subcommand below.
		return class_2170.method_9247("badge")
				.requires(source -> BakumonCoreMod.allowed(source, BakumonCoreMod.PERM_BADGE_MANAGE))
				.then(customBadgeCommands())
				.then(class_2170.method_9247("list")
						.executes(BadgeCommands::listRegisteredBadges)
						.then(class_2170.method_9244("player", class_2191.method_9329())
								.executes(BadgeCommands::listBadges)))
				.then(class_2170.method_9247("give")
						.then(class_2170.method_9244("badgename", StringArgumentType.word())
								.suggests(BadgeCommands::suggestRankBadges)
								.then(class_2170.method_9244("player", class_2191.method_9329())
										.executes(context -> changeBadge(context, true)))))
				.then(class_2170.method_9247("remove")
						.then(class_2170.method_9244("badgename", StringArgumentType.word())
								.suggests(BadgeCommands::suggestRankBadges)
								.then(class_2170.method_9244("player", class_2191.method_9329())
										.executes(context -> changeBadge(context, false)))))
				.then(class_2170.method_9247("bind-team")
						.then(class_2170.method_9244("badge", StringArgumentType.word())
								.suggests(BadgeCommands::suggestTeamBadges)
								.then(class_2170.method_9244("team", StringArgumentType.greedyString())
										.suggests(BadgeCommands::suggestTeams)
										.executes(context -> BadgeService.bindTeam(
												context.getSource(),
												StringArgumentType.getString(context, "badge"),
												StringArgumentType.getString(context, "team"),
												BakumonCoreMod.config)))))
				.then(class_2170.method_9247("team-tag")
						.then(class_2170.method_9244("team", StringArgumentType.string())
								.suggests(BadgeCommands::suggestTeams)
								.then(class_2170.method_9244("hex", StringArgumentType.word())
										.then(class_2170.method_9244("title", StringArgumentType.greedyString())
												.executes(context -> BadgeService.setTeamTag(
														context.getSource(),
														StringArgumentType.getString(context, "team"),
														StringArgumentType.getString(context, "hex"),
														StringArgumentType.getString(context, "title"),
														false,
														BakumonCoreMod.config))))))
				.then(class_2170.method_9247("party-tag")
						.then(class_2170.method_9244("team", StringArgumentType.string())
								.suggests(BadgeCommands::suggestTeams)
								.then(class_2170.method_9244("title", StringArgumentType.greedyString())
										.executes(context -> BadgeService.setTeamTag(
												context.getSource(),
												StringArgumentType.getString(context, "team"),
												"#FFFFFF",
												StringArgumentType.getString(context, "title"),
												true,
												BakumonCoreMod.config)))))
				.then(class_2170.method_9247("remove-team-tag")
						.then(class_2170.method_9244("team", StringArgumentType.greedyString())
								.suggests(BadgeCommands::suggestTeams)
								.executes(context -> BadgeService.removeTeamTag(
										context.getSource(),
										StringArgumentType.getString(context, "team"),
										BakumonCoreMod.config))))
				.then(class_2170.method_9247("set-team-color")
						.then(class_2170.method_9244("badge", StringArgumentType.word())
								.suggests(BadgeCommands::suggestTeamBadges)
								.then(class_2170.method_9244("hex", StringArgumentType.greedyString())
										.executes(context -> BadgeService.setTeamColor(
												context.getSource(),
												StringArgumentType.getString(context, "badge"),
												StringArgumentType.getString(context, "hex"),
												BakumonCoreMod.config)))))
				.then(class_2170.method_9247("reload")
						.executes(context -> {
							// Order matters: the config is replaced first, so team art and the
							// player refresh both read the new values.
							BakumonCoreMod.config = CoreConfig.load();
							// Team artwork is loaded from the server that the command source
							// reports, using the config that was just loaded.
							PackService.loadTeamArt(context.getSource().method_9211(), BakumonCoreMod.config);
							// Every player is refreshed after the reload, so existing decorations
							// pick up the new config without rejoining.
							BakumonCoreMod.refreshAllPlayers();
							BakumonCoreMod.metaDirty = true;
							context.getSource().method_9226(() -> class_2561.method_43470("Bakumon Core configuration reloaded."), false);
							return 1;
						}))
				.then(class_2170.method_9247("preview")
						.executes(context -> {
							// preview and send-pack act on the player running the command, taken
							// from the source.
							class_3222 player = context.getSource().method_9207();
							// Sends the player the badge preview that BadgeService builds from the
							// current config.
							player.method_7353(BadgeService.previewBadges(BakumonCoreMod.config), false);
							// Follows the preview with the caller's own decorated chat name, as
							// BadgeService.decorate produces it, after a plain prefix.
							player.method_7353(class_2561.method_43470("Your chat name: ").method_10852(BadgeService.decorate(player, BakumonCoreMod.config)), false);
							return 1;
						}))
				.then(class_2170.method_9247("send-pack")
						.executes(context -> {
							// Sends the pack sync for the calling player only, using the current
							// config.
							PackService.sync(context.getSource().method_9207(), BakumonCoreMod.config);
							return 1;
						}));
	}

	/**
	 * The names suggested here come from the config, but changeBadge looks them up in FTB Ranks,
	 * so a suggested name with no matching rank is reported as unknown.
	 */
	private static CompletableFuture<Suggestions> suggestRankBadges(CommandContext<class_2168> context, SuggestionsBuilder builder) {
		return class_2172.method_9265(registeredRankBadges(), builder);
	}

	private static CompletableFuture<Suggestions> suggestTeamBadges(CommandContext<class_2168> context, SuggestionsBuilder builder) {
		// Reads the team badge keys from whatever config is current, so suggestions change after
		// "badge reload".
		return class_2172.method_9265(BakumonCoreMod.config.teamBadges.keySet(), builder);
	}

	private static CompletableFuture<Suggestions> suggestTeams(CommandContext<class_2168> context, SuggestionsBuilder builder) {
		// Each party team is offered by display name, short name, id and display-name property.
		// The set drops repeats where these coincide, and blank display names are skipped.
		// Non-party teams are never suggested.
		Set<String> names = new LinkedHashSet<>();
		// Walks every team the FTB Teams manager knows, but only party teams are kept.
		for (Team team : FTBTeamsAPI.api().getManager().getTeams()) {
			if (!team.isPartyTeam()) {
				continue;
			}
			names.add(team.getName().getString());
			names.add(team.getShortName());
			names.add(team.getId().toString());
			String displayName = team.getProperty(TeamProperties.DISPLAY_NAME);
			if (displayName != null && !displayName.isBlank()) {
				names.add(displayName);
			}
		}
		return class_2172.method_9265(names, builder);
	}

	private static Set<String> registeredRankBadges() {
		// Union of the staff, donor and additional keys, in that order; a name in several maps
		// appears once.
		Set<String> result = new LinkedHashSet<>();
		// The keys are added in order, so a name present in several maps keeps the position of its
		// first map.
		result.addAll(BakumonCoreMod.config.staffBadges.keySet());
		result.addAll(BakumonCoreMod.config.donorBadges.keySet());
		result.addAll(BakumonCoreMod.config.additionalBadges.keySet());
		return result;
	}

	private static int listRegisteredBadges(CommandContext<class_2168> context) {
		// Each category is sorted on its own. An empty map leaves nothing after the colon.
		String staff = BakumonCoreMod.config.staffBadges.keySet().stream().sorted().collect(Collectors.joining(", "));
		String donors = BakumonCoreMod.config.donorBadges.keySet().stream().sorted().collect(Collectors.joining(", "));
		String additional = BakumonCoreMod.config.additionalBadges.keySet().stream().sorted().collect(Collectors.joining(", "));
		String teams = BakumonCoreMod.config.teamBadges.keySet().stream().sorted().collect(Collectors.joining(", "));
		// Four separate feedback lines are sent, one per category, always in the same order.
		context.getSource().method_9226(() -> class_2561.method_43470("Registered staff badges: " + staff), false);
		context.getSource().method_9226(() -> class_2561.method_43470("Registered Donor Rank badges: " + donors), false);
		context.getSource().method_9226(() -> class_2561.method_43470("Registered additional badges: " + additional), false);
		context.getSource().method_9226(() -> class_2561.method_43470("Registered team badges: " + teams), false);
		return 1;
	}

	private static int listBadges(CommandContext<class_2168> context) throws CommandSyntaxException {
		// The player argument may resolve to several profiles, and each gets one line.
		for (GameProfile profile : class_2191.method_9330(context, "player")) {
			// Shows FTB Ranks membership, not config badges; blank output becomes "none".
			String ranks = FTBRanksAPI.manager().getAddedRanks(profile).stream()
					.map(Rank::getId)
					.sorted()
					.collect(Collectors.joining(", "));
			context.getSource().method_9226(() -> class_2561.method_43470(profile.getName() + " ranks: " + (ranks.isBlank() ? "none" : ranks)), false);
		}
		return 1;
	}

	/**
	 * Adds or removes an FTB Rank, named by the badge argument, for every resolved player, then
	 * marks metadata dirty.
	 */
	private static int changeBadge(CommandContext<class_2168> context, boolean give) throws CommandSyntaxException {
		// Locale.ROOT keeps the lowercasing independent of the server's default locale.
		String badgeId = StringArgumentType.getString(context, "badgename").toLowerCase(Locale.ROOT);
		Optional<Rank> rank = FTBRanksAPI.manager().getRank(badgeId);
		// An unknown rank stops the command before any player is touched, and the command returns
		// 0.
		if (rank.isEmpty()) {
			context.getSource().method_9213(class_2561.method_43470("Unknown FTB Rank: " + badgeId));
			return 0;
		}
		for (GameProfile profile : class_2191.method_9330(context, "player")) {
			// add and remove return false when membership already matches. Such players get no
			// feedback line.
			boolean changed = give ? rank.get().add(profile) : rank.get().remove(profile);
			if (changed) {
				context.getSource().method_9226(() -> class_2561.method_43470((give ? "Added " : "Removed ") + rank.get().getName() + " for " + profile.getName() + "."), true);
			}
			// Unlike awardCustom, online players are refreshed even when nothing changed.
			if (BakumonCoreMod.server != null) {
				// The player is looked up by UUID, and a null result means they are offline, so
				// there is nothing to refresh.
				class_3222 online = BakumonCoreMod.server.method_3760().method_14602(profile.getId());
				if (online != null) {
					BakumonCoreMod.refreshPlayer(online);
				}
			}
		}
		// Set once after the loop, even when no player's membership changed.
		BakumonCoreMod.metaDirty = true;
		// Returns 1 whenever the rank exists, whether or not any player changed.
		return 1;
	}
}
