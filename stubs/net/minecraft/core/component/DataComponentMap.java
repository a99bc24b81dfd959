// Stand-in for Minecraft's DataComponentMap: an immutable set of data component values.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public final class DataComponentMap {

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) values.get(type);
    }

    public Set<DataComponentType<?>> keySet() {
        return values.keySet();
    }

    public static final class Builder {

        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
            return this;
        }

        public <T> Builder set(Supplier<? extends DataComponentType<T>> type, @Nullable T value) {
            return set(type.get(), value);
        }

        public DataComponentMap build() {
            return new DataComponentMap(values);
        }
    }
}
