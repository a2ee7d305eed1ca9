/*
 * Draws the tab list in-process for five players while the server's tab extras are set, then
 * checks the recorded draws. The drawing context keeps each draw with its position, width, colour
 * and text. The card is taken to be the widest draw in the card colour, and each player name must
 * lie inside the card's horizontal span.
 */
package dev.bakumon.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.bakumon.core.TabExtrasPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_640;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tab card as the player list draws it while the server's tab extras are in: in-process, since the player list
 * hooks name methods the stand-in list doesn't have.
 */
class TabRendererTest {
    @TempDir
    Path dir;

    @Test
    void fivePlayersAtTheDefaultSizeStayInsideTheCard() {
        FabricLoader.load(EnvType.CLIENT, dir);
        class_310 client = new class_310(dir);
        // The extras must be in place before rendering, as they would be once the server had sent
        // them.
        ClientMeta.tabExtras(new TabExtrasPayload(List.of(), 0, List.of(), 200, 5, 100, 1000, ""));
        List<class_640> entries = Stream.of("Alice", "Bob", "Carol", "Dave", "Erin")
                .map(name -> new class_640(new GameProfile(UUID.randomUUID(), name))).toList();
        class_332 context = new class_332(client, null);
        TabRenderer.render(context, context.method_51421(), entries, 5, 0, 1);

        // Takes the widest draw of that colour, so smaller pieces drawn in the same colour can't
        // stand in for the card.
        class_332.Drawn card = context.drawn.stream().filter(d -> d.color() == 0xB80C0B12)
                .max((a, b) -> a.w() - b.w()).orElseThrow();
        List<class_332.Drawn> names = context.drawn.stream().filter(d -> d.text().matches("Alice|Bob|Carol|Dave|Erin")).toList();
        // All five names must have been drawn before their bounds are worth checking.
        assertEquals(5, names.size());
        for (class_332.Drawn name : names) {
            // Only x is checked: a name's left edge and right edge must both stay within the card.
            assertTrue(name.x() >= card.x() && name.x() + name.w() <= card.x() + card.w(), name + " outside " + card);
        }
    }
}
