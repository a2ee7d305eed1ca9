/*
 * Builds a cosmetic bundle with a Snowstorm particle file, imports it, and hands the result to an
 * in-process client as cosmetics payloads. Particles are counted as quads: a custom buffer source
 * counts each vertex position the world render passes on. Alice wears the cosmetic, the count is
 * checked against the emitter's rate and lifetime, and then the count is checked to reach zero
 * after she takes it off. Stdout is captured for the whole run, so a warning about an unreadable
 * particle expression can be checked at the end.
 */
package dev.bakumon.core.client.cosmetics.snowstorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;

import dev.bakumon.core.BakumonCoreCommon;
import dev.bakumon.core.client.cosmetics.ClientCosmetics;
import dev.bakumon.core.cosmetics.BundleImporter;
import dev.bakumon.core.cosmetics.CosmeticsPayloads;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4599;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8710;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A worn cosmetic's Snowstorm particle file, run in-process on the client stand-in: the starts show nothing of
 * emitters, so the live particles are counted as the quads the world render stage draws.
 */
class SnowstormJobTest {
    @TempDir
    Path dir;

    /**
     * Counts vertices reaching the counting buffer; particlesAfter clears it before each measured
     * frame.
     */
    private int vertices;

    @Test
    void wornParticleFileRunsAtItsRateAndLifetimeAndStopsWhenTakenOff() throws Exception {
        Path bundle = Files.createDirectories(dir.resolve("cosmetics/spark"));
        Files.writeString(bundle.resolve("model.geo.json"), "{\"minecraft:geometry\":[{\"bones\":[]}]}");
        Files.writeString(bundle.resolve("animations.json"),
                "{\"animations\":{\"idle\":{\"loop\":true,\"particle_effects\":{\"0.0\":{\"effect\":\"sparkle\"}}}}}");
        // Ten particles a second, each living 1.5 s, with a cap of 100 that the count never
        // reaches. The spin uses a function the expression reader can't read, which the test
        // expects to be reported without stopping the emitter.
        Files.writeString(bundle.resolve("sparkle.particle.json"), """
                {"particle_effect": {"components": {
                    "minecraft:emitter_rate_steady": {"spawn_rate": 10, "max_particles": 100},
                    "minecraft:particle_lifetime_expression": {"max_lifetime": 1.5},
                    "minecraft:particle_initial_spin": {"rotation": "math.wobble(1)"}}}}""");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", bundle.resolve("sparkle.png").toFile());
        // The bundle goes through the importer, and its defs, as JSON, are what the Defs payload
        // carries.
        String defs = new Gson().toJson(BundleImporter.importDirectory(dir.resolve("cosmetics")).defs);

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is captured from here, and finally puts the original stream back even when an
        // assertion fails.
        System.setOut(new PrintStream(log, true));
        try {
            FabricLoader.load(EnvType.CLIENT, dir);
            // Common initialisation runs before the client side registers its cosmetics handling.
            new BakumonCoreCommon().onInitialize();
            ClientCosmetics.register();
            // Only getBuffer and the vertex position call are overridden, so every vertex position
            // drawn through any layer counts once.
            class_4599 buffers = new class_4599() {
                final class_4597.class_4598 counting = new class_4597.class_4598() {
                    @Override
                    public class_4588 getBuffer(class_1921 layer) {
                        return new class_4588() {
                            @Override
                            public class_4588 method_22912(float x, float y, float z) {
                                vertices++;
                                return this;
                            }
                        };
                    }
                };

                @Override
                public class_4597.class_4598 method_23000() {
                    return counting;
                }
            };
            class_310 client = new class_310(dir) {
                @Override
                public class_4599 method_22940() {
                    return buffers;
                }
            };
            GameProfile alice = new GameProfile(UUID.randomUUID(), "Alice");
            // A world and a player entity for Alice must exist so that her worn payload has
            // someone to attach to.
            client.field_1687 = new class_638();
            client.field_1724 = new class_746(client.field_1687, alice, null);
            client.field_1687.addEntity(client.field_1724);
            // Defs are sent before Worn so that the worn id "spark" can be found.
            receive(client, new CosmeticsPayloads.Defs(defs));
            receive(client, new CosmeticsPayloads.Worn(alice.getId(), List.of("spark")));

            // 10 a second, each living 1.5 s: about 15 alive once the first ones die.
            assertEquals(15, particlesAfter(client, 60), 1);
            // An empty worn list takes the cosmetic off. After 40 ticks, 2 s at 20 ticks a second,
            // every 1.5 s particle has died, so none may remain.
            receive(client, new CosmeticsPayloads.Worn(alice.getId(), List.of()));
            assertEquals(0, particlesAfter(client, 40));
        } finally {
            System.setOut(out);
        }
        // The unreadable spin expression was reported on stdout, while the counts above show the
        // emitter still ran.
        assertTrue(log.toString().contains("Cosmetics: particle expression \"math.wobble(1)\" can't be read"), log::toString);
    }

    /** Hands a payload to the client's receiver, as the connection does. */
    private static void receive(class_310 client, class_8710 payload) {
        // The payload is encoded through the registry and then received, so it passes through its
        // wire form both ways.
        ClientPlayNetworking.receive(client, PayloadTypeRegistry.playS2C().encode(payload));
    }

    /** Runs that many client ticks, then counts the particle quads one frame draws. */
    private int particlesAfter(class_310 client, int ticks) {
        // Ticks first and clears the counter only afterwards, so only the one rendered frame is
        // counted. Each quad has four vertices, so 60 vertices count as 15 particles.
        for (int i = 0; i < ticks; i++) client.tick();
        vertices = 0;
        client.render(0f);
        return vertices / 4;
    }
}
