// Stand-in for FML's ModList (host API, not served by any registry): answers from the set of mods the
// stand-in server was started with.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the host with the ids of the mods it loads. */
    public static void setLoadedMods(Set<String> mods) {
        loaded = mods;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
