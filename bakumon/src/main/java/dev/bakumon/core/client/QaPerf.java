package dev.bakumon.core.client;

import dev.bakumon.core.BakumonCore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Manual-QA performance sampling: if the trigger file is present when joining,
 * it waits out a warmup, samples fps and heap once a second, and logs one
 * summary line — average, minimum and 5th-percentile fps, heap average and
 * high-water. Inert unless the file exists; it never alters anything.
 */
public final class QaPerf {
    private QaPerf() {}

    private static long joinedAt;
    /**
     * Any negative value means disarmed; tick() returns at once while it is below zero.
     */
    private static int warmup = -1;        // seconds after join before sampling; -1 = disarmed
    private static int sample;             // seconds of samples to collect
    private static final List<Integer> FPS = new ArrayList<>();
    private static long heapMax;
    private static long heapSum;
    private static long lastSample;

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            joinedAt = System.currentTimeMillis();
            FPS.clear();
            heapMax = 0;
            heapSum = 0;
            // Disarm before reading the file so a join without the file never reuses the window
            // from an earlier join.
            warmup = -1;
            Path file = file();
            if (Files.isRegularFile(file)) {
                try {
                    String[] parts = Files.readString(file, StandardCharsets.UTF_8).trim().split("\\s+");
                    // An empty file trims to "" and splits to [""], so it arms the default 60 s
                    // warmup and 60 s sample.
                    warmup = parts.length > 0 && !parts[0].isEmpty()
                            ? Integer.parseInt(parts[0]) : 60;
                    sample = parts.length > 1 ? Integer.parseInt(parts[1]) : 60;
                } catch (Exception nonsense) {
                    warmup = 60;   // garbage arms the default window, it does not kill the run
                    sample = 60;
                }
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(QaPerf::tick);
    }

    // Trigger file: "<warmup seconds> <sample seconds>" in the client's config dir.
    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bakumon-core").resolve("qa-perf.txt");
    }

    private static void tick(net.minecraft.class_310 client) {
        if (warmup < 0 || client.field_1687 == null) return;
        long now = System.currentTimeMillis();
        // The multiply is done in long, so a large warmup value cannot overflow int.
        if (now - joinedAt < warmup * 1000L) return;
        if (now - lastSample < 1000L) return;          // one sample per second
        lastSample = now;
        Runtime rt = Runtime.getRuntime();
        // Bytes to MiB by shifting. For example, 3_221_225_472 >> 20 = 3072.
        long mb = (rt.totalMemory() - rt.freeMemory()) >> 20;
        FPS.add(client.method_47599());
        heapSum += mb;
        heapMax = Math.max(heapMax, mb);
        if (FPS.size() < sample) return;

        List<Integer> sorted = new ArrayList<>(FPS);
        Collections.sort(sorted);
        double avg = sorted.stream().mapToInt(Integer::intValue).average().orElse(0);
        BakumonCore.LOGGER.info(
                "QA PERF: {} s after {} s warmup: fps avg {} min {} p5 {} | heap avg {} MB max {} MB of {} MB | render distance {} | {}",
                sample, warmup, Math.round(avg), sorted.get(0), sorted.get(sorted.size() / 20),
                heapSum / FPS.size(), heapMax, rt.maxMemory() >> 20,
                client.field_1690.method_38521(), client.field_1769.method_3289());
        warmup = -1;   // one-shot
        // Deleting the trigger file keeps the next join from re-arming a run.
        try { Files.deleteIfExists(file()); } catch (Exception ignored) {}
    }
}
