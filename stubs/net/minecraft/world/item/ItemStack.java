// Stand-in for Minecraft's ItemStack: an item with its data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack((ItemLike) null);

    @Nullable
    private final Item item;
    /**
     * Starts empty rather than with the item's default components, so get gives null for anything
     * not set on this stack, unlike Minecraft's stack, which falls back to its item's defaults.
     */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(@Nullable ItemLike item) {
        this.item = item == null ? null : item.asItem();
    }

    public boolean isEmpty() {
        return item == null;
    }

    @Nullable
    public Item getItem() {
        return item;
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item);
        copy.components.putAll(components);
        return copy;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    @Nullable
    public <T> T get(Supplier<? extends DataComponentType<T>> type) {
        return get(type.get());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        if (isEmpty()) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Nullable
    public <T> T set(Supplier<? extends DataComponentType<T>> type, @Nullable T value) {
        return set(type.get(), value);
    }

    @SuppressWarnings("unchecked")
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        components.forEach((type, value) -> builder.set((DataComponentType<Object>) type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    public void applyComponents(DataComponentMap map) {
        for (DataComponentType<?> type : map.keySet()) {
            set((DataComponentType<Object>) type, map.get(type));
        }
    }
}
