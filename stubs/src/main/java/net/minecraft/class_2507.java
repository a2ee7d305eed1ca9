// Stand-in for Minecraft's NbtIo (class_2507): gzip-compressed binary NBT files, as the game writes them.
package net.minecraft;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static class_2487 read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            if (in.readByte() != 10) throw new IOException("Root tag must be a compound: " + file);
            in.readUTF();
            return (class_2487) read(in, (byte) 10);
        }
    }

    public static void write(class_2487 root, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            out.writeByte(10);
            out.writeUTF("");
            root.write(out);
        }
    }

    /**
     * Only long, string, list and compound tags can be read; any other type throws, where
     * Minecraft reads every tag type.
     */
    private static class_2520 read(DataInput in, byte type) throws IOException {
        switch (type) {
            case 4:
                return new class_2503(in.readLong());
            case 8:
                return new class_2519(in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                class_2499 list = new class_2499();
                for (int i = in.readInt(); i > 0; i--) list.add(read(in, elementType));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    compound.method_10566(key, read(in, t));
                }
                return compound;
            }
            default:
                throw new IOException("Unsupported tag type " + type);
        }
    }
}
