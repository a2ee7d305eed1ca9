// Stand-in for Minecraft's TextureManager (class_1060): the registered textures by id, loaded on registration.
package net.minecraft;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_1060 {
    private static final Logger LOGGER = LoggerFactory.getLogger("TextureManager");
    /** The registered textures; named as the accessor mixin reads it. */
    private final Map<class_2960, class_1044> textures = new HashMap<>();
    private final class_3300 resourceContainer;

    public class_1060(class_3300 resourceContainer) {
        this.resourceContainer = resourceContainer;
    }

    /** registerTexture: loads it; a texture that fails with an I/O error is logged and left out. */
    public void method_4616(class_2960 id, class_1044 texture) {
        try {
            texture.method_4625(resourceContainer);
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture: {}", id, e);
            return;
        }
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** destroyTexture */
    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
