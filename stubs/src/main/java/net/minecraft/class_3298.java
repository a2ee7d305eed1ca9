// Stand-in for Minecraft's Resource (class_3298): one file found in a pack, opened on demand.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
    private final class_7367<InputStream> supplier;

    public class_3298(class_7367<InputStream> supplier) {
        this.supplier = supplier;
    }

    /** getInputStream */
    public InputStream method_14482() throws IOException {
        return supplier.get();
    }
}
