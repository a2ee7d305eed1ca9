// Stand-in for the Mojang profile and session servers and for a skin-signing service, in one small HTTP server
// on 127.0.0.1. Accounts are the PNG files in a skins folder: a name is known when <folder>/<name>.png exists
// (any case), its UUID is UUID.nameUUIDFromBytes of the file's name, and that PNG is its skin. Answers:
//   GET  /users/profiles/minecraft/<name>            -> {"id","name"}, 404 when no such PNG
//   GET  /session/minecraft/profile/<id>?unsigned=false -> {"id","name","properties":[textures]}, 204 when unknown
//   POST /generate/url {"url","variant"?}             -> {"data":{"texture":{"value","signature"}}}, 400 {"error"}
//   GET  /skins/<file>.png                           -> the file
// Textures values are built per request and signed (SHA1withRSA) with a key made at start. A missing variant
// (or one other than classic/slim) is read from the image: a transparent pixel at (54, 20) means slim arms.
// Start, in the folder that holds skins/ (after mvn verify):
//   java -cp "<repo>/bakumon/target/lib/*" dev.standin.skins.SkinServer [port, default 8089]
// It prints the settings for config/bakumon-core.json.
package dev.standin.skins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public final class SkinServer {
    private final Path folder;
    private final String base;
    private final KeyPair key;
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private SkinServer(Path folder, String base) throws GeneralSecurityException {
        this.folder = folder;
        this.base = base;
        // Signatures come from this key, so anything that checks them against Mojang's public key,
        // as the game's authentication library does, rejects them.
        this.key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Path.of("skins"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Skin stand-in on " + base + ", accounts and images from " + Path.of("skins").toAbsolutePath());
        System.out.println("Put in config/bakumon-core.json:");
        System.out.println("  \"skins\": {\"enabled\": true, \"profileServer\": \"" + base + "\", \"sessionServer\": \""
                + base + "\", \"signServer\": \"" + base + "\"}");
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); stop it with stop(0). */
    public static HttpServer start(int port, Path folder) throws IOException, GeneralSecurityException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SkinServer skins = new SkinServer(folder, "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", exchange -> {
            try {
                skins.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, error(e.toString()));
            }
        });
        // Handlers run on a pool of their own: signing a link to this same server fetches from it.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "skin stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/users/profiles/minecraft/")) {
            Path png = account(path.substring("/users/profiles/minecraft/".length()));
            if (png == null) {
                // Mojang answers an unknown name with a body holding path and errorMessage fields;
                // this stub's body has only an error field.
                reply(exchange, 404, error("Couldn't find any profile with that name"));
                return;
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("id", id(png));
            profile.addProperty("name", name(png));
            reply(exchange, 200, profile);
        } else if (path.startsWith("/session/minecraft/profile/")) {
            String id = path.substring("/session/minecraft/profile/".length());
            Path png = null;
            try (Stream<Path> files = Files.list(folder)) {
                png = files.filter(f -> f.toString().endsWith(".png") && id(f).equals(id)).findFirst().orElse(null);
            }
            if (png == null) {
                reply(exchange, 204, null);
                return;
            }
            // Only a query of exactly unsigned=false gets a signature; a query with more
            // parameters, or with them in another order, is answered unsigned, unlike the session
            // server, which reads the parameter wherever it stands.
            boolean signed = "unsigned=false".equals(exchange.getRequestURI().getQuery());
            JsonObject textures = new JsonObject();
            textures.addProperty("name", "textures");
            String value = textures(id, name(png), base + "/skins/" + png.getFileName(), slim(ImageIO.read(png.toFile())));
            textures.addProperty("value", value);
            if (signed) textures.addProperty("signature", sign(value));
            JsonObject profile = new JsonObject();
            profile.addProperty("id", id);
            profile.addProperty("name", name(png));
            JsonArray properties = new JsonArray();
            properties.add(textures);
            profile.add("properties", properties);
            reply(exchange, 200, profile);
        } else if (path.equals("/generate/url") && exchange.getRequestMethod().equals("POST")) {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String link = request.get("url").getAsString();
            HttpResponse<byte[]> image = http.send(HttpRequest.newBuilder(URI.create(link)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (image.statusCode() != 200) {
                reply(exchange, 400, error("Failed to download the image (HTTP " + image.statusCode() + ")"));
                return;
            }
            BufferedImage skin = ImageIO.read(new ByteArrayInputStream(image.body()));
            if (skin == null || skin.getWidth() != 64 || (skin.getHeight() != 64 && skin.getHeight() != 32)) {
                reply(exchange, 400, error("That isn't a 64x64 or 64x32 PNG skin"));
                return;
            }
            String variant = request.has("variant") ? request.get("variant").getAsString() : "";
            boolean slim = variant.equals("slim") || !variant.equals("classic") && slim(skin);
            UUID owner = UUID.nameUUIDFromBytes(image.body());
            // The value points at the link it was given and names a profile "signer", where a real
            // signing service's value carries the textures.minecraft.net address of the uploaded
            // skin and the profile of the account that uploaded it.
            String value = textures(owner.toString().replace("-", ""), "signer", link, slim);
            JsonObject texture = new JsonObject();
            texture.addProperty("value", value);
            texture.addProperty("signature", sign(value));
            JsonObject data = new JsonObject();
            data.add("texture", texture);
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            reply(exchange, 200, answer);
        } else if (path.startsWith("/skins/") && path.endsWith(".png") && path.indexOf('/', 7) < 0
                && Files.isRegularFile(folder.resolve(path.substring(7)))) {
            byte[] bytes = Files.readAllBytes(folder.resolve(path.substring(7)));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            reply(exchange, 404, error("Not found"));
        }
    }

    /** The PNG of the account with this name, any case, or null. */
    private Path account(String name) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().equalsIgnoreCase(name + ".png")).findFirst().orElse(null);
        }
    }

    private static String name(Path png) {
        String file = png.getFileName().toString();
        return file.substring(0, file.length() - 4);
    }

    private static String id(Path png) {
        // The id is a version 3 UUID of the bare file name, unlike Mojang accounts, whose ids are
        // random version 4 UUIDs, and unlike offline mode, which hashes "OfflinePlayer:" followed
        // by the name.
        return UUID.nameUUIDFromBytes(name(png).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** Slim arms leave the outer column of the right arm empty. */
    private static boolean slim(BufferedImage skin) {
        return skin.getHeight() == 64 && (skin.getRGB(54, 20) >>> 24) == 0;
    }

    /** The base64 textures value, as the session server builds it. */
    private static String textures(String profileId, String profileName, String url, boolean slim) {
        JsonObject skin = new JsonObject();
        skin.addProperty("url", url);
        if (slim) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            skin.add("metadata", metadata);
        }
        JsonObject textures = new JsonObject();
        // Only SKIN is ever set here; the session server's value also holds a CAPE entry when the
        // account has a cape.
        textures.add("SKIN", skin);
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", profileId);
        value.addProperty("profileName", profileName);
        value.add("textures", textures);
        return Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String value) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key.getPrivate());
        signature.update(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
