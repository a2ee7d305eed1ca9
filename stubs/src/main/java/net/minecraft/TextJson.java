// Part of the Minecraft stand-in: reads and writes texts as the game's chat JSON.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;

/**
 * Turns texts into chat-style JSON and back, recursing into translation arguments, hover text and
 * the siblings under extra. On reading, a bare string becomes a plain text, and an array becomes
 * an empty text with each element appended.
 */
final class TextJson {
    private TextJson() {
    }

    static JsonElement write(class_2561 text) {
        JsonObject out = new JsonObject();
        if (text.method_10851() instanceof class_2588 tr) {
            out.addProperty("translate", tr.method_11022());
            if (tr.args().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : tr.args()) {
                    // Arguments that are not texts are written as strings, so read turns them back
                    // into literal texts, not the original objects.
                    if (arg instanceof class_2561 t) with.add(write(t));
                    else with.add(String.valueOf(arg));
                }
                out.add("with", with);
            }
        } else {
            out.addProperty("text", text.method_10851().asString());
        }
        class_2583 s = text.method_10866();
        if (s.color != null) out.addProperty("color", String.format(Locale.ROOT, "#%06X", s.color.rgb()));
        if (s.bold != null) out.addProperty("bold", s.bold);
        if (s.italic != null) out.addProperty("italic", s.italic);
        if (s.underlined != null) out.addProperty("underlined", s.underlined);
        if (s.strikethrough != null) out.addProperty("strikethrough", s.strikethrough);
        if (s.obfuscated != null) out.addProperty("obfuscated", s.obfuscated);
        if (s.insertion != null) out.addProperty("insertion", s.insertion);
        if (s.font != null) out.addProperty("font", s.font.toString());
        if (s.clickEvent != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", s.clickEvent.action().name);
            click.addProperty("value", s.clickEvent.value());
            out.add("clickEvent", click);
        }
        // Only a hover event whose value is a text is written, and always as show_text; any other
        // hover value is dropped.
        if (s.hoverEvent != null && s.hoverEvent.value() instanceof class_2561 shown) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", "show_text");
            hover.add("contents", write(shown));
            out.add("hoverEvent", hover);
        }
        if (!text.method_10855().isEmpty()) {
            JsonArray extra = new JsonArray();
            text.method_10855().forEach(sibling -> extra.add(write(sibling)));
            out.add("extra", extra);
        }
        return out;
    }

    static class_5250 read(JsonElement json) {
        if (json.isJsonPrimitive()) return class_2561.method_43470(json.getAsString());
        if (json.isJsonArray()) {
            class_5250 out = class_2561.method_43473();
            json.getAsJsonArray().forEach(part -> out.method_10852(read(part)));
            return out;
        }
        JsonObject o = json.getAsJsonObject();
        class_5250 text;
        if (o.has("translate")) {
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = read(with.get(i));
            text = class_2561.method_43469(o.get("translate").getAsString(), args);
        } else {
            text = class_2561.method_43470(o.has("text") ? o.get("text").getAsString() : "");
        }
        class_2583 s = class_2583.field_24360;
        if (o.has("color")) s = s.method_27703(color(o.get("color").getAsString()));
        if (o.has("bold")) s = s.method_10982(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.method_10978(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.method_30938(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) s = s.method_36140(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) s = s.method_36141(o.get("obfuscated").getAsBoolean());
        if (o.has("insertion")) s = s.method_10975(o.get("insertion").getAsString());
        if (o.has("font")) s = s.method_27704(class_2960.method_60654(o.get("font").getAsString()));
        if (o.get("clickEvent") instanceof JsonObject click) {
            for (class_2558.class_2559 action : class_2558.class_2559.values()) {
                if (action.name.equals(click.get("action").getAsString())) {
                    s = s.method_10958(new class_2558(action, click.get("value").getAsString()));
                }
            }
        }
        if (o.get("hoverEvent") instanceof JsonObject hover && hover.has("contents")) {
            // The hover action in the JSON is ignored; read always builds the event with this one
            // action constant.
            s = s.method_10949(new class_2568(class_2568.class_5247.field_24342, read(hover.get("contents"))));
        }
        text.method_10862(s);
        if (o.get("extra") instanceof JsonArray extra) extra.forEach(part -> text.method_10852(read(part)));
        return text;
    }

    private static class_5251 color(String name) {
        if (name.startsWith("#")) return class_5251.method_27717(Integer.parseInt(name.substring(1), 16));
        for (class_124 f : class_124.values()) {
            if (f.color != 0 && f.name.equals(name)) return class_5251.method_27717(f.color);
        }
        return null;
    }
}
