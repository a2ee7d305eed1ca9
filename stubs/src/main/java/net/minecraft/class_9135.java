// Stand-in for Minecraft's PacketCodecs (class_9135): the basic codecs, in the game's byte layout.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class class_9135 {
    private class_9135() {
    }

    /** BOOL */
    public static final class_9139<ByteBuf, Boolean> field_48547 = class_9139.method_56438((v, buf) -> buf.writeBoolean(v), ByteBuf::readBoolean);
    /** INTEGER: four bytes */
    public static final class_9139<ByteBuf, Integer> field_49675 = class_9139.method_56438((v, buf) -> buf.writeInt(v), ByteBuf::readInt);
    /** VAR_INT */
    public static final class_9139<ByteBuf, Integer> field_48550 = class_9139.method_56438(
            (v, buf) -> writeVarLong(buf, v & 0xFFFFFFFFL), buf -> (int) readVarLong(buf, 5));
    /** VAR_LONG */
    public static final class_9139<ByteBuf, Long> field_48551 = class_9139.method_56438(
            (v, buf) -> writeVarLong(buf, v), buf -> readVarLong(buf, 10));

    private static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    private static long readVarLong(ByteBuf buf, int maxBytes) {
        long value = 0;
        for (int i = 0; ; i++) {
            if (i >= maxBytes) throw new IllegalStateException("VarInt too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
    }

    /** string(maxLength) */
    public static class_9139<ByteBuf, String> method_56364(int maxLength) {
        return class_9139.method_56438((value, buf) -> {
            // Over-limit strings, byte arrays and lists throw IllegalStateException here, while
            // the game's codecs throw Netty's EncoderException when writing and DecoderException
            // when reading, so code that catches only those types behaves differently.
            if (value.length() > maxLength) {
                throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarLong(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = (int) readVarLong(buf, 5);
            // The game also rejects a length larger than the bytes left in the buffer, with its
            // own message. Here readCharSequence fails on that case with Netty's
            // IndexOutOfBoundsException instead.
            if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
            String value = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
            return value;
        });
    }

    /** byteArray(maxLength) */
    public static class_9139<ByteBuf, byte[]> method_56895(int maxLength) {
        return class_9139.method_56438((value, buf) -> {
            if (value.length > maxLength) throw new IllegalStateException("ByteArray with size " + value.length + " is bigger than allowed " + maxLength);
            writeVarLong(buf, value.length);
            buf.writeBytes(value);
        }, buf -> {
            int length = (int) readVarLong(buf, 5);
            if (length > maxLength) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
            byte[] value = new byte[length];
            buf.readBytes(value);
            return value;
        });
    }

    /** optional */
    public static <B extends ByteBuf, V> class_9139<B, Optional<V>> method_56382(class_9139<B, V> codec) {
        return class_9139.method_56438((value, buf) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /** toList(maxLength) */
    public static <B extends ByteBuf, V> class_9139.class_9140<B, V, List<V>> method_58000(int maxLength) {
        return codec -> class_9139.method_56438((list, buf) -> {
            if (list.size() > maxLength) throw new IllegalStateException(list.size() + " elements exceeded max size of: " + maxLength);
            writeVarLong(buf, list.size());
            list.forEach(v -> codec.encode(buf, v));
        }, buf -> {
            int size = (int) readVarLong(buf, 5);
            if (size > maxLength) throw new IllegalStateException(size + " elements exceeded max size of: " + maxLength);
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(codec.decode(buf));
            return list;
        });
    }
}
