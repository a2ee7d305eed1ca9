// Stand-in for Minecraft's Registries (class_7923): the static registries the project looks into.
package net.minecraft;

public final class class_7923 {
    private class_7923() {
    }

    /** SOUND_EVENT: the sound events {@link class_3417} declares. */
    public static final class_2370<class_3414> field_41172 = new class_2370<>() {
        @Override
        public class_3414 method_10223(class_2960 id) {
            class_3417.bootstrap();
            return super.method_10223(id);
        }

        @Override
        public boolean method_10250(class_2960 id) {
            class_3417.bootstrap();
            return super.method_10250(id);
        }
    };

    /**
     * ITEM: the items {@link class_1802} declares, "minecraft:air" for unknown ids. The stand-in
     * can't list every vanilla item, so any other id in the minecraft namespace is taken for one and
     * registered on its first look-up; ids of other namespaces are only known when registered.
     */
    public static final class_2348<class_1792> field_41178 = new class_2348<>(class_2960.method_60656("air")) {
        @Override
        public synchronized class_1792 method_10223(class_2960 id) {
            vanilla(id);
            return super.method_10223(id);
        }

        @Override
        public synchronized class_2960 method_10221(class_1792 entry) {
            vanilla(null);
            return super.method_10221(entry);
        }

        @Override
        public synchronized boolean method_10250(class_2960 id) {
            vanilla(id);
            return super.method_10250(id);
        }

        private void vanilla(class_2960 id) {
            if (class_1802.field_8162 == null) return; // the declared items register first
            if (id != null && id.method_12836().equals("minecraft") && !super.method_10250(id)) add(id, new class_1792());
        }
    };
}
