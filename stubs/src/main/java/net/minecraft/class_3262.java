// Stand-in for Minecraft's ResourcePack (class_3262): a set of files under assets/<namespace>/..., found
// one by one or listed by folder.
package net.minecraft;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

public interface class_3262 extends AutoCloseable {
    /** openRoot: a file at the pack's root (such as pack.mcmeta), or null */
    class_7367<InputStream> method_14410(String... segments);

    /** open: the file of an identifier, or null */
    class_7367<InputStream> method_14405(class_3264 type, class_2960 id);

    /** findResources: every file under namespace/prefix */
    void method_14408(class_3264 type, String namespace, String prefix, class_7664 consumer);

    /** getNamespaces */
    Set<String> method_14406(class_3264 type);

    /** getId */
    String method_14409();

    @Override
    void close();

    /** ResultConsumer */
    interface class_7664 extends BiConsumer<class_2960, class_7367<InputStream>> {
    }
}
