// Stand-in for Minecraft's InputSupplier (class_7367): opens a stream (or another value) on demand.
package net.minecraft;

import java.io.IOException;

@FunctionalInterface
public interface class_7367<T> {
    /** get */
    T get() throws IOException;
}
