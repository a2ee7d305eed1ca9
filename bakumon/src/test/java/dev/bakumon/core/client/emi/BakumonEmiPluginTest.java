/*
 * Sends an emi_info effect from the server console to a client start and waits for the client's
 * EMI reload line. The first page lists one known item, one unknown id and one malformed id; the
 * second page lists only an unknown item.
 */
package dev.bakumon.core.client.emi;

import dev.bakumon.Start;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shop pages a server sends as the fx emi_info, as the EMI stand-in of a client start holds them. */
class BakumonEmiPluginTest {
    @TempDir
    Path dir;

    @Test
    void pagesBecomeShopRecipesAndPagesOfUnknownItemsAreDropped() throws Exception {
        Path srv = Files.createDirectories(dir.resolve("srv"));
        try (Start server = Start.server(srv); Start alice = Start.client(Files.createDirectories(dir.resolve("alice")), srv, "Alice")) {
            server.type("bakumon fx send Alice {\"type\":\"emi_info\",\"pages\":["
                    + "{\"id\":\"Weapons Shop!\",\"items\":[\"minecraft:trident\",\"nope:thing\",\"Not An Id\"],\"lines\":[\"Sharp\"]},"
                    + "{\"id\":\"ghost\",\"items\":[\"nope:nothing\"],\"lines\":[\"Gone\"]}]}").await("Sent 1 effect\\(s\\) to 1 player\\(s\\)\\.");
            // Only the trident survives and the ghost page is dropped. The page id "Weapons Shop!"
            // becomes the path weapons_shop_: it is lowercased, and the space and the ! both
            // become underscores.
            alice.await("Reloaded with 1 recipe\\(s\\): \\[bakumon-core:/weapons_shop_ \\[EmiStack\\[1 minecraft:trident\\]\\]\\]$");
        }
    }
}
