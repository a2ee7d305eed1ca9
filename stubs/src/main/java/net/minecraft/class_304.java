// Stand-in for Minecraft's KeyBinding (class_304): a named key that is held while its key is down.
package net.minecraft;

public class class_304 {
    /** Every key binding made, so that a key press reaches them. */
    static final java.util.List<class_304> ALL = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final String translationKey;
    private final String category;
    private int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
        ALL.add(this);
    }

    /** isPressed */
    public boolean method_1434() {
        return pressed;
    }

    /** The key code this binding listens to. */
    public int code() {
        return code;
    }

    /** Called by the client when its key goes down or up. */
    public void setPressed(boolean down) {
        pressed = down;
    }

    /** Called by the client for a press that no screen took. */
    public void onPress() {
        timesPressed++;
    }

    /** wasPressed: takes one press not yet handled */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
