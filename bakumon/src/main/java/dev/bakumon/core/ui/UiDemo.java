/*
 * Serves the /ui demo command and the server-side handling for the showroom screen it opens. The
 * command checks UiApi.kit, then doc() fills the ROOT template with a countdown end time and a
 * portrait and passes it to UiApi.open, which records the screen id. The listener added in
 * register() gets actions only for that recorded id and answers each one with UiApi.patch or
 * UiApi.close. The patches target elements by the ids declared in ROOT (log, talk, chips), so
 * those ids and DEMO must stay in step with the template.
 */
package dev.bakumon.core.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** /ui, the living showroom. It also ships as a worked example of the API:
 *  the action loop, two-way binding, dialogue choices and the pop-up overlay. */
public final class UiDemo {

    /**
     * Checked on the /ui node, so it gates every subcommand under it.
     */
    public static final String PERM = "bakumon.ui.demo";

    /**
     * Static members only; never instantiated.
     */
    private UiDemo() { }

    /** Wire the demo's action handling into the UI API. */
    public static void register() {
        // Call once: each call adds another listener, so every action would then be answered
        // twice.
        UiApi.listen((player, action) -> {
            // UiApi hears actions for every screen, so anything not from the showroom is ignored
            // here.
            if (!DEMO.equals(action.get("screen").getAsString())) return;
            // An action with no "action" field throws here; UiApi's listener loop catches and logs
            // it.
            String name = action.get("action").getAsString();
            String value = action.has("value") ? action.get("value").getAsString() : "";
            switch (name) {
                // The popup value is POPUP spliced in as raw JSON, not as a quoted string.
                case "popup" -> UiApi.patch(player,
                        "{\"screen\":\"" + DEMO + "\",\"popup\":" + POPUP + "}");
                // Sent by the pop-up's Cancel button and by its "dismiss":"cancel", so both clear
                // the overlay.
                case "cancel" -> UiApi.patch(player,
                        "{\"screen\":\"" + DEMO + "\",\"popup\":null}");
                // Clears the pop-up and rewrites the elements with ids log and talk in the same
                // patch.
                case "confirm" -> UiApi.patch(player,
                        "{\"screen\":\"" + DEMO + "\",\"popup\":null,\"set\":{\"log\":{\"text\":\"Confirmed!\"},"
                        + "\"talk\":{\"lines\":[\"Pleasure doing business!\"]}}}");
                // Only "back" sends a close; "closed" already removed the open-screen entry inside
                // UiApi, and falling to default would patch a screen that is gone.
                case "back", "closed" -> {
                    if (name.equals("back")) UiApi.close(player, DEMO);
                }
                default -> {
                    // Echo the action (and its value) into the log; a tab
                    // action also moves the chips to the same value.
                    JsonObject patch = new JsonObject();
                    patch.addProperty("screen", DEMO);
                    JsonObject set = new JsonObject();
                    JsonObject log = new JsonObject();
                    // For example the chip "run" yields "Action: chip = run"; an action without a
                    // value yields just "Action: toggle".
                    log.addProperty("text", "Action: " + name + (value.isEmpty() ? "" : " = " + value));
                    set.add("log", log);
                    if (name.equals("tab")) {
                        JsonObject chips = new JsonObject();
                        chips.addProperty("value", value);
                        set.add("chips", chips);
                    }
                    patch.add("set", set);
                    UiApi.patch(player, patch.toString());
                }
            }
        });
    }

    /** /ui demo: opens the showroom for the issuing player (gated by the
     *  bakumon.ui.demo permission, op level 3 by default). Without an engine
     *  installed, the player gets a chat line saying so, which is itself a
     *  working fallback pattern: check UiApi.kit before opening. */
    public static LiteralArgumentBuilder<class_2168> command() {
        // Builds /ui demo; the requires applies to the /ui literal itself.
        return class_2170.method_9247("ui")
                .requires(source -> Permissions.check(source, PERM, 3))
                .then(class_2170.method_9247("demo").executes(context -> {
                    class_3222 player = context.getSource().method_9207();
                    // Players without an engine get a chat line instead of a screen.
                    if (UiApi.kit(player) <= 0) {
                        context.getSource().method_9213(class_2561.method_43470(
                                "Your client doesn't have Bakumon UI (needs Core 1.2.76+)."));
                        // Returning 0 tells Brigadier the command had no success; the 1 below
                        // reports success.
                        return 0;
                    }
                    // The boolean from open is not checked; it can still be false if the built
                    // document lacked an id.
                    UiApi.open(player, doc(player));
                    return 1;
                }));
    }

    // ---- the showroom doc ------------------------------------------------

    private static String doc(class_3222 player) {
        // Portrait: the closest living entity within 8 blocks if any, else
        // the player's own model.
        class_1297 nearest = null;
        // Distances are compared squared, so 64 is 8 squared and a candidate in the search box's
        // corners beyond 8 blocks is never picked.
        double best = 64.0;
        for (class_1297 e : player.method_51469()
                .method_8333(player, player.method_5829().method_1014(8.0), candidate -> candidate instanceof class_1309)) {
            double d = e.method_5858(player);
            if (d < best) {
                best = d;
                nearest = e;
            }
        }
        // The entity is referenced by the int from method_5628; with no candidate the client draws
        // the player's own model.
        String portrait = nearest != null
                ? "{\"kind\":\"entity\",\"entity\":" + nearest.method_5628() + "}"
                : "{\"kind\":\"self\"}";
        // 60 × 60,000 ms is 3,600,000 ms (one hour), plus 754,000 ms (12 min 34 s), so the timer
        // starts at 1:12:34.
        long ends = System.currentTimeMillis() + 60L * 60_000L + 754_000L;
        // Both markers are replaced unquoted, as a number and as an object, and replace hits every
        // occurrence, so no other upper-case ENDS or PORTRAIT may appear in ROOT.
        String json = ROOT.replace("ENDS", String.valueOf(ends)).replace("PORTRAIT", portrait);
        // Parsing and reserializing compacts the text block to one line and throws if the
        // substitutions left invalid JSON.
        return JsonParser.parseString(json).getAsJsonObject().toString();
    }

    /**
     * Must equal the "id" in ROOT, since UiApi.open records that id and the listener filters on
     * DEMO.
     */
    private static final String DEMO = "bakumon:demo";

    // Showroom template; ENDS and PORTRAIT are filled in by doc().
    private static final String ROOT = """
{"id":"bakumon:demo","theme":"shop","size":[480,280],"escape":"back","background":{"blur":true,"dim":0.3},
 "root":{"type":"frame","title":"✦ Bakumon UI ✦","back":"◀ Back","close":true,"pad":[0,8,8,8],
  "body":{"type":"row","gap":6,"children":[
    {"type":"tabs","w":86,"action":"tab","tabs":[
      {"label":"Home","selected":true},{"label":"Shop","action":"tab:shop","icon":"minecraft:emerald"},
      {"label":"Quests","action":"tab:quests","badge":"2"},{"label":"Arena","action":"tab:arena","icon":"minecraft:iron_sword"}]},
    {"type":"column","grow":1,"gap":5,"children":[
      {"type":"grid","cols":4,"gap":5,"cellH":46,"children":[
        {"type":"panel","action":"tile:pass","glow":true,"tooltip":["Battle Pass","Level 12"],"pad":3,"gap":1,"children":[
          {"type":"item","item":"minecraft:nether_star","h":20},{"type":"text","text":"Battle Pass","align":"center","scale":0.75}]},
        {"type":"panel","action":"tile:mail","badge":"2","pad":3,"gap":1,"children":[
          {"type":"item","item":"minecraft:ender_chest","h":20},{"type":"text","text":"Mailbox","align":"center","scale":0.75}]},
        {"type":"panel","action":"tile:kit","pad":3,"gap":1,"children":[
          {"type":"item","item":{"id":"minecraft:diamond_sword","count":1,"components":{"minecraft:enchantment_glint_override":true}},"h":20},
          {"type":"text","text":"Kits","align":"center","scale":0.75}]},
        {"type":"panel","action":"tile:shop","pad":3,"gap":1,"children":[
          {"type":"item","item":"minecraft:emerald","count":16,"h":20},{"type":"text","text":"Shop","align":"center","scale":0.75}]}]},
      {"type":"progress","value":0.72,"h":10,"label":"720 / 1000 XP"},
      {"type":"row","gap":6,"h":14,"children":[
        {"type":"chips","id":"chips","action":"chip","value":"idle","options":["idle","walk","run","jump"]},
        {"type":"toggle","label":"HUD bar","value":true,"action":"toggle"},
        {"type":"timer","endsAt":ENDS,"prefix":"Season ends in ","color":"$dim","align":"end","grow":1}]},
      {"type":"row","gap":6,"h":16,"children":[
        {"type":"input","id":"search","grow":1,"placeholder":"Search the shop...","action":"search"},
        {"type":"input","w":60,"mode":"number","placeholder":"Amount","action":"amount"},
        {"type":"button","label":"Pop-up","action":"popup","style":"gold"},
        {"type":"button","label":"Buy for 1,200","action":"buy","effect":"rainbow","icon":"minecraft:emerald"}]},
      {"type":"text","id":"log","text":"Click anything: the server echoes it here.","color":"$dim","scale":0.75},
      {"type":"dialogue","id":"talk","grow":1,"speaker":"Chester","portrait":PORTRAIT,
       "lines":["Bag full? It happens to the best of us.","That backpack holds a whole PC box of stuff. Want one?"],
       "choices":[{"label":"Shop","action":"shop"},{"label":"Talk","action":"talk"},{"label":"Goodbye","action":"back"}]}]},
    {"type":"column","w":110,"gap":4,"children":[
      {"type":"entity","id":"emotes","kind":"self","grow":1,"drag":true,"bg":"$well","caption":true,
       "emotes":[{"uuid":"15dfe344-012c-5419-86d6-e66b3cbd9ed0","label":"Bow"},
                 {"uuid":"c5aa70d0-ffea-5b25-b3ab-1073062bddfd","label":"Heart hands"},
                 {"uuid":"3204cc0e-b6d2-57d3-b0c5-04f92d666f10","label":"Lean"}]},
      {"type":"row","h":48,"gap":4,"children":[{"type":"portrait","w":48,"kind":"self"},
        {"type":"showcase","grow":1,"item":"minecraft:diamond_sword","bg":"$well","drag":true}]},
      {"type":"chat","command":"/heal","lines":["You have been healed."]},
      {"type":"button","label":"Danger","style":"danger","action":"danger","tooltip":["Does nothing, it's a demo"]}]}]}}}
""";

    /**
     * Spliced raw into a patch by the popup action; its line breaks are removed, leaving a
     * single-line JSON object.
     */
    private static final String POPUP = """
{"type":"panel","w":220,"bg":"$frame","border":"$edge","pad":8,"gap":6,"dismiss":"cancel","children":[
  {"type":"text","text":"Buy Backpack?","align":"center","color":"$gold"},
  {"type":"row","gap":8,"h":60,"children":[{"type":"item","item":"minecraft:bundle","w":60,"slot":true},
    {"type":"text","grow":1,"text":"27 slots, dyeable. Balance after: 3,800 gems.","scale":0.75,"color":"$dim"}]},
  {"type":"row","gap":6,"h":18,"children":[{"type":"button","grow":1,"label":"Confirm","action":"confirm","effect":"rainbow"},
    {"type":"button","grow":1,"label":"Cancel","action":"cancel","style":"plain"}]}]}
"""
            .replace("\n", "");
}
