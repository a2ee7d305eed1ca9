/*
 * Imports cosmetic folders that each hold a readable model and a cosmetic.json that varies, then
 * inspects the defs and the per-id problem reports. The tests cover how a rarity is stored, how
 * clashing or unreadable ids are resolved, and which fields of a folder are reported as
 * unreadable. Reports are keyed by the id a folder ends up with, and that key can be present even
 * when the folder produced no def.
 */
package dev.bakumon.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The importer's rules for what a cosmetic's folder declares. */
class BundleImporterTest {
    @TempDir
    Path dir;

    @Test
    void knownRarityIsStoredAsItsTierAndAnUnknownOneReportedAndKept() throws Exception {
        bundle("halo", "Rare");
        bundle("wings", "mythic");
        BundleImporter.Result result = BundleImporter.importDirectory(dir);

        // The capitalised Rare is stored as tier A, while mythic isn't a known rarity and is kept
        // as written.
        assertEquals(List.of("A", "mythic"), result.defs.stream().map(def -> def.rarity).toList());
        // A known rarity adds nothing about rarity to its folder's report.
        assertFalse(String.join("\n", result.reports.get("halo")).contains("rarity"));
        assertTrue(result.reports.get("wings").contains("PROBLEM: rarity \"mythic\" isn't one of " + CosmeticDef.RARITIES));
    }

    @Test
    void everyFolderKeepsItsOwnIdAndReportWhateverItsCosmeticJsonHolds() throws Exception {
        // Folder a's model is then overwritten with a JSON that has no geometry, so that folder
        // fails on its model.
        Files.writeString(folder("a", "{\"id\":\"halo\"}").resolve("model.geo.json"), "{}");
        folder("b", "{\"id\":\"halo_2\"}");
        folder("c", "{\"id\":\"halo\"}");
        folder("d", "{\"id\":{},\"states\":[\"fly\"],\"particles\":{}}");
        BundleImporter.Result result = BundleImporter.importDirectory(dir);

        // Folder a gives no def but its report stays under halo. b keeps halo_2, so c's duplicate
        // halo becomes halo_3. d's id isn't a string, so d falls back to its folder name.
        assertEquals(List.of("halo_2", "halo_3", "d"), result.defs.stream().map(def -> def.id).toList());
        assertTrue(String.join("\n", result.reports.get("halo")).contains("model.geo.json can't be read"));
        String d = String.join("\n", result.reports.get("d"));
        // An unreadable states or particles field is reported, but d still yields a def.
        assertTrue(d.contains("states can't be read") && d.contains("particles can't be read"), d);
    }

    private void bundle(String id, String rarity) throws Exception {
        folder(id, "{\"rarity\":\"" + rarity + "\"}");
    }

    private Path folder(String name, String cosmeticJson) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(name));
        // Every folder gets the same minimal readable model, so only cosmetic.json differs between
        // cases.
        Files.writeString(folder.resolve("model.geo.json"), "{\"minecraft:geometry\":[{\"bones\":[]}]}");
        Files.writeString(folder.resolve("cosmetic.json"), cosmeticJson);
        return folder;
    }
}
