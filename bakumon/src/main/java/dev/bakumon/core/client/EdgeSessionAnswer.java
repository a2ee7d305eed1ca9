package dev.bakumon.core.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bakumon.core.BakumonCore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_320;

/**
 * Answers the server's {@code bakumon:session} login query.
 * <p>
 * A non-Microsoft session answers {@code false}. A Microsoft session answers
 * {@code true} only once Mojang's profile endpoint confirms the access token
 * belongs to this session's uuid; otherwise no answer is sent and the server
 * asks for the password. The check runs async and is remembered for the
 * rest of the run.
 */
public final class EdgeSessionAnswer {

    public static final class_2960 CHANNEL =
            class_2960.method_60655("bakumon", "session");

    /** Mojang's profile endpoint for the token at hand. */
    private static final URI PROFILE =
            URI.create("https://api.minecraftservices.com/minecraft/profile");
    /**
     * One 3 s limit covers both connect and request. orTimeout adds 500 ms as a backstop, so the
     * future always finishes within about 3.5 s.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(3);
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .build();

    /** Hash of the access token already proven against Mojang this run. */
    private static volatile int provenToken;

    private EdgeSessionAnswer() {
    }

    public static void register() {
        ClientLoginNetworking.registerGlobalReceiver(CHANNEL, (client, handler, buf, listenerAdder) -> {
            class_320 session = client.method_1548();
            // A missing session, or any type other than field_34962, answers false at once without
            // any network call.
            if (session == null || session.method_35718() != class_320.class_321.field_34962) {
                return CompletableFuture.completedFuture(answer(false)); // no vouch, password login
            }
            String token = session.method_1674();
            // Dashes are stripped so the uuid matches the undashed id the profile endpoint
            // returns. The comparison ignores case.
            String uuid = session.method_44717() == null
                    ? "" : session.method_44717().toString().replace("-", "");
            if (token == null || token.isBlank() || uuid.isEmpty()) {
                // A null result sends no answer, which is the same outcome as a failed check.
                return CompletableFuture.completedFuture(null);
            }

            // Already proven this run.
            if (token.hashCode() == provenToken) {
                return CompletableFuture.completedFuture(answer(true));
            }

            // The token is sent only to the profile endpoint. The request is async, so the login
            // handler returns a future instead of blocking.
            return HTTP.sendAsync(
                    HttpRequest.newBuilder(PROFILE)
                            .timeout(TIMEOUT)
                            .header("Authorization", "Bearer " + token)
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofString())
                    .orTimeout(TIMEOUT.toMillis() + 500, TimeUnit.MILLISECONDS)
                    .handle((response, error) -> {
                        // Any error, timeout or non-200 status, such as an expired token, leaves
                        // the session unproven.
                        if (error != null || response == null || response.statusCode() != 200) {
                            BakumonCore.LOGGER.info("Microsoft session not proven ({}): the server will ask for the password.",
                                    error != null ? error.getClass().getSimpleName()
                                            : response == null ? "no answer" : "HTTP " + response.statusCode());
                            return null; // no vouch, password login
                        }
                        try {
                            JsonObject profile = JsonParser.parseString(response.body()).getAsJsonObject();
                            // A 200 for another profile means the token belongs to a different
                            // account.
                            if (!profile.has("id") || !uuid.equalsIgnoreCase(profile.get("id").getAsString())) {
                                return null; // foreign session, no vouch
                            }
                        } catch (RuntimeException bad) {
                            return null; // vouch unreadable, fail closed
                        }
                        // The token is remembered only after the id matches.
                        provenToken = token.hashCode();
                        return answer(true);
                    });
        });
    }

    /**
     * The reply body is a single boolean.
     */
    private static class_2540 answer(boolean microsoft) {
        class_2540 answer = PacketByteBufs.create();
        answer.method_52964(microsoft);
        return answer;
    }
}
