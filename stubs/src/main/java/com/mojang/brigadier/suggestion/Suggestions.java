// Stand-in for Brigadier's Suggestions: a sorted list of completions and the range they cover.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** Completions for one spot of the input, sorted by text ignoring case, without repeats. */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.list = List.copyOf(suggestions);
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    /** No completions, ready at once. */
    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Every suggestion of {@code input} in one list; the range spans all of theirs. */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        Set<Suggestion> union = new LinkedHashSet<>();
        all.forEach(suggestions -> union.addAll(suggestions.list));
        if (union.isEmpty()) {
            return EMPTY;
        }
        return create(input, union);
    }

    /** Sorts {@code suggestions} (made for {@code input}) into one Suggestions. */
    static Suggestions create(String input, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return EMPTY;
        }
        int start = suggestions.stream().mapToInt(s -> s.range().start()).min().orElse(0);
        int end = suggestions.stream().mapToInt(s -> s.range().end()).max().orElse(input.length());
        List<Suggestion> sorted = new ArrayList<>(new LinkedHashSet<>(suggestions));
        sorted.sort(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(StringRange.between(start, end), sorted);
    }
}
