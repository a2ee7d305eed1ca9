/*
 * Builds the nick command tree and runs it: "set" and "reset" act on the caller's own profile,
 * while the player branch, gated by the PERM_NICK check, resets, revokes, restores or sets
 * nicknames for chosen profiles. setNickname cleans the text, applies the self-serve rules
 * (selfNickProblem), the lookalike check and nicknameTaken, then writes to
 * BakumonCoreMod.nicknames. nickAccess instead issues LuckPerms commands. Both finish by
 * refreshing all players and setting metaDirty. The name checks compare folded forms from squash
 * and deLeet, so case, digits and symbols can't slip a copy past them.
 */
package dev.bakumon.core;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.bakumon.core.mixin.UserCacheAccessor;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

final class NickCommands {

    private NickCommands() {
    }

    /**
     * The self branches pass a one-element list holding the caller's own profile; a null nickname
     * means reset in setNickname.
     */
    static LiteralArgumentBuilder<class_2168> nickCommands() {
        return class_2170.method_9247("nick")
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("nickname", StringArgumentType.greedyString())
                                .executes(ctx -> setNickname(ctx,
                                        List.of(ctx.getSource().method_9207().method_7334()),
                                        StringArgumentType.getString(ctx, "nickname")))))
                .then(class_2170.method_9247("reset")
                        .executes(ctx -> setNickname(ctx,
                                List.of(ctx.getSource().method_9207().method_7334()), null)))
                .then(class_2170.method_9244("player", class_2191.method_9329())
                        .requires(source -> BakumonCoreMod.allowed(source, BakumonCoreMod.PERM_NICK))
                        .then(class_2170.method_9247("reset")
                                .executes(ctx -> setNickname(ctx, class_2191.method_9330(ctx, "player"), null)))
                        .then(class_2170.method_9247("revoke")
                                .executes(ctx -> nickAccess(ctx, class_2191.method_9330(ctx, "player"), false)))
                        .then(class_2170.method_9247("restore")
                                .executes(ctx -> nickAccess(ctx, class_2191.method_9330(ctx, "player"), true)))
                        .then(class_2170.method_9244("nickname", StringArgumentType.greedyString())
                                .executes(ctx -> setNickname(ctx,
                                        class_2191.method_9330(ctx, "player"),
                                        StringArgumentType.getString(ctx, "nickname")))));
    }

    /** Null when {@code nickname} may belong to {@code owner}, otherwise why it may not. */
    private static String nicknameTaken(String nickname, UUID owner) {
        // Lowercased only for the user-cache name map lookup below; the other checks compare
        // ignoring case themselves.
        String wanted = nickname.toLowerCase(Locale.ROOT);
        // Compared in squashed form, so "3v3ry0n3" folds to "everyone" and is refused.
        if (RESERVED_NICKNAMES.contains(squash(nickname))) {
            return "\"" + nickname + "\" is reserved and can't be a nickname.";
        }
        for (class_3222 online : BakumonCoreMod.server.method_3760().method_14571()) {
            // The owner is skipped by UUID, so a player's own online name doesn't count against
            // them here.
            if (!online.method_5667().equals(owner) && online.method_7334().getName().equalsIgnoreCase(nickname)) {
                return nickname + " is another player's name.";
            }
        }
        // Only when the user cache exposes its name map. A cached name counts as taken unless the
        // owner's own cache entry has that same name; an owner with no cache entry gets
        // orElse(true), so the name counts as taken.
        if (BakumonCoreMod.server.method_3793() instanceof UserCacheAccessor cache) {
            Object known = cache.bakumonCore$byName().get(wanted);
            if (known != null && BakumonCoreMod.server.method_3793().method_14512(owner)
                    .map(entry -> !entry.getName().equalsIgnoreCase(nickname)).orElse(true)) {
                return nickname + " is another player's name.";
            }
        }
        // Checked last against saved nicknames, ignoring case; the owner already holding it
        // passes, so re-setting the same nickname works.
        UUID other = BakumonCoreMod.nicknames.owner(nickname);
        if (other != null && !other.equals(owner)) {
            return "Another player already has the nickname " + nickname + ".";
        }
        return null;
    }

    /**
     * Staff revoke or restore nickname access through LuckPerms. Revoking
     * also clears the nickname; restoring unsets the override so bought or
     * rank access applies again.
     */
    private static int nickAccess(CommandContext<class_2168> ctx,
                                  Collection<GameProfile> targets, boolean restore) {
        // Revoking clears the stored nickname first, when the state is loaded; restoring leaves
        // any nickname untouched.
        for (GameProfile target : targets) {
            if (!restore && BakumonCoreMod.nicknames != null) {
                BakumonCoreMod.nicknames.set(target.getId(), null);
            }
            // Built with the UUID rather than the name.
            String command = "lp user " + target.getId() + " permission "
                    + (restore ? "unset bakumon.nick.self" : "set bakumon.nick.self false");
            // Run with a source taken from the server, not the caller's ctx source.
            BakumonCoreMod.server.method_3734().method_44252(
                    BakumonCoreMod.server.method_3739().method_9217(), command);
            ctx.getSource().method_9226(() -> class_2561.method_43470(restore
                    ? "Nickname access restored for " + target.getName() + " (bought or Donor Rank access applies again)."
                    : "Removed " + target.getName() + "'s nickname and nickname access."), true);
            // Only online targets are told, and only on revoke.
            class_3222 victim = BakumonCoreMod.server.method_3760().method_14602(target.getId());
            if (victim != null && !restore) {
                victim.method_7353(class_2561.method_43470("Staff removed your nickname and your nickname access.")
                        .method_27692(class_124.field_1061), false);
            }
        }
        // Done once after the loop, so every target's change shows together.
        BakumonCoreMod.refreshAllPlayers();
        BakumonCoreMod.metaDirty = true;
        // Counts every target, unlike setNickname, which returns 0 or 1.
        return targets.size();
    }

    /** Maps digits and common symbol substitutions to letters ("5t3v3" reads as "steve"). Lowercases too. */
    private static String deLeet(String value) {
        // One character in, one out, so the length is kept; '2' and '6' are not mapped and stay
        // digits.
        StringBuilder result = new StringBuilder();
        for (char c : value.toLowerCase(Locale.ROOT).toCharArray()) {
            result.append(switch (c) {
                case '4', '@' -> 'a';
                case '8' -> 'b';
                case '3' -> 'e';
                case '1', '!', '|' -> 'i';
                case '0' -> 'o';
                case '5', '$' -> 's';
                case '7' -> 't';
                case '9' -> 'g';
                default -> c;
            });
        }
        return result.toString();
    }

    /** Names a nickname may never BE — regardless of case, digits or symbols. */
    private static final Set<String> RESERVED_NICKNAMES = Set.of("everyone");

    /** Lowercase, leet-folded, with every non-letter and non-digit removed. */
    private static String squash(String value) {
        // "Ev3r_y.0ne" deLeets to "ever_y.one", then loses "_" and "." to give "everyone".
        return deLeet(value).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /** Reason the player's own nickname may not be set, or null when it may. */
    private static String selfNickProblem(class_3222 player, String nickname) {
        // Whole-word match after leet and case folding.
        String watched = deLeet(nickname);
        // Blank or null entries are skipped so they can't match everything.
        for (String blocked : BakumonCoreMod.config.nick.blockedWords) {
            if (blocked == null || blocked.isBlank()) {
                continue;
            }
            // The word is quoted so its symbols match literally, and it must sit between
            // non-letters or the ends. For "mod": "Mod2" matches, since '2' stays a digit after
            // deLeet, but "Modern" does not.
            if (Pattern.compile("(^|[^\\p{L}])" + Pattern.quote(blocked.toLowerCase(Locale.ROOT))
                    + "($|[^\\p{L}])").matcher(watched).find()) {
                return "Nicknames can't contain \"" + blocked + "\" (staff titles aren't allowed, against impersonation).";
            }
        }
        String condensed = squash(nickname);
        // Substring match on the squashed form, so a part "admin" catches "xXAdm1nXx" (squashed
        // "xxadminxx").
        for (String blocked : BakumonCoreMod.config.nick.blockedParts) {
            if (blocked != null && !blocked.isBlank() && condensed.contains(blocked.toLowerCase(Locale.ROOT))) {
                return "Nicknames can't contain \"" + blocked + "\" (staff titles aren't allowed, against impersonation).";
            }
        }
        String lookalike = lookalikeProblem(player.method_5667(), player.method_7334().getName(), nickname);
        if (lookalike != null) {
            return lookalike;
        }
        // A player who never changed gets lastChange 0, so wait is far below zero. Example:
        // cooldownHours 24 and a change 23h ago leave wait = 3,600,000 ms.
        long wait = BakumonCoreMod.nicknames.lastChange(player.method_5667())
                + BakumonCoreMod.config.nick.cooldownHours * 3_600_000L - System.currentTimeMillis();
        if (wait > 0) {
            // Rounds up to whole minutes: 1 ms gives 1m, and 3,600,000 ms gives 60, shown as "1h
            // 0m". Content checks run first, so a refused name reports that reason even during a
            // cooldown.
            long minutes = (wait + 59_999) / 60_000;
            return "You can change your nickname again in "
                    + (minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m") + ".";
        }
        return null;
    }

    /**
     * Lookalike check: a nickname squashed to the same form as a real name
     * (numbers, underscores, case tricks) is an impersonation tool. Checks
     * cached players, everyone online, other known names and every player
     * with a nickname. Returns a reason, or null when the form is clear.
     */
    private static String lookalikeProblem(UUID ownerId, String ownerName, String nickname) {
        // The owner's own squashed name is excluded in each name check, so looking like oneself
        // passes here; setNickname refuses exact own-name forms separately.
        String folded = squash(nickname);
        if (BakumonCoreMod.server.method_3793() instanceof UserCacheAccessor cache) {
            String own = squash(ownerName);
            for (String seen : cache.bakumonCore$byName().keySet()) {
                String name = squash(seen);
                // Names that squash to nothing are skipped.
                if (!name.isEmpty() && !name.equals(own) && name.equals(folded)) {
                    return "That nickname looks like another player's name.";
                }
            }
        }
        // Online players are excluded by UUID rather than by name.
        for (class_3222 online : BakumonCoreMod.server.method_3760().method_14571()) {
            if (!online.method_5667().equals(ownerId) && squash(online.method_7334().getName()).equals(folded)) {
                return "That nickname looks like another player's name.";
            }
        }
        // Names that may be missing from the user cache.
        try {
            String own = squash(ownerName);
            // knownNames.get() may throw; the catch below keeps the remaining checks running.
            for (String name : BakumonCore.knownNames.get()) {
                String known = squash(name);
                if (!known.isEmpty() && !known.equals(own) && known.equals(folded)) {
                    return "That nickname looks like another player's name.";
                }
            }
        } catch (RuntimeException ignored) {
            // the other checks still apply
        }
        // A lookalike of the owner's own current nickname passes.
        UUID lookalike = BakumonCoreMod.nicknames.ownerMatching(nick -> squash(nick).equals(folded));
        if (lookalike != null && !lookalike.equals(ownerId)) {
            return "That nickname looks like another player's nickname.";
        }
        return null;
    }

    /**
     * Returns 0 on the first refusal; targets already set earlier in the loop stay set.
     */
    private static int setNickname(CommandContext<class_2168> ctx,
                                   Collection<GameProfile> targets, String nickname) {
        if (BakumonCoreMod.nicknames == null) {
            return 0;
        }
        // The self-serve grant: own name only, one target.
        class_3222 self = ctx.getSource().method_44023();
        // The console (self null) always passes; a player needs the full node or the self-only
        // node.
        if (self != null && !BakumonCoreMod.allowed(ctx.getSource(), "bakumon.nick")
                && !BakumonCoreMod.allowed(ctx.getSource(), "bakumon.nick.self")) {
            ctx.getSource().method_9213(class_2561.method_43470("You don't have /bakumon nick yet: get it in the /bakumon shop (Command Access)."));
            return 0;
        }
        // Self-serve mode: a player without the full node acting on exactly their own profile.
        // Holders of "bakumon.nick" are never limited.
        boolean limited = self != null && !BakumonCoreMod.allowed(ctx.getSource(), "bakumon.nick")
                && targets.size() == 1 && targets.iterator().next().getId().equals(self.method_5667());
        String value = null;
        boolean forced = false;
        // Only unlimited callers may force, matched ignoring case: "Steve2 FORCE" becomes
        // "Steve2". For limited callers the suffix stays, and its space then fails the
        // letters-and-digits check.
        if (!limited && nickname != null && nickname.toLowerCase(Locale.ROOT).endsWith(" force")) {
            nickname = nickname.substring(0, nickname.length() - " force".length());
            forced = true;
        }
        if (nickname != null) {
            // Section signs and control characters are removed before trimming; the result must be
            // ASCII letters and digits only.
            value = nickname.replaceAll("[\\u00A7\\p{Cntrl}]", "").trim();
            if (!value.isEmpty() && !value.matches("[A-Za-z0-9]+")) {
                ctx.getSource().method_9213(class_2561.method_43470("Nicknames can only use letters A-Z and numbers 0-9 (no spaces or symbols)."));
                return 0;
            }
            // An empty value skips the check above and gets this message instead.
            if (value.isEmpty() || value.length() > BakumonCoreMod.MAX_NICKNAME_LENGTH) {
                ctx.getSource().method_9213(class_2561.method_43470("Nicknames must be 1-24 letters or numbers."));
                return 0;
            }
        }
        // Only self-serve sets get blocked words, parts, lookalike and cooldown checks; resets
        // skip them.
        if (limited && value != null) {
            String problem = selfNickProblem(self, value);
            if (problem != null) {
                ctx.getSource().method_9213(class_2561.method_43470(problem));
                return 0;
            }
        }
        int result = 1;
        for (GameProfile target : targets) {
            // Equal to the target's own name in squashed form; force doesn't bypass this.
            if (value != null && squash(value).equals(squash(target.getName()))) {
                ctx.getSource().method_9213(class_2561.method_43470(
                        target.getId().equals(self == null ? null : self.method_5667())
                                ? "That's your own name: use /bakumon nick reset to go back to it."
                                : "That's " + target.getName() + "'s own name: use /bakumon nick " + target.getName() + " reset."));
                result = 0;
                break;
            }
            // Staff get the lookalike check unless forced; limited callers already ran it in
            // selfNickProblem.
            if (value != null && !limited && !forced) {
                String lookalike = lookalikeProblem(target.getId(), target.getName(), value);
                if (lookalike != null) {
                    ctx.getSource().method_9213(class_2561.method_43470(lookalike + " Add force at the end to set it anyway."));
                    result = 0;
                    break;
                }
            }
            // Applies to every caller and is not bypassed by force.
            String taken = value == null ? null : nicknameTaken(value, target.getId());
            if (taken != null) {
                ctx.getSource().method_9213(class_2561.method_43470(taken));
                result = 0;
                break;
            }
            BakumonCoreMod.nicknames.set(target.getId(), value);
            // Only self-serve sets stamp the cooldown; resets and staff sets leave it as is.
            if (limited && value != null) {
                BakumonCoreMod.nicknames.markChanged(target.getId(), System.currentTimeMillis());
                // Announce self-chosen nicknames server-wide when configured.
                if (BakumonCoreMod.config.nick.announce) {
                    class_2561 announcement = class_2561.method_43470(target.getName() + " changed their nickname to " + value + ".")
                            .method_27692(class_124.field_1080);
                    BakumonCoreMod.server.method_3760().method_43514(announcement, false);
                }
                self.method_7353(class_2561.method_43470("Reminder: no impersonation, scams or inappropriate nicknames. Staff remove those, "
                        + "can take your nickname access away and may punish. Next change in "
                        + BakumonCoreMod.config.nick.cooldownHours + "h.").method_27692(class_124.field_1054), false);
            }
            // Copied to an effectively final local for the lambda below.
            String shown = value;
            ctx.getSource().method_9226(() -> class_2561.method_43470(shown == null
                    ? "Cleared the nickname of " + target.getName() + "."
                    : "Set the nickname of " + target.getName() + " to " + shown + "."), true);
        }
        // Runs even after a refusal, since earlier targets may already have changed.
        BakumonCoreMod.refreshAllPlayers();
        BakumonCoreMod.metaDirty = true;
        // Returns 1 however many targets were set, or 0 when one failed, unlike nickAccess.
        return result;
    }
}
