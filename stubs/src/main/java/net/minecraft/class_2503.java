// Stand-in for Minecraft's NbtLong (class_2503).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2503(long value) implements class_2520 {
    @Override
    public byte method_10711() {
        return 4;
    }

    @Override
    public String method_10714() {
        return value + "L";
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }
}
