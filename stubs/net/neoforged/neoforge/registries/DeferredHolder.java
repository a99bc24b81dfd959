// Stand-in for NeoForge's DeferredHolder: the registry entry of an id, available once registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {

    private final Registry<R> registry;
    private final ResourceLocation id;

    DeferredHolder(Registry<R> registry, ResourceLocation id) {
        this.registry = registry;
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R value = registry.get(id);
        if (value == null) {
            // Unregistered ids throw IllegalStateException here; NeoForge's DeferredHolder throws
            // NullPointerException.
            throw new IllegalStateException("Registry entry not present: " + id);
        }
        return (T) value;
    }
}
