package dev.bakumon.core.cosmetics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * An invisible per-seat watermark in a pack's files, so a leaked pack can be traced back.
 *
 * <p>A 32-bit code plus a 16-bit HMAC check is embedded, repeating and masked by a
 * secret-keyed keystream, into the 4th decimal of the model coordinates in the pack's
 * geometry JSONs and into the low bit of one colour channel of its opaque texture pixels.
 * Extraction uses a majority vote across the repeated bits, and the check confirms the mark
 * is genuine. It is a best-effort trace, not cryptographically unremovable.</p>
 *
 * <p>Marking is deterministic: the same pack, secret and code give the same bytes.</p>
 */
public final class PackWatermark {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Mark payload: 32-bit seat code + 16-bit check = 6 bytes, repeated to fill the files. */
    public static final int BITS = (32 + 16) / 8 * 8;

    private PackWatermark() {}

    /** The {@value #BITS} bits for {@code code}: 32 code bits then a 16-bit HMAC check. */
    static boolean[] mark(byte[] secret, int code) throws GeneralSecurityException {
        // The check is the first 16 bits of an HMAC over the code's hex text, so a matching
        // code/check pair depends on the secret.
        byte[] check = PackCrypto.hmac(secret, "wm-check|" + Integer.toHexString(code));
        boolean[] bits = new boolean[BITS];
        // Code bits are stored most significant first; code() reads them back in the same order.
        for (int i = 0; i < 32; i++) bits[i] = ((code >>> (31 - i)) & 1) == 1;
        for (int i = 0; i < 16; i++) bits[32 + i] = ((check[i / 8] >>> (7 - (i % 8))) & 1) == 1;
        return bits;
    }

    /** Reads a code back from recovered {@value #BITS} bits, or null when the check fails
     * (no worthwhile mark, or too many flipped bits to trust). */
    static Integer code(byte[] secret, boolean[] bits) throws GeneralSecurityException {
        int code = 0;
        for (int i = 0; i < 32; i++) code = (code << 1) | (bits[i] ? 1 : 0);
        boolean[] expected = mark(secret, code);
        // A wrong code is accepted only if all 16 of its check bits happen to match.
        for (int i = 32; i < BITS; i++) if (expected[i] != bits[i]) return null;
        return code;
    }

    /** Deterministic pseudo-random bits from the secret: keyed by {@code what}, so the same
     * pack region always masks and unmasks identically. */
    private static boolean[] keystream(byte[] secret, String what, int length) throws GeneralSecurityException {
        boolean[] out = new boolean[length];
        byte[] block = new byte[0];
        int counter = 0;
        for (int i = 0; i < length; i++) {
            // Each HMAC block supplies 256 bits, so hmac must return at least 32 bytes. The
            // counter gives each block a distinct input.
            if (i % 256 == 0) block = PackCrypto.hmac(secret, "wm-stream|" + what + "|" + counter++);
            out[i] = ((block[(i % 256) / 8] >>> (7 - (i % 8))) & 1) == 1;
        }
        return out;
    }

    // === Mark / read a whole pack zip ===

    /** Rewrites a pack zip with {@code code} embedded (non-asset entries copied as-is). */
    static byte[] markPack(byte[] zip, byte[] secret, int code) throws IOException, GeneralSecurityException {
        boolean[] bits = mark(secret, code);
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Directory entries are dropped, and the TreeMap writes entries in name order; for a
            // duplicate name, only its last data is kept.
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) if (!entry.isDirectory()) files.put(entry.getName(), in.readAllBytes());
        }
        var bytes = new ByteArrayOutputStream(zip.length + 1024);
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (var file : files.entrySet()) {
                String name = file.getKey();
                byte[] data = file.getValue();
                if (name.contains("/textures/") && name.endsWith(".png")) data = markPng(data, secret, bits);
                else if (name.contains("/geo/") && name.endsWith(".json")) data = markGeo(data, secret, bits);
                ZipEntry entry = new ZipEntry(name);
                // A fixed timestamp makes the same input always yield identical zip bytes.
                entry.setTime(0L);
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // === PNG: low bit of one colour channel on opaque pixels, keystream-masked ===

    static byte[] markPng(byte[] png, byte[] secret, boolean[] bits) throws IOException, GeneralSecurityException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) return png;
        int w = image.getWidth(), h = image.getHeight();
        List<int[]> opaque = opaquePixels(image);
        // Fewer than 48 usable pixels cannot hold one full mark, so the PNG is returned unchanged.
        if (opaque.size() < BITS) return png;
        // The stream is keyed by the image size. Reading must see the same size and the same
        // opaque-pixel list for the bits to line up.
        boolean[] stream = keystream(secret, "png|" + w + "x" + h, opaque.size());
        // Copying into ARGB gives every source type the same channel layout for the bit writes.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out.setRGB(x, y, image.getRGB(x, y));
        for (int j = 0; j < opaque.size(); j++) {
            int x = opaque.get(j)[0], y = opaque.get(j)[1];
            int shift = 8 * (j % 3); // cycle through the B/G/R channels
            int argb = out.getRGB(x, y);
            // Because 3 divides 48, payload bit j % 48 always lands in the same channel.
            int bit = (bits[j % BITS] ^ stream[j]) ? 1 : 0;
            argb = (argb & ~(1 << shift)) | (bit << shift);
            out.setRGB(x, y, argb);
        }
        var bytes = new ByteArrayOutputStream(png.length + 256);
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Any pixel with nonzero alpha counts, partly transparent ones too. Marking changes only
     * colour bits, never alpha, so a marked image yields the same pixel list.
     */
    private static List<int[]> opaquePixels(BufferedImage image) {
        List<int[]> opaque = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) >>> 24) != 0) opaque.add(new int[]{x, y});
        return opaque;
    }

    /** Majority votes per bit, or null when not a markable PNG. */
    static int[][] readPng(byte[] png, byte[] secret) throws IOException, GeneralSecurityException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) return null;
        List<int[]> opaque = opaquePixels(image);
        if (opaque.size() < BITS) return null;
        boolean[] stream = keystream(secret, "png|" + image.getWidth() + "x" + image.getHeight(), opaque.size());
        int[][] votes = new int[BITS][2]; // per bit: [ones, total]
        for (int j = 0; j < opaque.size(); j++) {
            int argb = image.getRGB(opaque.get(j)[0], opaque.get(j)[1]);
            boolean bit = ((argb >>> (8 * (j % 3))) & 1) == 1; // low bit of this pixel's channel
            votes[j % BITS][0] += (bit ^ stream[j]) ? 1 : 0;
            votes[j % BITS][1]++;
        }
        return votes;
    }

    // === Geometry JSON: 4th decimal of model coordinates ===

    /** Embeds one masked bit per model coordinate (two steps above its 3-decimal rounding),
     * leaving the file's structure untouched. */
    static byte[] markGeo(byte[] json, byte[] secret, boolean[] bits) throws GeneralSecurityException {
        JsonElement root;
        try { root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)); }
        catch (RuntimeException bad) { return json; }
        List<JsonArray> vectors = geoVectors(root);
        int count = vectors.size() * 3;
        if (count < BITS) return json; // not enough coordinate room for a full mark
        // Every geometry file uses the same "geo" stream; only the coordinate count differs.
        boolean[] stream = keystream(secret, "geo", count);
        int j = 0;
        for (var vector : vectors) {
            for (int k = 0; k < 3; k++, j++) {
                double v = vector.get(k).getAsDouble();
                // Example: v = -1.23456 gives a base of 1.235; a 1 bit makes it 1.2354, written
                // back as -1.2354. Rounding to 4 decimals removes floating-point noise so the 4th
                // digit reads back exactly.
                double base = Math.round(Math.abs(v) * 1000.0) / 1000.0;
                // bit 1 -> step .4 of a thousandth, bit 0 -> .2 (4th decimal 4 vs 2)
                double marked = base + ((bits[j % BITS] ^ stream[j]) ? 0.0004 : 0.0002);
                vector.set(k, new JsonPrimitive(Math.round((v < 0 ? -marked : marked) * 10000.0) / 10000.0));
            }
        }
        // Gson re-serialises the file compactly, so whitespace and number formatting change (2
        // becomes 2.0002, for example). disableHtmlEscaping keeps characters such as '<' literal.
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /** Majority votes per bit, or null when no room/marker. */
    static int[][] readGeo(byte[] json, byte[] secret) throws GeneralSecurityException {
        JsonElement root;
        try { root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)); }
        catch (RuntimeException bad) { return null; }
        List<JsonArray> vectors = geoVectors(root);
        int count = vectors.size() * 3;
        if (count < BITS) return null;
        boolean[] stream = keystream(secret, "geo", count);
        int[][] votes = new int[BITS][2];
        int j = 0;
        for (var vector : vectors) {
            for (int k = 0; k < 3; k++, j++) {
                // j still advances for skipped coordinates, so the remaining ones stay aligned
                // with the keystream and the payload positions.
                long digit = Math.floorMod(Math.round(Math.abs(vector.get(k).getAsDouble()) * 10000.0), 10);
                if (digit != 4 && digit != 2) continue; // not a coordinate we marked
                votes[j % BITS][0] += ((digit == 4) ^ stream[j]) ? 1 : 0;
                votes[j % BITS][1]++;
            }
        }
        return votes;
    }

    /** Every pivot/cube-origin/cube-size triple in a geometry file, in file order, so
     * marking and reading visit coordinates identically. */
    private static List<JsonArray> geoVectors(JsonElement root) {
        List<JsonArray> out = new ArrayList<>();
        if (!root.isJsonObject() || !root.getAsJsonObject().has("minecraft:geometry")) return out;
        for (var geometry : root.getAsJsonObject().getAsJsonArray("minecraft:geometry")) {
            JsonObject g = geometry.getAsJsonObject();
            if (!g.has("bones")) continue;
            for (var boneElement : g.getAsJsonArray("bones")) {
                JsonObject bone = boneElement.getAsJsonObject();
                addVector(out, bone.get("pivot"));
                if (!bone.has("cubes")) continue;
                for (var cube : bone.getAsJsonArray("cubes")) {
                    addVector(out, cube.getAsJsonObject().get("origin"));
                    addVector(out, cube.getAsJsonObject().get("size"));
                }
            }
        }
        return out;
    }

    private static void addVector(List<JsonArray> out, JsonElement element) {
        // Only arrays of exactly three numbers count. Marking and reading apply the same filter,
        // so both see the same list.
        if (element != null && element.isJsonArray() && element.getAsJsonArray().size() == 3
                && element.getAsJsonArray().asList().stream().allMatch(e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())) {
            out.add(element.getAsJsonArray());
        }
    }

    /** Decides the majority bits from votes; null when any bit is undecided or tied. */
    static boolean[] decide(int[][] votes) {
        if (votes == null) return null;
        boolean[] bits = new boolean[BITS];
        for (int i = 0; i < BITS; i++) {
            int ones = votes[i][0], total = votes[i][1];
            // A bit with no votes or a tie makes the whole result null rather than a guess.
            if (total == 0 || ones * 2 == total) return null;
            bits[i] = ones * 2 > total;
        }
        return bits;
    }
}
