/*
 * Compares this client's installed mods and pack version with a server's in two flows. For server
 * list pings, onPing parses the server's JSON and diffs its decoded mod list against the installed
 * map through ModCheckList.compare. It stores one Verdict per server key, which verdict reads
 * back. On join, the JOIN handler sends report's JSON of core version, pack version and mod list
 * when the server accepts that channel, and accept turns a mismatch result into a toast.
 * clientPack, installed and names each compute their value once under the class lock and then
 * return the cached value.
 */
package dev.bakumon.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.ModCheckList;
import dev.bakumon.core.ModCheckPayloads;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_642;

/**
 * 클라이언트 쪽 모드 대조. 설치 목록은 한 번만 계산해 공유하고,
 * 서버 목록의 핑에서 받은 서버 쪽 목록과 비교해 서버별 판정을 남긴다.
 */
public final class ModCheckClient {

    /**
     * OTHER_PACK takes priority over the mod diff. It applies when both sides name a non-empty
     * pack and the two differ; otherwise MATCH means an empty diff list and DIFFERENT a non-empty
     * one.
     */
    public enum Status {
        MATCH,
        DIFFERENT,
        OTHER_PACK
    }

    public record Verdict(
        Status status,
        String serverPack,
        String clientPack,
        String guide,
        List<ModCheckList.Diff> diffs) {
    }

    private static final class_370.class_9037 TOAST = new class_370.class_9037(10_000L);
    private static final Path PACK_FILE = FabricLoader.getInstance().getConfigDir()
        .resolve("bakumon-core")
        .resolve("pack.json");

    /**
     * Weak keys let an entry disappear once nothing else holds the server key, and the
     * synchronized wrapper serialises each single call on the map.
     */
    private static final Map<class_642, Verdict> VERDICTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * null means not yet computed; after the first clientPack call it is never null again, and ""
     * means neither the config file nor the bundled resource gave a pack value.
     */
    private static String pack;
    /**
     * installed and names are filled together by installed(), both keyed by the lower-cased mod
     * id.
     */
    private static Map<String, String> installed;
    private static Map<String, String> names;

    private ModCheckClient() {
    }

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Sends the report only when the server has registered the Report channel, so servers
            // without this mod receive nothing.
            if (ClientPlayNetworking.canSend(ModCheckPayloads.Report.ID)) {
                ClientPlayNetworking.send(new ModCheckPayloads.Report(report()));
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(ModCheckPayloads.Result.ID, (payload, context) -> accept(context.client(), payload.json()));
    }

    /**
     * 서버 목록의 핑 결과로 호출한다. json이 없거나 읽을 수 없으면 그 서버의 판정을 지운다.
     */
    public static void onPing(class_642 server, String json) {
        if (server == null) {
            return;
        }
        if (json == null) {
            VERDICTS.remove(server);
            return;
        }
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            // A missing key becomes "", while a value of the wrong shape throws a RuntimeException
            // that the catch below turns into removing the verdict.
            String serverPack = object.has("pack") ? object.get("pack").getAsString() : "";
            List<ModCheckList.Diff> diffs = ModCheckList.compare(
                ModCheckList.decode(object.has("mods") ? object.get("mods").getAsString() : ""),
                installed(),
                names());
            String clientPack = clientPack();
            // Example: server pack "1.4" and client pack "1.3" gives OTHER_PACK even with no
            // diffs; if either pack is "", the result depends only on whether diffs is empty.
            Status status = !serverPack.isEmpty() && !clientPack.isEmpty() && !serverPack.equals(clientPack)
                ? Status.OTHER_PACK
                : diffs.isEmpty() ? Status.MATCH : Status.DIFFERENT;
            // Only the first leading scheme is stripped; the rest of the guide text is kept as
            // sent.
            String guide = object.has("guide") ? object.get("guide").getAsString().replaceFirst("^https?://", "") : "";
            VERDICTS.put(server, new Verdict(status, serverPack, clientPack, guide, List.copyOf(diffs)));
        } catch (RuntimeException bad) {
            VERDICTS.remove(server);
        }
    }

    /**
     * null = 이 서버에 대한 판정이 없다.
     */
    public static Verdict verdict(class_642 server) {
        return server == null ? null : VERDICTS.get(server);
    }

    public static synchronized String clientPack() {
        // The value is computed once; a failed read still leaves "", so later calls do not retry
        // the file or the resource.
        if (pack == null) {
            pack = "";
            try {
                if (Files.isRegularFile(PACK_FILE)) {
                    pack = packOf(JsonParser.parseString(Files.readString(PACK_FILE, StandardCharsets.UTF_8)));
                }
            } catch (Exception bad) {
                BakumonCore.LOGGER.warn("Mod check: unreadable {}: {}", PACK_FILE, bad.toString());
            }
            if (pack.isEmpty()) { // 설정 파일에 값이 없으면 내장 값을 쓴다
                // The bundled resource is read only when the config file gave no value; if the
                // resource is missing, pack stays "".
                try (InputStream in = ModCheckClient.class.getResourceAsStream("/bakumon-core/client-mods.json")) {
                    if (in != null) {
                        pack = packOf(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                    }
                } catch (Exception bad) {
                    BakumonCore.LOGGER.warn("Mod check: unreadable built-in pack version: {}", bad.toString());
                }
            }
        }
        return pack;
    }

    /**
     * Returns the trimmed "pack" string when the element is an object with that key, otherwise "";
     * a non-string value throws, and the callers catch that.
     */
    private static String packOf(JsonElement json) {
        return json.isJsonObject() && json.getAsJsonObject().has("pack")
            ? json.getAsJsonObject().get("pack").getAsString().trim()
            : "";
    }

    private static synchronized Map<String, String> installed() {
        if (installed == null) {
            Map<String, String> versions = new HashMap<>();
            Map<String, String> labels = new HashMap<>();
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                // Lists only mods that are not nested inside another mod's container and whose
                // type is not "builtin".
                if (mod.getContainingMod().isEmpty() && !"builtin".equals(mod.getMetadata().getType())) {
                    // Lower-cased with Locale.ROOT so ids compare the same way on every locale;
                    // two ids differing only in case collapse, and the later one wins.
                    String id = mod.getMetadata().getId().toLowerCase(Locale.ROOT);
                    versions.put(id, mod.getMetadata().getVersion().getFriendlyString());
                    labels.put(id, mod.getMetadata().getName());
                }
            }
            // Map.copyOf stores immutable snapshots, so the shared maps cannot change after the
            // first build.
            installed = Map.copyOf(versions);
            names = Map.copyOf(labels);
        }
        return installed;
    }

    private static synchronized Map<String, String> names() {
        installed(); // 둘을 한 번에 만든다
        return names;
    }

    /**
     * core 버전, 팩 버전과 설치된 모드 목록을 서버에 보낼 JSON으로 만든다.
     */
    private static String report() {
        // Produces {"core":…,"pack":…,"mods":[[id,version],…]}; core is "" when no bakumon-core
        // container is found, and mods follow the immutable map's iteration order, which is
        // unspecified.
        JsonObject doc = new JsonObject();
        doc.addProperty("core", FabricLoader.getInstance()
            .getModContainer("bakumon-core")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse(""));
        doc.addProperty("pack", clientPack());
        JsonArray mods = new JsonArray();
        for (Map.Entry<String, String> mod : installed().entrySet()) {
            JsonArray entry = new JsonArray();
            entry.add(mod.getKey());
            entry.add(mod.getValue());
            mods.add(entry);
        }
        doc.add("mods", mods);
        return doc.toString();
    }

    private static void accept(class_310 client, String json) {
        JsonObject result;
        try {
            // A parse failure is logged and no toast is shown.
            result = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException bad) {
            BakumonCore.LOGGER.warn("Mod check: unreadable result from the server: {}", bad.toString());
            return;
        }
        // notice defaults to true when the key is absent, so only an explicit false suppresses the
        // toast.
        boolean notice = !result.has("notice") || result.get("notice").getAsBoolean();
        if ("mismatch".equals(str(result, "status")) && notice) {
            String title = str(result, "toastTitle");
            // The title falls back to fixed English text when toastTitle is missing or empty; the
            // body is summary followed by ". Details: /bakumon modcheck", even when summary is "".
            class_370 toast = class_370.method_29047(
                client,
                TOAST,
                class_2561.method_43470(title.isEmpty() ? "Your modpack differs from the server" : title)
                    .method_27692(class_124.field_1054),
                class_2561.method_43470(str(result, "summary") + ". Details: /bakumon modcheck"));
            // 같은 종류의 이전 토스트를 먼저 치우고 새 토스트를 띄운다.
            class_370.method_55507(client.method_1566(), TOAST);
            client.method_1566().method_1999(toast);
        }
    }

    /**
     * Returns "" for a missing key or JSON null; an array or object value throws from getAsString.
     */
    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : "";
    }
}
