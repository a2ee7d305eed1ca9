// Stand-in for Minecraft's ClientCommandSource (class_637): the chat suggestions the server adds, printed
// after each change as the client start prints chat.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_637 {
    /** chatSuggestions */
    private final Set<String> field_39794 = new LinkedHashSet<>();

    /** onChatSuggestions */
    public void method_44765(class_7597.class_7598 action, java.util.List<String> suggestions) {
        if (action == class_7597.class_7598.field_39802) field_39794.addAll(suggestions);
        else field_39794.removeAll(suggestions);
        org.slf4j.LoggerFactory.getLogger("Minecraft").info("[CHAT SUGGESTIONS] " + field_39794);
    }
}
