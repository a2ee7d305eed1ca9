// Stand-in for Minecraft's SoundManager (class_1144): there is no audio; playing a sound logs its id,
// category, volume and pitch.
package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_1144 {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");

    /** play */
    public void method_4873(class_1113 sound) {
        sound.method_4783(this);
        LOGGER.info("[SOUND] {} ({}, volume {}, pitch {})", sound.method_4775(), sound.method_4774().method_14840(),
                sound.method_4781(), sound.method_4782());
    }
}
