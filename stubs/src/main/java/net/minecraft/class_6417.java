// Stand-in for Minecraft's MacWindowUtil (class_6417): there is no macOS dock here, so the icon is only read.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_6417 {
    /** setApplicationIconImage */
    public static void method_41718(class_7367<InputStream> icon) throws IOException {
        icon.get().close();
    }
}
