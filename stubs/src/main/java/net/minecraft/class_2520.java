// Stand-in for Minecraft's NbtElement (class_2520): the tag kinds the project stores.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    /** getType */
    byte method_10711();

    /** asString */
    String method_10714();

    void write(DataOutput out) throws IOException;
}
