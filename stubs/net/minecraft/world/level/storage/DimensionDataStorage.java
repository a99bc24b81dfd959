// Stand-in for Minecraft's DimensionDataStorage: one saved data instance per name.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {

    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            // This stub only constructs and never loads saved data, as Minecraft does.
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return (T) data;
    }
}
