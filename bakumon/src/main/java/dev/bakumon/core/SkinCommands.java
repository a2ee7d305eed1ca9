/*
 * Registers the skin commands under both /bakumon skin and /skin, and sends every form to one of
 * five handlers (mojang, url, clear, refresh, info). Each handler gets its target profile from
 * self (the player running the command) or other (exactly one match of the "player" argument). The
 * handlers check ready where they need to, start a SkinService job that returns a
 * CompletableFuture, and pass it to report. When the job finishes, report sends the outcome back
 * through the server's execute. The staff-only player branch is built once inside the /bakumon
 * tree, and register then attaches that same node under /skin.
 */
package dev.bakumon.core;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The {@code /bakumon skin} commands. Players change and check their own skin; staff, or anyone with the
 * {@code bakumon.skin.others} permission node, can set or check someone else's. The cooldown applies only to
 * non-staff players changing their own skin.
 */
final class SkinCommands {

    /**
     * Passed to SkinService.cooldownLeft from ready. It only gates a non-staff player changing
     * their own skin; clear and info never consult it.
     */
    private static final int COOLDOWN_SECONDS = 30;
    /**
     * Used in two ways: as the requires() gate on the staff nodes of the tree, and at run time in
     * ready, where passing it exempts the source from the cooldown. Both checks use level 2, once
     * through BakumonCoreMod.console and once as the permission fallback.
     */
    private static final Predicate<class_2168> STAFF = source ->
            BakumonCoreMod.console(source, 2) || Permissions.check(source, "bakumon.skin.others", 2);

    private SkinCommands() {}

    /**
     * The /bakumon tree must be registered before the lookup chain below, because that chain walks
     * the nodes unified() just created.
     */
    static void register(CommandDispatcher<class_2168> dispatcher) {
        // The main command: /bakumon skin <…>.
        dispatcher.register(class_2170.method_9247("bakumon").then(unified()));
        // The same commands under the short /skin prefix.
        dispatcher.register(class_2170.method_9247("skin")
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9247("mojang")
                                .then(class_2170.method_9244("name", StringArgumentType.word())
                                        .executes(c -> mojang(c, self(c), StringArgumentType.getString(c, "name")))))
                        .then(class_2170.method_9247("web")
                                .then(class_2170.method_9244("link", StringArgumentType.greedyString())
                                        .executes(c -> url(c, self(c), StringArgumentType.getString(c, "link")))))
                        .then(class_2170.method_9247("url")
                                .then(class_2170.method_9244("link", StringArgumentType.greedyString())
                                        .executes(c -> url(c, self(c), StringArgumentType.getString(c, "link")))))
                        // /skin set <name> with no keyword = fetch that Minecraft account, the quick form.
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(c -> mojang(c, self(c), StringArgumentType.getString(c, "name")))))
                .then(class_2170.method_9247("clear").executes(c -> clear(c, self(c))))
                .then(class_2170.method_9247("refresh").executes(c -> refresh(c, self(c))))
                .then(class_2170.method_9247("info").executes(c -> info(c, self(c)))));
        // Share the staff player branch of /bakumon skin with /skin as well.
        CommandNode<class_2168> staffPlayer = dispatcher.getRoot().getChild("bakumon").getChild("skin").getChild("player");
        // The same node object is added, not a copy, so /skin player carries the STAFF requirement
        // and the executors of /bakumon skin player. The null check keeps a second register call
        // on this dispatcher from adding it again.
        if (staffPlayer != null && dispatcher.getRoot().getChild("skin").getChild("player") == null) {
            dispatcher.getRoot().getChild("skin").addChild(staffPlayer);
        }
    }

    /**
     * The tree used at {@code /bakumon}: players act on themselves; staff also get {@code info <player>} and a
     * {@code player <player> …} branch.
     */
    private static LiteralArgumentBuilder<class_2168> unified() {
        // Brigadier sends a word that matches a literal to that literal before trying arguments.
        // So /bakumon skin clear clears the skin; it does not fetch an account named "clear",
        // which needs /bakumon skin mojang clear. The optional classic/slim word is not a separate
        // node; it arrives inside the greedy link and is split out in url.
        return class_2170.method_9247("skin")
                // /bakumon skin mojang <name>
                .then(class_2170.method_9247("mojang")
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(c -> mojang(c, self(c), StringArgumentType.getString(c, "name")))))
                // /bakumon skin url <link> [classic|slim]
                .then(class_2170.method_9247("url")
                        .then(class_2170.method_9244("link", StringArgumentType.greedyString())
                                .executes(c -> url(c, self(c), StringArgumentType.getString(c, "link")))))
                // /bakumon skin clear | refresh
                .then(class_2170.method_9247("clear").executes(c -> clear(c, self(c))))
                .then(class_2170.method_9247("refresh").executes(c -> refresh(c, self(c))))
                // /bakumon skin info [player] — the player form is staff only
                .then(class_2170.method_9247("info")
                        .executes(c -> info(c, self(c)))
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .requires(STAFF)
                                .executes(c -> info(c, other(c)))))
                // staff: /bakumon skin player <name> clear | refresh | mojang <name> | url <link> [style]
                .then(class_2170.method_9247("player")
                        .requires(STAFF)
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .then(class_2170.method_9247("mojang")
                                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                                .executes(c -> mojang(c, other(c), StringArgumentType.getString(c, "name")))))
                                .then(class_2170.method_9247("url")
                                        .then(class_2170.method_9244("link", StringArgumentType.greedyString())
                                                .executes(c -> url(c, other(c), StringArgumentType.getString(c, "link")))))
                                .then(class_2170.method_9247("clear").executes(c -> clear(c, other(c))))
                                .then(class_2170.method_9247("refresh").executes(c -> refresh(c, other(c))))))
                // quick form: /bakumon skin <name> — fetch that Minecraft account's skin for yourself
                .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(c -> mojang(c, self(c), StringArgumentType.getString(c, "name"))));
    }

    /**
     * The profile of the command's own executor, used as the target of every self form.
     */
    private static GameProfile self(CommandContext<class_2168> c) throws CommandSyntaxException {
        return c.getSource().method_9207().method_7334();
    }

    /**
     * The player argument resolves to a collection, so a selector can match several profiles or
     * none. Any count other than one fails with "Pick one player.", which keeps each staff action
     * to a single target.
     */
    private static GameProfile other(CommandContext<class_2168> c) throws CommandSyntaxException {
        Collection<GameProfile> found = class_2191.method_9330(c, "player");
        if (found.size() != 1) throw new SimpleCommandExceptionType(
                class_2561.method_43470("Pick one player.")).create();
        return found.iterator().next();
    }

    /**
     * Returns false only after the refusal has been passed to the source, so callers just stop
     * with 0. The service check comes first, then the cooldown. Acting on another player, or
     * acting as staff, skips the cooldown entirely. Any positive value from cooldownLeft blocks
     * the change and is shown as the seconds left, e.g. 12 gives "Try again in 12s."
     */
    private static boolean ready(class_2168 source, GameProfile target) {
        if (!SkinService.active()) {
            source.method_9213(class_2561.method_43470("Skins aren't handled by Bakumon Core on this server right now."));
            return false;
        }
        // Null when the source is not a player, for example the console. Then own is false and no
        // cooldown applies.
        class_3222 self = source.method_44023();
        boolean own = self != null && self.method_5667().equals(target.getId());
        if (own && !STAFF.test(source)) {
            long left = SkinService.cooldownLeft(target.getId(), COOLDOWN_SECONDS);
            if (left > 0) {
                source.method_9213(class_2561.method_43470("You changed your skin a moment ago. Try again in " + left + "s."));
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same own-skin test as ready to pick "Your skin" or "<name>'s skin" for the
     * messages.
     */
    private static String whose(class_2168 source, GameProfile target) {
        class_3222 self = source.method_44023();
        return self != null && self.method_5667().equals(target.getId()) ? "Your skin" : target.getName() + "'s skin";
    }

    /**
     * The future may complete on another thread. whenComplete therefore hands both outcomes to
     * server.execute before anything reaches the source.
     */
    private static void report(class_2168 source, CompletableFuture<Void> work, String done) {
        MinecraftServer server = source.method_9211();
        work.whenComplete((ignored, error) -> server.execute(() -> {
            if (error == null) {
                source.method_9226(() -> class_2561.method_43470(done).method_27692(class_124.field_1060), false);
            } else {
                // Walks the cause chain until it reaches a SkinService.SkinException or the last
                // cause. A SkinException wrapped in a CompletionException still shows its own
                // message. Any other error is shown through its toString inside "something went
                // wrong (…)".
                Throwable cause = error;
                while (cause.getCause() != null && !(cause instanceof SkinService.SkinException)) cause = cause.getCause();
                source.method_9213(class_2561.method_43470("Couldn't set the skin: "
                        + (cause instanceof SkinService.SkinException ? cause.getMessage()
                            : "something went wrong (" + cause + ").")));
            }
        }));
    }

    /**
     * Returns 0 when ready refuses. It returns 1 as soon as the fetch is started, so 1 means
     * accepted, not finished; the result comes later through report.
     */
    private static int mojang(CommandContext<class_2168> c, GameProfile target, String name) {
        class_2168 source = c.getSource();
        if (!ready(source, target)) return 0;
        source.method_9226(() -> class_2561.method_43470("Getting " + name + "'s Minecraft skin…").method_27692(class_124.field_1080), false);
        report(source, SkinService.setMojang(target, name), whose(source, target) + " is now " + name + "'s Minecraft skin.");
        return 1;
    }

    private static int url(CommandContext<class_2168> c, GameProfile target, String raw) {
        class_2168 source = c.getSource();
        // The greedy link may carry a trailing "classic"/"slim": take the first other word as the link.
        String style = "auto";
        String link = null;
        for (String word : raw.trim().split("\\s+")) {
            String clean = word.replace("\"", "");
            if (clean.equalsIgnoreCase("classic") || clean.equalsIgnoreCase("slim")) style = clean.toLowerCase(Locale.ROOT);
            else if (link == null && !clean.isEmpty()) link = clean;
        }
        // Reached when the text is blank or holds only style words. This check comes before ready,
        // so the usage hint is shown even when the service is inactive.
        if (link == null) {
            source.method_9213(class_2561.method_43470("Give a direct https link to the skin PNG, e.g. /bakumon skin url https://… slim"));
            return 0;
        }
        if (!ready(source, target)) return 0;
        final String chosenStyle = style;
        source.method_9226(() -> class_2561.method_43470("Downloading and signing that skin (a few seconds)…").method_27692(class_124.field_1080), false);
        // With no style word the style stays "auto", and the message says the arm style is read
        // from the image.
        report(source, SkinService.setUrl(target, link, chosenStyle), whose(source, target) + " is set from that link ("
            + (chosenStyle.equals("auto") ? "arm style read from the image" : chosenStyle + " arms") + ").");
        return 1;
    }

    private static int clear(CommandContext<class_2168> c, GameProfile target) {
        class_2168 source = c.getSource();
        // Here ready is called only for its inactive message, and it returns false on that path.
        // When the service is active, clear skips ready, so clearing has no cooldown even for a
        // non-staff player.
        if (!SkinService.active()) return ready(source, target) ? 1 : 0; // ready() prints the right message
        report(source, SkinService.clear(target), whose(source, target) + " is back to the default.");
        return 1;
    }

    /**
     * Goes through ready like mojang and url, so a non-staff player refreshing their own skin is
     * held to the cooldown.
     */
    private static int refresh(CommandContext<class_2168> c, GameProfile target) {
        class_2168 source = c.getSource();
        if (!ready(source, target)) return 0;
        source.method_9226(() -> class_2561.method_43470("Fetching that skin again…").method_27692(class_124.field_1080), false);
        report(source, SkinService.refresh(target), whose(source, target) + " was fetched again.");
        return 1;
    }

    /**
     * Read-only and immediate: SkinService.describe is called on this thread, and there is no
     * cooldown and no report step. Its text follows "Your skin: " or "<name>'s skin: " and ends
     * with a period.
     */
    private static int info(CommandContext<class_2168> c, GameProfile target) {
        class_2168 source = c.getSource();
        if (!SkinService.active()) return ready(source, target) ? 1 : 0;
        String what = SkinService.describe(target.getId());
        source.method_9226(() -> class_2561.method_43470(whose(source, target) + ": " + what + "."), false);
        return 1;
    }
}
