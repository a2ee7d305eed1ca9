// Stand-in for Minecraft's ClientConnection (class_2535): one loopback TCP link carrying framed messages.
// A frame is a kind ("hello", "channels", "query", "answer", "payload", "command", "chat", "message", "packet",
// "disconnect") and its bytes. Frames are read on a thread of their own and handled on the game thread.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_2535 {
    public record Frame(String kind, byte[] data) {
    }

    private final Socket socket;
    private final DataOutputStream out;
    private final Queue<Frame> inbox = new ConcurrentLinkedQueue<>();
    /** The payload channels the other side registered receivers for. */
    public final Set<class_2960> remoteChannels = ConcurrentHashMap.newKeySet();
    private volatile boolean open = true;

    public class_2535(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    String kind = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    inbox.add(new Frame(kind, data));
                }
            } catch (IOException e) {
                open = false;
            }
        }, "Netty IO " + socket.getPort());
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(String kind, byte[] data) {
        if (!open) return;
        try {
            out.writeUTF(kind);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            open = false;
        }
    }

    /** Sends a frame whose bytes are the given strings. */
    public void send(String kind, String... parts) {
        class_2540 buf = new class_2540();
        for (String part : parts) buf.method_10814(part);
        send(kind, buf.remainingBytes());
    }

    /** The frames that arrived since the last call. */
    public List<Frame> receive() {
        List<Frame> frames = new ArrayList<>();
        for (Frame f; (f = inbox.poll()) != null; ) frames.add(f);
        return frames;
    }

    /** isOpen */
    public boolean method_10758() {
        return open || !inbox.isEmpty();
    }

    public void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Tells the other side which payload channels this side receives. */
    public void sendChannels(Set<class_2960> channels) {
        send("channels", channels.stream().map(class_2960::toString).toArray(String[]::new));
    }

    /** Reads the channel list of a "channels" frame. */
    public void readChannels(byte[] data) {
        class_2540 buf = new class_2540(data);
        remoteChannels.clear();
        while (buf.isReadable()) remoteChannels.add(class_2960.method_60654(buf.method_19772()));
    }
}
