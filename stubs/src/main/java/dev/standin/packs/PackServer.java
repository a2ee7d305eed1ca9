// Stand-in for the download host of the remote resource packs (the server's remotePacks settings): a small
// HTTP server on 127.0.0.1 that serves the files of a folder at /<file>, answering HEAD with the ETag (the
// file's SHA-1) and Content-Length the server's pack check reads, and GET with the file.
// Start: java -cp <stubs classes> dev.standin.packs.PackServer [port, default 8090] [folder, default packs]
package dev.standin.packs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class PackServer {
    private PackServer() {
    }

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 1 ? args[1] : "packs").toAbsolutePath();
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, folder);
        System.out.println("Pack stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/<file>, files from " + folder);
    }

    /** Serves the folder on the port (0 for a free one). */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            try {
                exchange.getResponseHeaders().add("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)) + "\"");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
