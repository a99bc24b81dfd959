// Stand-in for Minecraft's Registry: values by id and ids by value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {

    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.put(id, value);
        return value;
    }

    /**
     * A repeated id is overwritten here; Minecraft's registries reject a duplicate key.
     */
    private void put(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Nullable
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Nullable
    public T get(ResourceLocation id) {
        return byId.get(id);
    }
}
