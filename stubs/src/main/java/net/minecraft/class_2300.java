// Stand-in for Minecraft's EntitySelector (class_2300): a player name or @p, @s, @a, @r, resolved against the online players.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record class_2300(String target) {
    /** Whether the selector can match more than one player. */
    public boolean many() {
        return target.equals("@a");
    }

    /** getPlayers */
    public List<class_3222> method_9813(class_2168 source) throws CommandSyntaxException {
        List<class_3222> online = source.method_9211().method_3760().method_14571();
        List<class_3222> found = new ArrayList<>();
        switch (target) {
            case "@a" -> found.addAll(online);
            case "@s" -> {
                if (source.method_44023() != null) found.add(source.method_44023());
            }
            case "@p", "@r" -> {
                if (source.method_44023() != null && target.equals("@p")) found.add(source.method_44023());
                else if (!online.isEmpty()) found.add(online.get(target.equals("@r") ? (int) (Math.random() * online.size()) : 0));
            }
            default -> online.stream().filter(p -> p.method_7334().getName().equalsIgnoreCase(target)).findFirst().ifPresent(found::add);
        }
        return Collections.unmodifiableList(found);
    }
}
