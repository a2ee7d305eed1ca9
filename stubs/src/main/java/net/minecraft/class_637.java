// Stand-in for Minecraft's ClientCommandSource (class_637): player names offered for completion, with
// the chat suggestions the server adds (printed after each change, as the client start prints chat).
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class class_637 {
    private final class_634 networkHandler;
    /** chatSuggestions */
    private final Set<String> field_39794 = new LinkedHashSet<>();

    public class_637(class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    /** getPlayerNames */
    public Collection<String> method_9262() {
        Set<String> names = new LinkedHashSet<>();
        networkHandler.method_2880().forEach(entry -> names.add(entry.method_2966().getName()));
        return names;
    }

    /** onChatSuggestions */
    public void method_44765(class_7597.class_7598 action, java.util.List<String> suggestions) {
        if (action == class_7597.class_7598.field_39802) field_39794.addAll(suggestions);
        else field_39794.removeAll(suggestions);
        org.slf4j.LoggerFactory.getLogger("Minecraft").info("[CHAT SUGGESTIONS] " + field_39794);
    }
}
