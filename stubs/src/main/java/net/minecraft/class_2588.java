// Stand-in for Minecraft's TranslatableTextContent (class_2588): a key shown as itself, with its arguments.
package net.minecraft;

public final class class_2588 implements class_7417 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String method_11022() {
        return key;
    }

    public Object[] args() {
        return args;
    }

    @Override
    public String asString() {
        // Minecraft fills arguments into the translated pattern; here they follow the key.
        if (args.length == 0) return key;
        StringBuilder out = new StringBuilder(key);
        for (Object arg : args) out.append(' ').append(arg instanceof class_2561 t ? t.getString() : String.valueOf(arg));
        return out.toString();
    }
}
