// Stand-in for Fabric API's WorldRenderContext: what a world render listener is handed.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_9779;

public interface WorldRenderContext {
    class_4184 camera();

    class_9779 tickCounter();
}
