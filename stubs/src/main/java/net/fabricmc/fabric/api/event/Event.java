// Stand-in for Fabric API's Event: listeners kept in phases; the invoker calls them in phase order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;

public class Event<T> {
    public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<class_2960, List<T>> phases = new LinkedHashMap<>();
    private final List<class_2960[]> orderings = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public final T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(class_2960 phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Runs the listeners of {@code first} before those of {@code second}. */
    public synchronized void addPhaseOrdering(class_2960 first, class_2960 second) {
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
        orderings.add(new class_2960[] {first, second});
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        // Phases are sorted so that each ordering's first comes before its second; otherwise
        // they keep the order in which they were first seen.
        List<class_2960> order = new ArrayList<>(phases.keySet());
        for (boolean moved = true; moved; ) {
            moved = false;
            for (class_2960[] pair : orderings) {
                int a = order.indexOf(pair[0]), b = order.indexOf(pair[1]);
                if (a > b) {
                    order.remove(a);
                    order.add(b, pair[0]);
                    moved = true;
                }
            }
        }
        List<T> all = new ArrayList<>();
        order.forEach(phase -> all.addAll(phases.get(phase)));
        invoker = invokerFactory.apply(all.toArray((T[]) Array.newInstance(type, 0)));
    }
}
