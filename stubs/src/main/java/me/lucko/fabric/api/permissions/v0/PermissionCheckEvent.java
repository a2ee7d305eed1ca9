// Stand-in for fabric-permissions-api's PermissionCheckEvent: permission providers answer here; the first non-DEFAULT answer wins.
package me.lucko.fabric.api.permissions.v0;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_2172;

public interface PermissionCheckEvent {
    Event<PermissionCheckEvent> EVENT = EventFactory.createArrayBacked(PermissionCheckEvent.class,
            listeners -> (source, permission) -> {
                for (PermissionCheckEvent l : listeners) {
                    TriState state = l.onPermissionCheck(source, permission);
                    if (state != TriState.DEFAULT) return state;
                }
                return TriState.DEFAULT;
            });

    TriState onPermissionCheck(class_2172 source, String permission);
}
