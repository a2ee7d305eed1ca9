// Stand-in for FTB Library's PlayerDisplayNameCallback: a Fabric event whose listeners each turn the name so far into a new one.
package dev.ftb.mods.ftblibrary.fabric;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1657;
import net.minecraft.class_2561;

public interface PlayerDisplayNameCallback {
    /** The listeners run in order, each getting the name the one before returned. */
    Event<PlayerDisplayNameCallback> EVENT = EventFactory.createArrayBacked(PlayerDisplayNameCallback.class,
            listeners -> (player, name) -> {
                for (PlayerDisplayNameCallback l : listeners) name = l.modifyDisplayName(player, name);
                return name;
            });

    class_2561 modifyDisplayName(class_1657 player, class_2561 current);
}
