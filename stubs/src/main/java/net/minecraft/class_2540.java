// Stand-in for Minecraft's PacketByteBuf (class_2540): a growable netty buffer with the game's string helpers.
package net.minecraft;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

public class class_2540 extends UnpooledHeapByteBuf {
    public class_2540() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /** A buffer to read the given bytes from. */
    public class_2540(byte[] bytes) {
        this();
        writeBytes(bytes);
    }

    /** writeString */
    public class_2540 method_10814(String value) {
        class_9135.method_56364(Short.MAX_VALUE).encode(this, value);
        return this;
    }

    /** readString */
    public String method_19772() {
        return class_9135.method_56364(Short.MAX_VALUE).decode(this);
    }

    /** writeBoolean */
    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    /** readerIndex(int) */
    public class_2540 method_52988(int index) {
        readerIndex(index);
        return this;
    }

    /** The written bytes not yet read. */
    public byte[] remainingBytes() {
        byte[] out = new byte[readableBytes()];
        getBytes(readerIndex(), out);
        return out;
    }
}
