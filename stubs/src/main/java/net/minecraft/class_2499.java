// Stand-in for Minecraft's NbtList (class_2499).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Takes elements of mixed types; Minecraft's list refuses an element whose type differs from its
 * held type.
 */
public class class_2499 extends ArrayList<class_2520> implements class_2520 {
    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public String method_10714() {
        StringBuilder out = new StringBuilder("[");
        for (class_2520 e : this) out.append(out.length() > 1 ? "," : "").append(e.method_10714());
        return out.append(']').toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(isEmpty() ? 0 : get(0).method_10711());
        out.writeInt(size());
        for (class_2520 e : this) e.write(out);
    }
}
