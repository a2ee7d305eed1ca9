package dev.bakumon.core.cosmetics;

import com.google.gson.JsonObject;

import dev.bakumon.core.BakumonCore;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.loader.api.FabricLoader;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Images and sounds for the cosmetics pack, read from the media folder.
 *
 * <p>The media folder ({@code <configDir>/bakumon-core/media/}) holds files named
 * {@code <name>.<ext>}:</p>
 * <ul>
 *   <li>{@code .png} - a static image/icon.</li>
 *   <li>{@code .ogg} - a sound effect.</li>
 *   <li>{@code .gif} - an animation, baked into a PNG sprite sheet (frames laid out in a
 *       grid). Each frame is held for the GIF's average frame delay (a frame without a
 *       delay counts as 100 ms). Honours GIF disposal (restore-to-background clears the
 *       frame's area, restore-to-previous restores the canvas).</li>
 * </ul>
 *
 * <p>Every file is placed under the {@link #NAMESPACE} namespace. Images are addressed by
 * the filename stem (case-insensitive): {@code "coin"} resolves {@code coin.png} /
 * {@code coin.gif}. An image widget spec is built by {@link Image#widget()}.</p>
 */
public final class MediaLibrary {
    /** Pack namespace + asset root that all media lives under. */
    public static final String NAMESPACE = "bakumon_cosmetics";

    /** Max side of a GIF sprite sheet in pixels; a GIF that needs more is rejected. */
    private static final int MAX_SHEET = 4096;

    /** A baked image: the texture id plus sheet geometry and animation timing. */
    public record Image(String texture, int sheetW, int sheetH,
                        int frameW, int frameH, int frames, int cols, int frameMs) {
        /** Builds an image widget spec using this image. */
        public JsonObject widget() {
            JsonObject o = new JsonObject();
            o.addProperty("type", "image");
            o.addProperty("texture", texture);
            o.addProperty("texW", sheetW);
            o.addProperty("texH", sheetH);
            o.addProperty("regionW", frameW);
            o.addProperty("regionH", frameH);
            // A static image's region is the whole texture; only a multi-frame sheet also gets the
            // frame count, column count and per-frame time.
            if (frames > 1) {
                o.addProperty("frames", frames);
                o.addProperty("cols", cols);
                o.addProperty("frameMs", frameMs);
            }
            return o;
        }
    }

    /**
     * Both indexes are only ever replaced whole by build(), never changed in place, so a reader
     * sees either the old or the new immutable collection.
     */
    private static volatile Map<String, Image> images = Map.of();
    private static volatile List<String> sounds = List.of();

    private MediaLibrary() {}

    /** The media folder, {@code <configDir>/bakumon-core/media}. */
    public static Path dir() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("bakumon-core").resolve("media");
    }

    /** The baked image for {@code name} (filename stem), or null if absent / bad. */
    public static Image image(String name) {
        // Keys are stored lowercased, with characters outside [a-z0-9_.-] turned into '_', so "My
        // Coin.png" is found as "my_coin", not as "My Coin".
        return images.get(name.toLowerCase(Locale.ROOT));
    }

    /** All baked images by name. */
    public static Map<String, Image> images() { return images; }

    /** All sound names (without extension). */
    public static List<String> sounds() { return sounds; }

    /**
     * Scans the media folder and returns the pack files to register (textures + sound
     * resources as {@code assets/<ns>/...}), publishing the image/sound indexes. Malformed
     * files are skipped with a warning.
     */
    static Map<String, byte[]> build() {
        Map<String, byte[]> files = new TreeMap<>();
        Map<String, Image> index = new LinkedHashMap<>();
        List<String> soundNames = new ArrayList<>();
        Path dir = dir();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> list = Files.list(dir)) {
                // Sorted so the outcome is repeatable: when names end up equal, the last one
                // processed wins. coin.gif sorts before coin.png, so the PNG replaces both the
                // GIF's sheet in files and its index entry.
                for (Path file : list.sorted().toList()) {
                    String fileName = file.getFileName().toString();
                    int dot = fileName.lastIndexOf('.');
                    // Skips names without an extension and names that are only an extension, such
                    // as ".png".
                    if (dot <= 0 || !Files.isRegularFile(file)) continue;
                    String name = fileName.substring(0, dot).toLowerCase(Locale.ROOT)
                            .replaceAll("[^a-z0-9_.-]", "_");
                    String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
                    // A read failure here is outside the per-file catch, so it ends the scan at
                    // the outer catch; files already processed are still published.
                    byte[] bytes = Files.readAllBytes(file);
                    try {
                        switch (ext) {
                            case "png" -> {
                                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                                index.put(name, new Image(NAMESPACE + ":textures/media/" + name + ".png",
                                        image.getWidth(), image.getHeight(),
                                        image.getWidth(), image.getHeight(), 1, 1, 0));
                                files.put("assets/" + NAMESPACE + "/textures/media/" + name + ".png", bytes);
                            }
                            case "gif" -> {
                                Image sheet = gif(name, bytes, files);
                                if (sheet != null) index.put(name, sheet);
                            }
                            case "ogg" -> {
                                files.put("assets/" + NAMESPACE + "/sounds/media/" + name + ".ogg", bytes);
                                soundNames.add(name);
                            }
                            default -> { /* not an asset; ignore */ }
                        }
                    } catch (IOException | RuntimeException bad) {
                        // RuntimeException is caught too, so an undecodable or oversized image
                        // skips only that file.
                        BakumonCore.LOGGER.warn("Media: {} skipped: {}", fileName, bad.toString());
                    }
                }
            }
        } catch (IOException error) {
            BakumonCore.LOGGER.warn("Media: folder unreadable: {}", error.toString());
        }
        // Published even when the folder scan failed, with whatever was collected. Map.copyOf does
        // not keep the sorted insertion order.
        images = Map.copyOf(index);
        sounds = List.copyOf(soundNames);
        if (!index.isEmpty() || !soundNames.isEmpty()) {
            BakumonCore.LOGGER.info("Media: {} image(s)/animation(s), {} sound(s) in the cosmetics pack.",
                    index.size(), soundNames.size());
        }
        return files;
    }

    /** Decodes a GIF and bakes it into a PNG sprite sheet (honouring disposal), appending the
     * sheet texture to {@code files}; null when no GIF reader is available or it has no frames. */
    private static Image gif(String name, byte[] bytes, Map<String, byte[]> files) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) return null;
        ImageReader reader = readers.next();
        List<BufferedImage> frames = new ArrayList<>();
        int totalDelay = 0;
        try (ImageInputStream in =
                     ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(in, false);
            // Passing true makes the reader scan the whole stream to count the frames.
            int count = reader.getNumImages(true);
            BufferedImage first = reader.read(0);
            int width = first.getWidth();
            int height = first.getHeight();
            IIOMetadata streamMeta = reader.getStreamMetadata();
            // The logical screen can be larger than the first frame. The canvas takes the larger
            // value for each side so that frames drawn at their offsets fit.
            Node screen = streamMeta == null ? null :
                    child(streamMeta.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            if (screen != null) {
                width = Math.max(width, intAttr(screen, "logicalScreenWidth", width));
                height = Math.max(height, intAttr(screen, "logicalScreenHeight", height));
            }
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int fx = descriptor == null ? 0 : intAttr(descriptor, "imageLeftPosition", 0);
                int fy = descriptor == null ? 0 : intAttr(descriptor, "imageTopPosition", 0);
                String disposal = control == null ? "none" : attr(control, "disposalMethod", "none");
                // GIF delays are in hundredths of a second. A missing extension counts as 10 (100
                // ms), and any delay below 2, including 0, counts as 2.
                totalDelay += control == null ? 10 : Math.max(2, intAttr(control, "delayTime", 10));
                // The snapshot is taken before drawing, because restore-to-previous returns the
                // canvas to its state before this frame.
                BufferedImage before = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, fx, fy, null);
                g.dispose();
                // Copied because the canvas keeps changing for later frames.
                frames.add(copy(canvas));
                // Disposal runs after this frame is captured, so it only affects what the next
                // frame is drawn on.
                if (disposal.equals("restoreToBackgroundColor")) {
                    Graphics2D clear = canvas.createGraphics();
                    clear.setComposite(AlphaComposite.Clear);
                    clear.fillRect(fx, fy, frame.getWidth(), frame.getHeight());
                    clear.dispose();
                } else if (before != null) {
                    canvas = before;
                }
            }
        } finally {
            reader.dispose();
        }
        if (frames.isEmpty()) return null;
        int fw = frames.get(0).getWidth();
        int fh = frames.get(0).getHeight();
        // Frames per row are capped so a row fits MAX_SHEET. Example: 50 frames of 100x80 give
        // cols = min(50, 40) = 40 and rows = 2, which is a 4000x160 sheet.
        int cols = Math.max(1, Math.min(frames.size(), MAX_SHEET / Math.max(1, fw)));
        int rows = (frames.size() + cols - 1) / cols;
        // The throw reaches build(), which logs it and skips the file; nothing has been added to
        // files for this GIF yet.
        if (rows * fh > MAX_SHEET || cols * fw > MAX_SHEET) {
            throw new IOException("too many or too large frames for one " + MAX_SHEET + " px sheet");
        }
        BufferedImage sheet = new BufferedImage(cols * fw, rows * fh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < frames.size(); i++) {
            g.drawImage(frames.get(i), (i % cols) * fw, (i / cols) * fh, null);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        files.put("assets/" + NAMESPACE + "/textures/media/" + name + ".png", png.toByteArray());
        // totalDelay is in hundredths, so multiplying by 10 gives milliseconds before averaging,
        // with a 20 ms floor. Example: delays 5, 10 and 15 sum to 30, giving 300 / 3 = 100 ms per
        // frame.
        int frameMs = Math.max(20, totalDelay * 10 / frames.size());
        return new Image(NAMESPACE + ":textures/media/" + name + ".png",
                sheet.getWidth(), sheet.getHeight(), fw, fh, frames.size(), cols, frameMs);
    }

    /**
     * Always returns a new ARGB image that is independent of the source.
     */
    private static BufferedImage copy(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Only direct children are searched, not deeper descendants; a null node gives null.
     */
    private static Node child(Node node, String name) {
        if (node == null) return null;
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) return c;
        }
        return null;
    }

    private static String attr(Node node, String name, String fallback) {
        NamedNodeMap attributes = node.getAttributes();
        Node value = attributes == null ? null : attributes.getNamedItem(name);
        return value == null ? fallback : value.getNodeValue();
    }

    /**
     * A missing or non-numeric attribute gives the fallback.
     */
    private static int intAttr(Node node, String name, int fallback) {
        try { return Integer.parseInt(attr(node, name, String.valueOf(fallback))); }
        catch (NumberFormatException bad) { return fallback; }
    }
}
