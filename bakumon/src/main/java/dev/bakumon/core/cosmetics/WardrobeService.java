package dev.bakumon.core.cosmetics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.bakumon.core.BakuGemsApi;
import dev.bakumon.core.BakumonCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The Rubies wallet and the cosmetics shop — everything stateful that
 * surrounds the static catalogue in {@link CosmeticsService}: balances,
 * ownership granted by purchases, bundles, the JSON sync to the wardrobe
 * screen, and the {@code /cosmetics}, {@code /rubies} and QA commands.
 *
 * <p>Monetization lives in {@code _shop.json}, next to the item definitions:</p>
 * <pre>{
 *   "link":  { "label": "Get Rubies", "url": "https://example.com/ruby-shop" },
 *   "items": {
 *     "hat.halo": { "price": 36, "oldPrice": 54, "tag": "-33%" }
 *   },
 *   "bundles": {
 *     "starter-pack": { "name": "Starter pack", "items": ["hat.halo", "shoulder.wings"],
 *       "price": 54, "oldPrice": 72, "tag": "-25%" }
 *   }
 * }</pre>
 * Only shop-listed items are purchasable (an item defined but absent from the
 * shop stays inert). Purchases grant ownership in the Rubies state. The shop
 * metadata also reaches the client so the wardrobe screen can show prices
 * without holding any shop logic client-side.
 */
public final class WardrobeService {

    /** Permission node for Rubies/wardrobe administration (op-level default). */
    public static final String PERM_RUBIES = "bakumon.rubies.manage";

    /**
     * HTML escaping is off so characters such as '=' or '&' in URLs are written literally into the
     * seeded file. Pretty printing keeps the file hand-editable.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping().setPrettyPrinting().create();

    /** Listeners notified of every Rubies-ledger change. */
    private static final List<Consumer<Map<String, Object>>> LISTENERS =
            new CopyOnWriteArrayList<>();

    /** The wallet; created with {@link #start}. */
    private static RubiesState rubies;
    /** Set on start; used to refresh online players after credits. */
    private static MinecraftServer server;

    /** The live shop (swapped wholesale on reload); empty = nothing on sale. */
    private static volatile Shop shop = new Shop();

    /**
     * Third-party wardrobe sections. {@code snapshot} publishes the section's
     * data for the current player (any JSON), riding in the {@code ext.<key>}
     * object of the snapshot — a section that throws is skipped, not fatal.
     * {@code action} handles the section's own wire action; whatever String it
     * returns is shown as the result message.
     */
    private static final Map<String, Extension> EXTENSIONS = new ConcurrentHashMap<>();

    private record Extension(Function<class_3222, String> snapshot,
                             BiFunction<class_3222, String, String> action) {
    }

    /** Registers a wardrobe section under {@code key}, replacing any earlier one. */
    public static void extend(String key, Function<class_3222, String> snapshot,
                              BiFunction<class_3222, String, String> action) {
        // ConcurrentHashMap lets sections register while a snapshot is iterating, without a
        // ConcurrentModificationException.
        EXTENSIONS.put(key, new Extension(snapshot, action));
    }

    /** Pushes a fresh snapshot to the player's screen, with an optional message. */
    public static void refreshScreen(class_3222 player, String message) {
        send(player, false, message);
    }

    /** Declarative shop metadata parsed from {@code _shop.json}. */
    static final class Shop {
        Map<String, Item> items = new LinkedHashMap<>();
        Map<String, Bundle> bundles = new LinkedHashMap<>();
        Link link;
        /**
         * The shop's money: "rubies" = the internal ledger; "gems" = Bakumon
         * Gems, with balances and spends going through the gems API instead.
         */
        String currency = "rubies";
    }

    /** Internal Rubies balances (read-only). */
    public static Map<UUID, Long> rubyBalances() {
        // The field is read once so a concurrent stop() between the null check and the call can't
        // null it out.
        RubiesState s = rubies;
        return s == null ? Map.of() : s.balancesAll();
    }

    static boolean gems() {
        return "gems".equalsIgnoreCase(shop.currency);
    }

    private static String unit() {
        return gems() ? "gems" : "Rubies";
    }

    /** The active wallet balance (Gems ledger when the shop sells for gems). */
    private static long wallet(UUID player) {
        // In gems mode the balance comes from the gems API, even when the Rubies wallet isn't
        // started.
        return gems() ? BakuGemsApi.balance(player)
                : (rubies == null ? 0L : rubies.get(player));
    }

    /**
     * Charges a shop price from the active wallet. Returns the new balance, or
     * -1 when the wallet is short (nothing was charged).
     */
    private static long charge(class_3222 player, long price, String what) {
        UUID id = player.method_5667();
        if (gems()) {
            // The gems API reports only success, so the new balance is read back after a
            // successful spend.
            return BakuGemsApi.spend(id, price, "cosmetics: " + what)
                    ? BakuGemsApi.balance(id) : -1L;
        }
        // Precondition: `rubies` is non-null on this path. Both callers return early when it is
        // null.
        if (rubies.get(id) < price) return -1L;
        return rubies.add(id, -price);
    }

    /** A sale bundle — a set of items under one name at one price. */
    static final class Bundle {
        String name = "";
        List<String> items = new ArrayList<>();
        long price;
        long oldPrice;
        String tag = "";
        /** Storefront overrides — same semantics as on {@link Item}. */
        String description;
        String rarity;
        boolean enabled = true;
    }

    /** One shop listing. */
    static final class Item {
        long price;
        long oldPrice;
        String tag = "";
        /**
         * Storefront overrides: description to show (replacing any existing
         * one), rarity tier to show, and the on-sale flag — false hides the
         * item from the storefront without touching its price.
         */
        String description;
        String rarity;
        boolean enabled = true;
    }

    /** The optional outbound link the store panel renders. */
    static final class Link {
        String label = "Get Rubies";
        String url = "";
    }

    private WardrobeService() {
    }

    // ---------------------------------------------------------------- lifecycle

    /** Wires the persistent wallet to the server. */
    public static void start(MinecraftServer server) {
        rubies = RubiesState.load(server);
        WardrobeService.server = server;
    }

    /** Drops the wallet wiring (server stopping). */
    public static void stop() {
        rubies = null;
        server = null;
    }

    /** Re-syncs one player's open screen after an out-of-band balance change. */
    private static void refresh(UUID player) {
        class_3222 online = server == null ? null
                : server.method_3760().method_14602(player);
        if (online != null) send(online, false, null);
    }

    /** Applies shop overrides to a catalogue, on load and on reload. */
    static void applyMeta(Map<String, CosmeticDef> byId) {
        // Definitions are mutated in place, so overrides persist on the catalogue objects until it
        // is reloaded.
        shop.items.forEach((id, item) -> {
            CosmeticDef def = byId.get(id);
            // A shop entry can reference an item that isn't defined here;
            // the shop must still load.
            if (def == null || item == null) return;
            // Non-empty instead of non-null so an empty description reads as
            // "not overridden".
            if (item.description != null && !item.description.isEmpty()) {
                def.description = item.description;
            }
            // An unset override must not clobber a real definition.
            String tier = CosmeticDef.tier(item.rarity);
            // CosmeticDef.tier yields null for an unset rarity. The definition's own rarity is
            // kept in that case.
            if (tier != null) def.rarity = tier;
        });
    }

    /** Loads or creates {@code _shop.json}. Runs with the catalogue load. */
    static void loadShop() {
        Path file = CosmeticsService.dir().resolve("_shop.json");
        try {
            // The skeleton is written only when the file is absent. An existing file, even a
            // broken one, is never overwritten.
            if (!Files.isRegularFile(file)) {
                // Seed a valid JSON skeleton so operators can see the knobs
                // (link plus items; empty = nothing on sale).
                Files.createDirectories(file.getParent());
                Shop example = new Shop();
                // The seeded link has an empty url, and snapshot publishes a link only once the
                // url is non-empty. The seed therefore shows nothing in the store until the url is
                // filled in.
                example.link = new Link(); // label shown, url for them to fill
                Files.writeString(file, GSON.toJson(example), StandardCharsets.UTF_8);
            }
            // The file is parsed completely before `shop` is replaced. A parse failure leaves the
            // previous shop in place through the catch below.
            Shop loaded = GSON.fromJson(
                    Files.readString(file, StandardCharsets.UTF_8), Shop.class);
            shop = loaded == null ? new Shop() : loaded;
            // Gson leaves a map absent from the file as null. Both maps are reset to empty so
            // readers can iterate without null checks.
            if (shop.items == null) shop.items = new LinkedHashMap<>();
            if (shop.bundles == null) shop.bundles = new LinkedHashMap<>();
        } catch (IOException | RuntimeException e) {
            // Broken monetization must never take the section (or gameplay) down:
            // keep the previous shop and log.
            BakumonCore.LOGGER.warn("Cosmetics: couldn't read _shop.json: {}", e.toString());
        }
    }

    // ------------------------------------------------------------ shop ownership

    /** Ownership contributed by shop purchases and grants. */
    static boolean ownsViaShop(UUID player, String id) {
        return rubies != null && rubies.owned(player).contains(id);
    }

    // --------------------------------------------------------------- the screen

    public static void send(class_3222 player, boolean open, String message) {
        send(player, open, message, null);
    }

    /** QA variant: {@code qa} is attached to the snapshot under the {@code qa} key. */
    private static void send(class_3222 player, boolean open, String message,
                             JsonObject qa) {
        // Without the wardrobe channel no packet is sent. A plain refresh stays silent, and only
        // an explicit open tells the player why nothing appeared.
        if (!ServerPlayNetworking.canSend(player, CosmeticsPayloads.Wardrobe.ID)) {
            if (open) {
                player.method_43496(class_2561
                        .method_43470("The wardrobe needs the Bakumon client (1.4.0 or newer).")
                        .method_27692(class_124.field_1061));
            }
            return;
        }
        JsonObject out = snapshot(player, open, message);
        if (qa != null) out.add("qa", qa);
        ServerPlayNetworking.send(player, new CosmeticsPayloads.Wardrobe(out.toString()));
    }

    /** The catalogue + ownership + shop metadata the wardrobe renders from. */
    static JsonObject snapshot(class_3222 player, boolean open, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("open", open);
        // The key stays "rubies" even when the shop sells for gems. The "currency" field below
        // tells the screen which ledger the number came from.
        out.addProperty("rubies", wallet(player.method_5667()));
        // Active currency, for the wallet label.
        out.addProperty("currency", gems() ? "gems" : "rubies");

        JsonArray owned = new JsonArray();
        for (CosmeticDef def : CosmeticsService.defs().values()) {
            if (CosmeticsService.ownsForScreen(player, def.id)) owned.add(def.id);
        }
        out.add("owned", owned);

        // Worn set, so the screen reflects any state it didn't cause this
        // session: a command, another client, or a login replay.
        JsonArray worn = new JsonArray();
        CosmeticsService.wornIds(player.method_5667()).forEach(worn::add);
        out.add("worn", worn);

        JsonArray items = new JsonArray();
        shop.items.forEach((id, item) -> {
            // A shop entry naming an unknown id is skipped rather than sold
            // as a card the buy path can't resolve.
            if (!item.enabled || !CosmeticsService.defs().containsKey(id)) return;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("price", item.price);
            // An old price is sent only when it is above the current price, so a strike-through
            // never shows a lower or equal figure.
            if (item.oldPrice > item.price) entry.addProperty("oldPrice", item.oldPrice);
            if (item.tag != null && !item.tag.isEmpty()) entry.addProperty("tag", item.tag);
            if (item.description != null) entry.addProperty("description", item.description);
            if (CosmeticDef.tier(item.rarity) != null) {
                entry.addProperty("rarity", CosmeticDef.tier(item.rarity));
            }
            items.add(entry);
        });
        out.add("shop", items);

        // Bundles whose members are all defined; the check re-runs here because
        // the shop file reloads independently of the catalogue.
        JsonArray bundles = new JsonArray();
        shop.bundles.forEach((id, bundle) -> {
            if (!bundle.enabled || bundle.items == null || bundle.items.isEmpty()
                    || !bundle.items.stream().allMatch(CosmeticsService.defs()::containsKey)) return;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("name", bundle.name != null && !bundle.name.isEmpty() ? bundle.name : id);
            JsonArray contents = new JsonArray();
            bundle.items.forEach(contents::add);
            entry.add("items", contents);
            // Buy-the-rest pricing: a partial owner pays only for what they lack
            // (proportionally).
            long due = bundlePrice(player, bundle);
            entry.addProperty("price", due);
            // A partial owner's discount takes precedence over any configured oldPrice.
            if (due < bundle.price) {
                // A partial owner sees the full bundle price struck through.
                entry.addProperty("oldPrice", bundle.price);
            } else if (bundle.oldPrice > bundle.price) {
                entry.addProperty("oldPrice", bundle.oldPrice);
            }
            if (bundle.tag != null && !bundle.tag.isEmpty()) entry.addProperty("tag", bundle.tag);
            if (bundle.description != null) entry.addProperty("description", bundle.description);
            String tier = CosmeticDef.tier(bundle.rarity);
            if (tier == null) {
                // Headline rarity defaults to the bundle's best member, so a
                // bundle carrying one epic reads epic without redundant config.
                for (String item : bundle.items) {
                    String itemTier = CosmeticsService.defs().get(item).rarity;
                    // A member whose rarity comes later in RARITIES wins, so the headline is the
                    // rarest member.
                    if (tier == null
                            || CosmeticDef.RARITIES.indexOf(itemTier)
                            > CosmeticDef.RARITIES.indexOf(tier)) tier = itemTier;
                }
            }
            entry.addProperty("rarity", tier);
            bundles.add(entry);
        });
        out.add("bundles", bundles);

        if (shop.link != null && shop.link.url != null && !shop.link.url.isEmpty()) {
            JsonObject link = new JsonObject();
            link.addProperty("label", shop.link.label);
            link.addProperty("url", shop.link.url);
            out.add("link", link);
        }
        if (!EXTENSIONS.isEmpty()) {
            JsonObject ext = new JsonObject();
            EXTENSIONS.forEach((key, section) -> {
                try {
                    // Parsed so the wire stays one coherent JSON object: a
                    // section returning garbage drops its own data, not the frame.
                    ext.add(key, JsonParser.parseString(section.snapshot().apply(player)));
                } catch (RuntimeException broken) {
                    // One broken section must never cost the others (or the
                    // core wardrobe) their frame.
                    BakumonCore.LOGGER.warn("Cosmetics: extension {} failed: {}", key, broken.toString());
                }
            });
            out.add("ext", ext);
        }
        if (message != null) out.addProperty("message", message);
        return out;
    }

    /** Applies one wardrobe interaction and returns the result message. */
    public static String onAction(class_3222 player, String json) {
        JsonObject action;
        try {
            action = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException malformed) {
            // A malformed packet gets no reply snapshot either, because it returns before the send
            // at the end.
            return null; // malformed packet: ignored
        }
        String id = action.has("action") ? action.get("action").getAsString() : "";
        String target = action.has("id") ? action.get("id").getAsString() : "";
        String message = null;
        switch (id) {
            case "wear" -> message = CosmeticsService.ownsForScreen(player, target)
                    ? CosmeticsService.wear(player, target)
                    : "You don't own that yet.";
            // A missing slot is passed as null to takeOff. This action produces no message.
            case "off" -> CosmeticsService.takeOff(player,
                    action.has("slot") ? action.get("slot").getAsString() : null);
            case "buy" -> message = buy(player, target);
            case "buyBundle" -> message = buyBundle(player, target);
            case "ext" -> {
                // Unknown keys degrade to the neutral refresh below.
                Extension section = EXTENSIONS.get(
                        action.has("ext") ? action.get("ext").getAsString() : "");
                if (section != null && action.has("data")) {
                    // The data element is forwarded as JSON text, so string data arrives still
                    // quoted.
                    message = section.action().apply(player, action.get("data").toString());
                }
            }
            default -> {
                // Unknown actions are ignored.
            }
        }
        // Answer with a fresh snapshot so the screen confirms immediately,
        // even when the action itself was a no-op.
        send(player, false, message);
        return message;
    }

    private static String buy(class_3222 player, String id) {
        Item item = shop.items.get(id);
        CosmeticDef def = CosmeticsService.defs().get(id);
        if (rubies == null || item == null || !item.enabled || def == null) {
            return "That isn't for sale right now.";
        }
        if (CosmeticsService.ownsForScreen(player, id)) {
            return "You already own " + def.name + ".";
        }
        long balance = wallet(player.method_5667());
        if (balance < item.price) {
            return "You need " + (item.price - balance) + " more " + unit()
                    + " for " + def.name + ".";
        }
        // The balance check above only exists to give an exact shortfall message. The charge
        // re-checks, and -1 covers a spend refused in the meantime, for example by the gems API.
        long after = charge(player, item.price, id);
        if (after < 0) {
            return "You need more " + unit() + " for " + def.name + ".";
        }
        // Ownership is granted only after the charge succeeded. Granting first would leave a free
        // item whenever the charge fails.
        rubies.grant(player.method_5667(), id);
        // Only Rubies purchases are reported to the ledger listeners.
        if (!gems()) {
            // The ledger event reports the list price and the balance after the charge.
            fire("buy", player.method_5667(), player.method_7334().getName(),
                    item.price, after, "shop", id);
        }
        BakumonCore.LOGGER.info("[Cosmetics] {} bought {} for {} {} (balance {}).",
                player.method_7334().getName(), id, item.price, unit(), after);
        return "You bought " + def.name + "! It's in your wardrobe.";
    }

    /**
     * What buying a bundle costs {@code player} right now: the bundle's list
     * price scaled by the share of its listed value they don't already own — full
     * price for a first purchase, a discount for a partial owner, free for an
     * owner of everything.
     */
    static long bundlePrice(class_3222 player, Bundle bundle) {
        long total = 0;
        long owed = 0;
        int count = 0;
        int unowned = 0;
        for (String item : bundle.items) {
            Item listed = shop.items.get(item);
            // Unlisted members count as 0, and negative prices are clamped to 0, so the share
            // always stays between 0 and 1.
            long price = listed == null ? 0 : Math.max(0, listed.price);
            boolean owns = CosmeticsService.ownsForScreen(player, item);
            total += price;
            count++;
            if (!owns) {
                owed += price;
                unowned++;
            }
        }
        // A first purchase or an empty bundle returns the list price directly, with no rounding.
        // Only a partial owner goes through the share below.
        if (unowned == count) return bundle.price;
        // Ownership is the natural weight; if member prices are unset, fall
        // back to counting items so partial owners still move predictably.
        double share = total > 0 ? (double) owed / total
                : (double) unowned / Math.max(1, count);
        return Math.round(bundle.price * share);
    }

    /** Buys the not-yet-owned members of a bundle for the bundle's remaining value. */
    private static String buyBundle(class_3222 player, String id) {
        Bundle bundle = shop.bundles.get(id);
        if (rubies == null || bundle == null || !bundle.enabled
                || bundle.items == null
                || !bundle.items.stream().allMatch(CosmeticsService.defs()::containsKey)) {
            return "That bundle isn't for sale right now.";
        }
        String name = bundle.name != null && !bundle.name.isEmpty() ? bundle.name : id;
        List<String> missing = bundle.items.stream()
                .filter(item -> !CosmeticsService.ownsForScreen(player, item)).toList();
        // This message is sent without charging anything. Empty bundles pass the allMatch check
        // above and end up here.
        if (missing.isEmpty()) return "You already own everything in the " + name + ".";
        long price = bundlePrice(player, bundle);
        long balance = wallet(player.method_5667());
        if (balance < price) {
            return "You need " + (price - balance) + " more " + unit() + " for the " + name + ".";
        }
        // The price is computed before charging, and only `missing` is granted. Members the player
        // already owns are neither paid for again nor granted twice.
        long after = charge(player, price, "bundle " + id);
        if (after < 0) return "You need more " + unit() + " for the " + name + ".";
        missing.forEach(item -> rubies.grant(player.method_5667(), item));
        if (!gems()) {
            // One event for the whole bundle; the note names the bundle.
            fire("buy", player.method_5667(), player.method_7334().getName(),
                    price, after, "shop", "bundle " + id);
        }
        BakumonCore.LOGGER.info("[Cosmetics] {} bought bundle {} for {} {} (balance {}): {}.",
                player.method_7334().getName(), id, price, unit(), after, missing);
        return "You bought the " + name + "! " + missing.size() + " item"
                + (missing.size() == 1 ? "" : "s") + " added to your wardrobe.";
    }

    // ------------------------------------------------------------------- ledger

    /** Registers a Rubies-ledger change listener. */
    public static void listen(Consumer<Map<String, Object>> listener) {
        LISTENERS.add(listener);
    }

    /** Notifies listeners of a completed Rubies-ledger change. */
    private static void fire(String action, UUID player, String name, long amount,
                             long balance, String by, String note) {
        // Map.of rejects null keys and values, so a null note becomes "". The name, `by`, action
        // and amount fields must already be non-null, or building the map throws before any
        // listener runs.
        Map<String, Object> change = Map.of(
                "action", action, "player", name, "uuid", player.toString(),
                "amount", amount, "total", balance,
                "by", by, "note", note == null ? "" : note);
        // The copy-on-write list lets listeners register while an event is being delivered. A
        // listener that throws is logged, and the rest still receive the change.
        for (Consumer<Map<String, Object>> listener : LISTENERS) {
            try {
                listener.accept(change);
            } catch (RuntimeException e) {
                BakumonCore.LOGGER.warn("[Rubies] listener failed: {}", e.toString());
            }
        }
    }

    // --------------------------------------------------------------- public API

    /** The Rubies balance. */
    public static long balance(UUID player) {
        return rubies == null ? 0L : rubies.get(player);
    }

    /**
     * Credits purchased Rubies and returns the new balance. Fires the ledger
     * listeners, then pushes a fresh snapshot to the player's screen if online.
     */
    public static long credit(UUID player, String playerName, long amount,
                              String origin, String reason) {
        // Zero or negative amounts change nothing and fire no event. The current balance is
        // returned as is.
        if (rubies == null || amount <= 0) return balance(player);
        rubies.credit(player, amount);
        long balance = rubies.get(player);
        fire("credit", player, playerName, amount, balance, origin, reason);
        // credit and uncredit refresh the player's screen themselves. give and take don't, so
        // their callers must send a snapshot.
        refresh(player);
        return balance;
    }

    public static long give(UUID player, String playerName, long amount,
                            String origin, String reason) {
        if (rubies == null || amount <= 0) return balance(player);
        long balance = rubies.add(player, amount);
        fire("give", player, playerName, amount, balance, origin, reason);
        return balance;
    }

    public static long take(UUID player, String playerName, long amount,
                            String origin, String reason) {
        if (rubies == null || amount <= 0) return balance(player);
        long balance = rubies.add(player, -amount);
        fire("take", player, playerName, amount, balance, origin, reason);
        return balance;
    }

    /**
     * Reverses purchased Rubies, up to {@code amount}. The amount actually
     * removed rides the uncredit event, and the note gains the player's
     * purchased total afterwards.
     *
     * @return {@code [removed, boughtNow]}: what actually left the balance,
     *         and the player's purchased total once it settled
     */
    public static long[] uncredit(UUID player, String playerName, long amount,
                                  String origin, String reason) {
        if (rubies == null || amount <= 0) {
            // Nothing is removed here, but the caller still gets the player's purchased total when
            // the wallet exists.
            return new long[]{0, rubies == null ? 0 : rubies.bought(player)};
        }
        long[] result = rubies.uncredit(player, amount);
        long balance = rubies.get(player);
        // The event carries what actually left the balance (result[0]), not the requested amount.
        fire("uncredit", player, playerName, result[0], balance, origin,
                (reason == null || reason.isBlank() ? "" : reason + ", ")
                        + "bought now " + result[1]);
        refresh(player);
        return result;
    }

    /** The cosmetics the player owns through the wallet. */
    public static Set<String> owned(UUID player) {
        // A copy is returned, so later grants or revokes don't show through the returned set.
        return rubies == null ? Set.of() : Set.copyOf(rubies.owned(player));
    }

    // ----------------------------------------------------------------- commands

    /** {@code /cosmetics} — opens the player's wardrobe screen. */
    public static LiteralArgumentBuilder<class_2168> playerCommand() {
        return class_2170.method_9247("cosmetics").executes(ctx -> {
            send(ctx.getSource().method_9207(), true, null);
            return 1;
        });
    }

    /** {@code /rubies …} — Rubies administration and shop maintenance. */
    public static LiteralArgumentBuilder<class_2168> rubiesCommands() {
        return class_2170.method_9247("rubies")
                .requires(src -> Permissions.check(src, PERM_RUBIES, 3))
                .then(class_2170.method_9247("balance")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(ctx -> {
                                    class_3222 p = class_2186.method_9315(ctx, "player");
                                    long bal = balance(p.method_5667());
                                    long bought = rubies == null
                                            ? 0L : rubies.bought(p.method_5667());
                                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                                            p.method_7334().getName() + ": "
                                                    + bal + " Rubies ("
                                                    + bought + " bought), owns "
                                                    + owned(p.method_5667())), false);
                                    return 1;
                                })))
                .then(change("give"))
                .then(change("take"))
                .then(change("set"))
                .then(change("credit"))
                .then(change("uncredit"))
                .then(class_2170.method_9247("reload").executes(ctx -> {
                    // The reload is followed by a resend to every online player, because prices
                    // and the link may have changed along with the catalogue.
                    CosmeticsService.reloadAndPublish(ctx.getSource().method_9211());
                    // The shop (prices/links) may have changed too.
                    ctx.getSource().method_9211().method_3760().method_14571()
                            .forEach(p -> send(p, false, null));
                    // The count includes disabled entries and entries naming undefined ids.
                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "Cosmetics shop: " + shop.items.size() + " item(s)."), true);
                    return 1;
                }));
    }

    private static LiteralArgumentBuilder<class_2168> change(String mode) {
        return class_2170.method_9247(mode)
                .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(class_2170.method_9244("amount", LongArgumentType.longArg(0))
                                .executes(ctx -> {
                                    class_3222 p = class_2186.method_9315(ctx, "player");
                                    long amount = LongArgumentType.getLong(ctx, "amount");
                                    String name = p.method_7334().getName();
                                    String origin = ctx.getSource().method_9214();
                                    long bal = switch (mode) {
                                        case "give" -> give(p.method_5667(), name, amount, origin, "");
                                        case "take" -> take(p.method_5667(), name, amount, origin, "");
                                        case "credit" -> credit(p.method_5667(), name, amount, origin, "");
                                        case "uncredit" -> {
                                            uncredit(p.method_5667(), name, amount, origin, "");
                                            // uncredit's own result is dropped, and the operator
                                            // sees the resulting balance instead.
                                            yield balance(p.method_5667());
                                        }
                                        default -> {
                                            // With no wallet, set reports 0 and still fires a
                                            // "set" event.
                                            long total = rubies == null
                                                    ? 0 : rubies.set(p.method_5667(), amount);
                                            fire("set", p.method_5667(), name, amount, total,
                                                    origin, "");
                                            yield total;
                                        }
                                    };
                                    long shown = bal;
                                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                                            name + " now has " + shown + " Rubies."), true);
                                    // Sent for every mode, which covers give and take since they
                                    // don't refresh on their own.
                                    send(p, false, null); // refresh their open screen
                                    return 1;
                                })));
    }

    // ----------------------------------------------------------------------- QA

    /**
     * Test commands for the wardrobe: read a player's snapshot, drive the real
     * action handler, and open the screen with a QA overlay.
     */
    static LiteralArgumentBuilder<class_2168> qaCommands(
            LiteralArgumentBuilder<class_2168> cosmetics) {
        return cosmetics
                // The wire snapshot the screen renders from: catalogue,
                // ownership, shop prices — everything behind the clicks.
                .then(class_2170.method_9247("wardrobe")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(ctx -> {
                                    class_3222 p = class_2186.method_9315(ctx, "player");
                                    String json = snapshot(p, false, null).toString();
                                    ctx.getSource().method_9226(() -> class_2561.method_43470(json), false);
                                    return 1;
                                })))
                // Drive the service's real handler as if the player clicked,
                // then read back the post-action wire state.
                .then(class_2170.method_9247("act")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("json", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            class_3222 p = class_2186.method_9315(ctx, "player");
                                            // onAction already pushes a snapshot to the player.
                                            // The operator gets a second, separately built
                                            // snapshot carrying the same message.
                                            String msg = onAction(p, StringArgumentType.getString(ctx, "json"));
                                            String json = snapshot(p, false, msg).toString();
                                            ctx.getSource().method_9226(() -> class_2561.method_43470(json), false);
                                            return 1;
                                        }))))
                // Open the player's wardrobe with a QA object attached to the snapshot.
                .then(class_2170.method_9247("qa")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("json", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            class_3222 p = class_2186.method_9315(ctx, "player");
                                            JsonObject qa;
                                            try {
                                                qa = JsonParser.parseString(
                                                        StringArgumentType.getString(ctx, "json"))
                                                        .getAsJsonObject();
                                            } catch (RuntimeException bad) {
                                                // On bad JSON nothing is sent to the player, and the
                                                // command reports failure.
                                                ctx.getSource().method_9213(class_2561.method_43470(
                                                        "Bad JSON: " + bad.getMessage()));
                                                return 0;
                                            }
                                            // `open` is true, so the player is told when their
                                            // client lacks the wardrobe channel.
                                            send(p, true, null, qa);
                                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                                    "QA sent to " + p.method_7334().getName()), false);
                                            return 1;
                                        }))));
    }

    /** {@code grant|revoke <player> <id>} — grants or takes away a cosmetic. */
    static LiteralArgumentBuilder<class_2168> ownershipCommand(String mode) {
        return class_2170.method_9247(mode)
                .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .suggests((ctx, b) -> class_2172.method_9265(
                                        CosmeticsService.defs().keySet(), b))
                                .executes(ctx -> {
                                    class_3222 p = class_2186.method_9315(ctx, "player");
                                    String id = StringArgumentType.getString(ctx, "id");
                                    // Grant only checks that the cosmetic is defined. It doesn't
                                    // need a shop listing.
                                    if (rubies == null || !CosmeticsService.defs().containsKey(id)) {
                                        ctx.getSource().method_9213(
                                                class_2561.method_43470("No cosmetic " + id + "."));
                                        return 0;
                                    }
                                    boolean changed = mode.equals("grant")
                                            ? rubies.grant(p.method_5667(), id)
                                            : rubies.revoke(p.method_5667(), id);
                                    // The cosmetic is taken off even when the revoke changed
                                    // nothing, because the player may own nothing through the
                                    // wallet yet still be wearing it.
                                    if (mode.equals("revoke")) {
                                        // A revoked cosmetic can't stay worn.
                                        CosmeticsService.takeOffIfWorn(p, id);
                                    }
                                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                                            p.method_7334().getName()
                                                    + (changed
                                                    ? (mode.equals("grant") ? " now owns " : " no longer owns ")
                                                    : " unchanged: ")
                                                    + id + "."), true);
                                    send(p, false, null); // refresh their open screen
                                    return 1;
                                })));
    }
}
