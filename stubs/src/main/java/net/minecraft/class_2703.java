// Stand-in for Minecraft's PlayerListS2CPacket (class_2703): adds players to the tab list (with their skin's
// textures property) or updates their names.
package net.minecraft;

import com.mojang.authlib.properties.Property;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class class_2703 implements class_2596 {
    /** textures: the value of the profile's "textures" property, "" when it has none. */
    public record Entry(UUID id, String name, class_2561 displayName, String textures) {
    }

    private final EnumSet<class_5893> actions;
    private final List<Entry> entries = new ArrayList<>();

    public class_2703(EnumSet<class_5893> actions, Collection<class_3222> players) {
        this.actions = actions;
        for (class_3222 p : players) {
            String textures = p.method_7334().getProperties().get("textures").stream().findFirst().map(Property::value).orElse("");
            entries.add(new Entry(p.method_5667(), p.method_7334().getName(), p.method_14206(), textures));
        }
    }

    /** entryFromPlayer: adds the players with their list names */
    public static class_2703 method_43886(Collection<class_3222> players) {
        return new class_2703(EnumSet.of(class_5893.field_29136, class_5893.field_29139), players);
    }

    public class_2703(class_2540 buf) {
        actions = EnumSet.noneOf(class_5893.class);
        for (int n = buf.readByte(); n > 0; n--) actions.add(class_5893.values()[buf.readByte()]);
        for (int n = buf.readInt(); n > 0; n--) {
            UUID id = class_4844.field_48453.decode(buf);
            String name = buf.method_19772();
            String json = buf.method_19772();
            entries.add(new Entry(id, name, json.isEmpty() ? null : class_2561.class_2562.method_10877(json, null), buf.method_19772()));
        }
    }

    @Override
    public void write(class_2540 buf) {
        buf.writeByte(actions.size());
        actions.forEach(a -> buf.writeByte(a.ordinal()));
        buf.writeInt(entries.size());
        for (Entry e : entries) {
            class_4844.field_48453.encode(buf, e.id());
            buf.method_10814(e.name());
            buf.method_10814(e.displayName() == null ? "" : class_2561.class_2562.method_10867(e.displayName(), null));
            buf.method_10814(e.textures());
        }
    }

    public EnumSet<class_5893> actions() {
        return actions;
    }

    public List<Entry> entries() {
        return entries;
    }

    /** PlayerListS2CPacket.Action */
    public enum class_5893 {
        /** ADD_PLAYER */
        field_29136,
        /** UPDATE_DISPLAY_NAME */
        field_29139
    }
}
