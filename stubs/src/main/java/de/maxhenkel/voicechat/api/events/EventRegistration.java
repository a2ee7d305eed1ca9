// Stand-in for Simple Voice Chat's EventRegistration: where plugins register listeners per event class.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> type, Consumer<T> listener);
}
