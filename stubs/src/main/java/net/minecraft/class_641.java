// Stand-in for Minecraft's ServerList (class_641): the saved servers; this host keeps none.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_641 {
    private final List<class_642> servers = new ArrayList<>();

    public class_641(class_310 client) {
    }

    /** loadFile: there is no servers.dat here, so the list stays empty */
    public void method_2981() {
        servers.clear();
    }

    /** size */
    public int method_2984() {
        return servers.size();
    }

    /** get */
    public class_642 method_2982(int index) {
        return servers.get(index);
    }
}
