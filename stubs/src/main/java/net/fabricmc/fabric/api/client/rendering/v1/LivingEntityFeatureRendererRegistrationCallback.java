// Stand-in for Fabric API's LivingEntityFeatureRendererRegistrationCallback, fired for each living entity
// renderer as it is built, so that feature layers can be added to it.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_3887;
import net.minecraft.class_5617;
import net.minecraft.class_583;
import net.minecraft.class_922;

public interface LivingEntityFeatureRendererRegistrationCallback {
    Event<LivingEntityFeatureRendererRegistrationCallback> EVENT = EventFactory.createArrayBacked(
            LivingEntityFeatureRendererRegistrationCallback.class, listeners -> (type, renderer, helper, context) -> {
                for (LivingEntityFeatureRendererRegistrationCallback l : listeners) l.registerRenderers(type, renderer, helper, context);
            });

    void registerRenderers(class_1299<? extends class_1309> entityType, class_922<?, ?> entityRenderer,
                           RegistrationHelper registrationHelper, class_5617.class_5618 context);

    /** Adds feature layers to the renderer being built. */
    interface RegistrationHelper {
        <T extends class_1309> void register(class_3887<T, ? extends class_583<T>> featureRenderer);
    }
}
