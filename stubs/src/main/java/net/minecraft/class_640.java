// Stand-in for Minecraft's PlayerListEntry (class_640): a player in the tab list, drawn with the skin its profile names.
package net.minecraft;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class class_640 {
    private final GameProfile profile;
    private class_2561 displayName;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    /** getProfile */
    public GameProfile method_2966() {
        return profile;
    }

    /** getDisplayName */
    public class_2561 method_2971() {
        return displayName;
    }

    /** setDisplayName */
    public void method_2962(class_2561 name) {
        displayName = name;
    }

    /** getLatency: loopback answers at once */
    public int method_2959() {
        return 0;
    }

    /**
     * getSkinTextures: the skin at the link in the profile's textures, named skins/ and the name-based UUID of
     * that link; the default skin when the profile has none
     */
    public class_8685 method_52810() {
        for (Property textures : profile.getProperties().get("textures")) {
            String json = new String(Base64.getDecoder().decode(textures.value()), StandardCharsets.UTF_8);
            String url = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
            return new class_8685(class_2960.method_60656("skins/" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8))));
        }
        return new class_8685(class_2960.method_60656("textures/entity/player/wide/steve.png"));
    }

    /** getGameMode */
    public class_1934 method_2958() {
        return class_1934.field_9215;
    }
}
