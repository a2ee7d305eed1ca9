// Stand-in for Minecraft's AbstractSoundInstance (class_1102): the state of a sound instance. There is no
// sounds.json here, so by default an event's sound set is its own, with no files.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    /** sound: the file picked from the set */
    protected class_1111 field_5444;
    /** category */
    protected final class_3419 field_5447;
    /** id */
    protected final class_2960 field_5448;
    /** volume */
    protected float field_5442 = 1f;
    /** pitch */
    protected float field_5441 = 1f;
    /** relative */
    protected boolean field_18936;
    /** attenuationType */
    protected class_1113.class_1114 field_5440;
    private final class_5819 random;

    protected class_1102(class_2960 id, class_3419 category, class_5819 random) {
        this.field_5448 = id;
        this.field_5447 = category;
        this.random = random;
    }

    @Override
    public class_2960 method_4775() {
        return field_5448;
    }

    @Override
    public class_1146 method_4783(class_1144 manager) {
        class_1146 set = new class_1146(field_5448, null);
        field_5444 = set.method_4887(random);
        return set;
    }

    @Override
    public class_3419 method_4774() {
        return field_5447;
    }

    @Override
    public float method_4781() {
        return field_5442;
    }

    @Override
    public float method_4782() {
        return field_5441;
    }
}
