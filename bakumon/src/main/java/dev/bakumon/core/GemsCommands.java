/*
 * Builds the Brigadier tree for /gems. A bare call reports the caller's own balance. Gated
 * subcommands look up, credit or reverse balances and lifetime bought totals, or edit them
 * directly. Every path that changes something follows the same order: read the old value, change
 * it through BakumonCoreMod.gems, read or take the new value, log both, fire a BakuGemsApi event,
 * then send feedback. credit and uncredit act on exactly one resolved profile. The give/take/set
 * verbs and the bought edits loop over every profile the argument resolves to.
 */
package dev.bakumon.core;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** The /gems command tree: balance lookups and the admin-only credit / uncredit / balance-edit verbs. */
final class GemsCommands {
    private GemsCommands() {
    }

    /**
     * The root literal has no requires, so the bare /gems branch is open to any source. Each
     * direct child checks PERM_GEMS_MANAGE instead, and the bought set/add/take verbs inherit that
     * check from the "bought" literal, because boughtChange adds none of its own.
     */
    static LiteralArgumentBuilder<class_2168> gemsCommands() {
        return class_2170.method_9247("gems")
                .executes(context -> {
                    // The player lookup on the source fails for a source that is not a player,
                    // such as the console, so the bare branch only answers players.
                    class_3222 player = context.getSource().method_9207();
                    // Passing false as the second argument keeps this feedback to the caller
                    // instead of also echoing it to other operators.
                    context.getSource().method_9226(() -> class_2561.method_43470(
                            "You have " + BakumonCoreMod.gems(player.method_5667()) + " BakuGems.").method_10852(
                            class_2561.method_43470("\nEarn more: /daily quests, the /battlepass, Donor Ranks. Spend them: /shop.").method_27692(class_124.field_1080)), false);
                    return 1;
                })
                // Read-only balance lookup.
                .then(class_2170.method_9247("balance").requires(source -> BakumonCoreMod.allowed(source, BakumonCoreMod.PERM_GEMS_MANAGE))
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .executes(context -> {
                                    // The profile argument can resolve to several profiles, for
                                    // example through a selector, and each one gets its own line.
                                    for (GameProfile profile : class_2191.method_9330(context, "player")) {
                                        long balance = BakumonCoreMod.gems(profile.getId());
                                        // When the store is not loaded, the bought figure falls
                                        // back to 0.
                                        long bought = BakumonCoreMod.gems == null ? 0 : BakumonCoreMod.gems.bought(profile.getId());
                                        context.getSource().method_9226(() -> class_2561.method_43470(profile.getName() + " has " + balance + " BakuGems (" + bought + " bought in total)."), false);
                                    }
                                    return 1;
                                })))
                // Settle a purchase by hand: credits balance AND bought-in-total, announces the
                // purchase and writes the audit log.
                .then(class_2170.method_9247("credit").requires(source -> BakumonCoreMod.allowed(source, BakumonCoreMod.PERM_GEMS_MANAGE))
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .then(class_2170.method_9244("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1))
                                        .executes(context -> creditGems(context, ""))
                                        .then(class_2170.method_9244("note", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                                .executes(context -> creditGems(context,
                                                        com.mojang.brigadier.arguments.StringArgumentType.getString(context, "note")))))))
                // The reverse of credit: adjusts BOTH the balance and bought-in-total. Not announced,
                // and only what is still in the balance can be taken back.
                .then(class_2170.method_9247("uncredit").requires(source -> BakumonCoreMod.allowed(source, BakumonCoreMod.PERM_GEMS_MANAGE))
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .then(class_2170.method_9244("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1))
                                        .executes(context -> uncreditGems(context, ""))
                                        .then(class_2170.method_9244("note", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                                .executes(context -> uncreditGems(context,
                                                        com.mojang.brigadier.arguments.StringArgumentType.getString(context, "note")))))))
                // Lifetime bought-in-total lookup and direct edits (balances are untouched). Audited like the rest.
                .then(class_2170.method_9247("bought").requires(source -> BakumonCoreMod.allowed(source, BakumonCoreMod.PERM_GEMS_MANAGE))
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .executes(context -> {
                                    // This is the read-only form of /gems bought; the set/add/take
                                    // edit branches are attached as its siblings below.
                                    for (GameProfile profile : class_2191.method_9330(context, "player")) {
                                        long bought = BakumonCoreMod.gems == null ? 0 : BakumonCoreMod.gems.bought(profile.getId());
                                        context.getSource().method_9226(() -> class_2561.method_43470(profile.getName() + " has bought " + bought + " BakuGems in total (lifetime)."), false);
                                    }
                                    return 1;
                                }))
                        .then(boughtChange("set"))
                        .then(boughtChange("add"))
                        .then(boughtChange("take")))
                .then(gemsChange("give"))
                .then(gemsChange("take"))
                .then(gemsChange("set"));
    }

    /**
     * Reverses a purchase for one player. From how the result is used, uncredit returns an array
     * where index 0 is the number of gems actually removed and index 1 is the new bought total.
     * The balance afterwards is read back from the store.
     */
    private static int uncreditGems(com.mojang.brigadier.context.CommandContext<class_2168> context, String note) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Nothing changes and 0 is returned when either the gem store or the server reference is
        // null.
        if (BakumonCoreMod.gems == null || BakumonCoreMod.server == null) {
            return 0;
        }
        Collection<GameProfile> profiles = class_2191.method_9330(context, "player");
        // A selector that matches zero players or several players is rejected, so one command
        // reverses at most one purchase.
        if (profiles.size() != 1) {
            context.getSource().method_9213(class_2561.method_43470("Reverse one player at a time."));
            return 0;
        }
        GameProfile profile = profiles.iterator().next();
        long amount = com.mojang.brigadier.arguments.LongArgumentType.getLong(context, "amount");
        // Both figures are captured before uncredit runs, so the log and the feedback can show
        // before and after.
        long beforeBalance = BakumonCoreMod.gems.get(profile.getId());
        long beforeBought = BakumonCoreMod.gems.bought(profile.getId());
        long[] result = BakumonCoreMod.gems.uncredit(profile.getId(), amount);
        long afterBalance = BakumonCoreMod.gems.get(profile.getId());
        // Raises BakumonCoreMod.metaDirty once the store has changed.
        BakumonCoreMod.metaDirty = true;
        // The note suffix is added only when the note is non-blank; the branch without a note
        // passes "", which leaves the suffix off.
        BakumonCore.LOGGER.info("[BakuGems] {} uncredit {} for {} ({} -> {}, bought total {} -> {}){}.", context.getSource().method_9214(), amount, profile.getName(), beforeBalance, afterBalance, beforeBought, result[1], note.isBlank() ? "" : " note: " + note);
        // Reported through the API like a credit; no broadcast announcement for a reversal.
        BakuGemsApi.fire("uncredit", profile.getId(), profile.getName(), amount, afterBalance, context.getSource().method_9214(), note);
        // The suffix appears only when less than the requested amount was removed. Example: amount
        // 50 with result[0] 30 gives "Only 30 of 50 were still there (20 already spent)."
        String clamped = result[0] < amount ? " Only " + result[0] + " of " + amount + " were still there (" + (amount - result[0]) + " already spent)." : "";
        // Passing true also echoes this feedback to other operators.
        context.getSource().method_9226(() -> class_2561.method_43470("Reversed a " + amount + "-gem purchase for " + profile.getName() + ". Balance " + beforeBalance + " -> " + afterBalance + "; bought in total " + beforeBought + " -> " + result[1] + "." + clamped), true);
        return 1;
    }

    /** /gems bought set|add|take <player> <amount>: edit the bought-in-total figure only. */
    private static LiteralArgumentBuilder<class_2168> boughtChange(String action) {
        // The amount uses longArg(0), so zero is accepted; with "set", zero clears the lifetime
        // total.
        return class_2170.method_9247(action)
                .then(class_2170.method_9244("player", class_2191.method_9329())
                        .then(class_2170.method_9244("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(0))
                                .executes(context -> {
                                    if (BakumonCoreMod.gems == null) {
                                        return 0;
                                    }
                                    long amount = com.mojang.brigadier.arguments.LongArgumentType.getLong(context, "amount");
                                    for (GameProfile profile : class_2191.method_9330(context, "player")) {
                                        long before = BakumonCoreMod.gems.bought(profile.getId());
                                        // "add" saturates instead of overflowing: with before =
                                        // Long.MAX_VALUE - 5 and amount 10, the check before > MAX
                                        // - 10 holds, so the target is Long.MAX_VALUE. "take"
                                        // floors at zero: before 3 and amount 10 give 0. Any other
                                        // action, here "set", uses the amount as is.
                                        long target = switch (action) {
                                            case "add" -> before > Long.MAX_VALUE - amount ? Long.MAX_VALUE : before + amount;
                                            case "take" -> Math.max(0, before - amount);
                                            default -> amount;
                                        };
                                        // The log, the event and the feedback all report the value
                                        // setBought returns, not the computed target.
                                        long after = BakumonCoreMod.gems.setBought(profile.getId(), target);
                                        BakumonCoreMod.metaDirty = true;
                                        BakumonCore.LOGGER.info("[BakuGems] {} bought-{} {} for {} (bought total {} -> {}).", context.getSource().method_9214(), action, amount, profile.getName(), before, after);
                                        // The event name becomes "bought-set", "bought-add" or
                                        // "bought-take", and the note text carries the
                                        // before-to-after transition.
                                        BakuGemsApi.fire("bought-" + action, profile.getId(), profile.getName(), amount, after, context.getSource().method_9214(), "lifetime total " + before + " -> " + after);
                                        // Balance untouched: only the lifetime record changes. No announcement either.
                                        context.getSource().method_9226(() -> class_2561.method_43470(profile.getName() + " has now bought " + after + " BakuGems in total (was " + before + "). Their balance is unchanged."), true);
                                    }
                                    return 1;
                                })));
    }

    /**
     * Settles a purchase for one player. The value credit returns is treated as the new lifetime
     * bought total; the balance is read before and after. On success a thank-you line goes to
     * every player on the server.
     */
    private static int creditGems(com.mojang.brigadier.context.CommandContext<class_2168> context, String note) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (BakumonCoreMod.gems == null || BakumonCoreMod.server == null) {
            return 0;
        }
        Collection<GameProfile> profiles = class_2191.method_9330(context, "player");
        if (profiles.size() != 1) {
            context.getSource().method_9213(class_2561.method_43470("Credit one player at a time."));
            return 0;
        }
        GameProfile profile = profiles.iterator().next();
        long amount = com.mojang.brigadier.arguments.LongArgumentType.getLong(context, "amount");
        long before = BakumonCoreMod.gems.get(profile.getId());
        // The return value is used as the bought total in the log and the feedback, while the new
        // balance comes from the get call on the next line.
        long total = BakumonCoreMod.gems.credit(profile.getId(), amount);
        long after = BakumonCoreMod.gems.get(profile.getId());
        BakumonCore.LOGGER.info("[BakuGems] {} credit {} for {} ({} -> {}, bought total {}){}.", context.getSource().method_9214(), amount, profile.getName(), before, after, total, note.isBlank() ? "" : " note: " + note);
        // The announcement is assembled piece by piece in fixed RGB colours, with the player name
        // and the amount shown in bold.
        net.minecraft.class_2561 thanks = net.minecraft.class_2561.method_43470("✦ ").method_27694(style -> style.method_36139(0xC7B3F0))
                .method_10852(net.minecraft.class_2561.method_43470(profile.getName()).method_27694(style -> style.method_36139(0xFFFFFF).method_10982(true)))
                .method_10852(net.minecraft.class_2561.method_43470(" bought ").method_27694(style -> style.method_36139(0xC7B3F0)))
                .method_10852(net.minecraft.class_2561.method_43470(amount + " gems").method_27694(style -> style.method_36139(0x7FE3FF).method_10982(true)))
                .method_10852(net.minecraft.class_2561.method_43470(". Thank you for supporting the server!").method_27694(style -> style.method_36139(0xC7B3F0)));
        // The false flag sends the line as a normal chat message rather than an overlay.
        BakumonCoreMod.server.method_3760().method_43514(thanks, false);
        // The API event fires after the public announcement and carries the post-credit balance.
        BakuGemsApi.fire("credit", profile.getId(), profile.getName(), amount, after, context.getSource().method_9214(), note);
        context.getSource().method_9226(() -> class_2561.method_43470("Credited " + amount + " BakuGems to " + profile.getName() + ". Balance " + before + " -> " + after + "; " + total + " bought in total."), true);
        return 1;
    }

    /**
     * Unlike boughtChange, each of these literals carries its own permission check, because they
     * hang straight off the root.
     */
    private static LiteralArgumentBuilder<class_2168> gemsChange(String action) {
        return class_2170.method_9247(action)
                .requires(source -> BakumonCoreMod.allowed(source, BakumonCoreMod.PERM_GEMS_MANAGE))
                .then(class_2170.method_9244("player", class_2191.method_9329())
                        .then(class_2170.method_9244("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(0))
                                .executes(context -> changeGems(context, action))));
    }

    /**
     * Handles give, take and set on the balance only; the lifetime bought total is left untouched.
     */
    private static int changeGems(com.mojang.brigadier.context.CommandContext<class_2168> context, String action) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (BakumonCoreMod.gems == null) {
            return 0;
        }
        // The amount is never negative because of longArg(0), so -amount in the take branch cannot
        // overflow.
        long amount = com.mojang.brigadier.arguments.LongArgumentType.getLong(context, "amount");
        for (GameProfile profile : class_2191.method_9330(context, "player")) {
            long before = BakumonCoreMod.gems.get(profile.getId());
            // The value each store call returns becomes the reported new balance. Example: give 10
            // on a balance of 5 calls add(id, 10); take 10 calls add(id, -10). Any other action,
            // here "set", writes the amount directly.
            long after = switch (action) {
                case "give" -> BakumonCoreMod.gems.add(profile.getId(), amount);
                case "take" -> BakumonCoreMod.gems.add(profile.getId(), -amount);
                default -> BakumonCoreMod.gems.set(profile.getId(), amount);
            };
            BakumonCore.LOGGER.info("[BakuGems] {} {} {} for {} ({} -> {}).", context.getSource().method_9214(), action, amount, profile.getName(), before, after);
            // These direct edits fire the event with the action name and an empty note.
            BakuGemsApi.fire(action, profile.getId(), profile.getName(), amount, after, context.getSource().method_9214(), "");
            context.getSource().method_9226(() -> class_2561.method_43470(profile.getName() + " now has " + after + " BakuGems (was " + before + ")."), true);
        }
        return 1;
    }
}
