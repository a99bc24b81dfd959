// Stand-in for NeoForge's BlockCapability: one instance per name, answered by providers registered per block entity type.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {

    private static final Map<ResourceLocation, BlockCapability<?, ?>> ALL = new LinkedHashMap<>();

    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers =
            new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    @SuppressWarnings("unchecked")
    private static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (BlockCapability<T, C>) ALL.computeIfAbsent(name,
                key -> new BlockCapability<>(key, typeClass, contextClass));
    }

    public static List<BlockCapability<?, ?>> getAll() {
        return List.copyOf(ALL.values());
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    @SuppressWarnings("unchecked")
    void register(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        providers.computeIfAbsent(type, key -> new ArrayList<>())
                .add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity,
                           C context) {
        if (blockEntity == null) {
            blockEntity = level.getBlockEntity(pos);
        }
        // This stub gives null when there is no block entity, whereas NeoForge also asks providers
        // registered for the block itself.
        if (blockEntity == null) {
            return null;
        }
        for (ICapabilityProvider<BlockEntity, C, T> provider : providers.getOrDefault(blockEntity.getType(), List.of())) {
            T value = provider.getCapability(blockEntity, context);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
