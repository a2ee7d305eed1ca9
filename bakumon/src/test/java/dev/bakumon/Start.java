package dev.bakumon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs the host's starts as the README does: the server or client stand-in in a folder of its own,
 * with this module's classes, the libraries and the stand-in mods of stubs/mods on the class path,
 * typing lines on standard input and reading what they print.
 */
public final class Start implements AutoCloseable {
    private final Process process;
    private final PrintWriter in;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();
    private final String quit;

    private Start(Path dir, List<String> classPath, String quit, String main, String... args) throws IOException {
        this.quit = quit;
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstubs.trace=" + classPath.contains(TRACE), "-cp", String.join(java.io.File.pathSeparator, classPath), main));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // the start ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Marks a class path whose start logs every payload that crosses (the starts' --trace). */
    private static final String TRACE = "--trace";

    /** A client start logging the payloads that cross, joined to the server in {@code serverDir}. */
    public static Start tracedClient(Path dir, Path serverDir, String name) throws IOException {
        List<String> path = classPath(List.of());
        path.add(TRACE);
        return client(dir, serverDir, name, path);
    }

    /** The server start in {@code dir}, on a free port written to its server.properties. */
    public static Start server(Path dir, String... withoutMods) throws IOException {
        return server(dir, classPath(List.of(withoutMods)));
    }

    /** The server start with the older bakumon-badges mod alone, as its jar holds it. */
    public static Start badgesServer(Path dir) throws IOException {
        return server(dir, badgesClassPath());
    }

    private static Start server(Path dir, List<String> classPath) throws IOException {
        if (!Files.exists(dir.resolve("server.properties"))) {
            Files.writeString(dir.resolve("server.properties"), "server-port=" + freePort() + "\n");
        }
        Start server = new Start(dir, classPath, "stop", "net.minecraft.server.Main");
        server.await("Done!");
        return server;
    }

    /** A client start in {@code dir}, joined to the server that runs in {@code serverDir}. */
    public static Start client(Path dir, Path serverDir, String name, String... withoutMods) throws IOException {
        return client(dir, serverDir, name, classPath(List.of(withoutMods)));
    }

    /** A client start with the older bakumon-badges mod alone, joined to the server in {@code serverDir}. */
    public static Start badgesClient(Path dir, Path serverDir, String name) throws IOException {
        return client(dir, serverDir, name, badgesClassPath());
    }

    private static Start client(Path dir, Path serverDir, String name, List<String> classPath) throws IOException {
        String port = Files.readString(serverDir.resolve("server.properties")).replaceAll("(?s).*server-port=(\\d+).*", "$1");
        Start client = new Start(dir, classPath, "#quit", "net.minecraft.client.main.Main",
                "--username", name, "--server", "127.0.0.1:" + port);
        client.await("Joined 127.0.0.1");
        return client;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** This test run's class path, with the stand-in mods of stubs/mods in the order the start script lists them. */
    private static List<String> classPath(List<String> without) throws IOException {
        List<String> path = new ArrayList<>(List.of(System.getProperty("java.class.path").split(java.io.File.pathSeparator)));
        try (Stream<Path> mods = Files.list(Path.of("..", "stubs", "mods"))) {
            mods.sorted().filter(mod -> !without.contains(mod.getFileName().toString()))
                    .forEach(mod -> path.add(mod.toAbsolutePath().normalize().toString()));
        }
        return path;
    }

    /**
     * This run's class path with target/classes swapped for target/badges-classes, which holds what the
     * badges jar holds: target/classes' dev/bakumon/badges/** and src/badges/fabric.mod.json.
     */
    private static List<String> badgesClassPath() throws IOException {
        Path classes = Path.of("target", "classes").toAbsolutePath();
        Path badges = Path.of("target", "badges-classes").toAbsolutePath();
        try (Stream<Path> files = Files.walk(classes.resolve("dev/bakumon/badges"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = badges.resolve(classes.relativize(file));
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.copy(Path.of("src", "badges", "fabric.mod.json"), badges.resolve("fabric.mod.json"), StandardCopyOption.REPLACE_EXISTING);
        List<String> path = classPath(List.of());
        path.replaceAll(entry -> Path.of(entry).toAbsolutePath().normalize().equals(classes) ? badges.toString() : entry);
        return path;
    }

    /** Types a line. */
    public Start type(String line) {
        in.println(line);
        return this;
    }

    /** Waits for a line matching the pattern and returns it; fails after 20 s. */
    public String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        for (String line : seen) {
            if (pattern.matcher(line).find()) {
                seen.remove(line);
                return line;
            }
        }
        try {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            for (String line; (line = lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                if (pattern.matcher(line).find()) return line;
                seen.add(line);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("No line matching " + regex + " in:\n" + String.join("\n", seen));
    }

    /** Types stop (the client: #quit) and waits for the start to end. */
    @Override
    public void close() {
        try {
            in.println(quit);
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    /** Reads a file the start wrote. */
    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
