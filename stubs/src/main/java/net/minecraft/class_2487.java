// Stand-in for Minecraft's NbtCompound (class_2487): named tags; missing keys read as empty or zero.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    final Map<String, class_2520> entries = new LinkedHashMap<>();

    /** put */
    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(key, value);
    }

    /** putString */
    public void method_10582(String key, String value) {
        entries.put(key, new class_2519(value));
    }

    /** putLong */
    public void method_10544(String key, long value) {
        entries.put(key, new class_2503(value));
    }

    /** getKeys */
    public Set<String> method_10541() {
        return entries.keySet();
    }

    /** contains */
    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** getString */
    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 s ? s.value() : "";
    }

    /** getLong */
    public long method_10537(String key) {
        return entries.get(key) instanceof class_2503 l ? l.value() : 0L;
    }

    /** getCompound */
    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getList(key, element type) */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.get(0).method_10711() == type)) {
            return list;
        }
        return new class_2499();
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public String method_10714() {
        // Keys and nested strings are written bare, with no quotes or escapes; Minecraft's SNBT
        // output quotes strings and any key that needs it.
        StringBuilder out = new StringBuilder("{");
        entries.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(v.method_10714()));
        return out.append('}').toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            out.writeByte(e.getValue().method_10711());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
