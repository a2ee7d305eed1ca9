// Stand-in for Minecraft's ResourcePackManager (class_3283): keeps its providers, the profiles they offered
// at the last scan, and the ordered list of enabled ones (bottom first; required packs are always on).
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class class_3283 {
    /** providers */
    private final Set<class_3285> field_14227;
    private Map<String, class_3288> profiles = Map.of();
    private List<class_3288> enabled = List.of();

    public class_3283(class_3285... providers) {
        this.field_14227 = new LinkedHashSet<>(Arrays.asList(providers));
    }

    /** scanPacks: asks every provider again; enabled packs that are gone drop out, required ones come in */
    public void method_14445() {
        List<String> wasEnabled = List.copyOf(method_29210());
        Map<String, class_3288> found = new TreeMap<>();
        for (class_3285 provider : field_14227) {
            provider.method_14453(profile -> found.putIfAbsent(profile.id(), profile));
        }
        profiles = found;
        List<class_3288> list = new ArrayList<>();
        for (String id : wasEnabled) {
            if (found.containsKey(id)) list.add(found.get(id));
        }
        for (class_3288 profile : found.values()) {
            if (!profile.required() || list.contains(profile)) continue;
            if (profile.position() == class_3288.class_3289.field_14281) list.add(0, profile);
            else list.add(profile);
        }
        enabled = list;
    }

    /** getIds: the ids of every profile found at the last scan */
    public Collection<String> method_29206() {
        return profiles.keySet();
    }

    /** getEnabledIds: bottom first */
    public Collection<String> method_29210() {
        return enabled.stream().map(class_3288::id).toList();
    }

    /** enable: puts a known, disabled profile on top; true if that changed anything */
    public boolean method_49427(String id) {
        class_3288 profile = profiles.get(id);
        if (profile == null || enabled.contains(profile)) return false;
        List<class_3288> list = new ArrayList<>(enabled);
        list.add(profile);
        enabled = list;
        return true;
    }

    /** disable: true if the profile was enabled */
    public boolean method_49428(String id) {
        class_3288 profile = profiles.get(id);
        if (profile == null || !enabled.contains(profile)) return false;
        List<class_3288> list = new ArrayList<>(enabled);
        list.remove(profile);
        enabled = list;
        return true;
    }

    /** Opens the enabled packs, bottom first, for a resource reload. */
    public List<class_3262> openEnabled() {
        return enabled.stream().map(class_3288::open).toList();
    }
}
