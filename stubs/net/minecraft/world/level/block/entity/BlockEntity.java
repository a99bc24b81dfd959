// Stand-in for Minecraft's BlockEntity: positioned data of a block, saved to tags and carried by item components.
package net.minecraft.world.level.block.entity;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {

    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private final BlockState blockState;
    @Nullable
    protected Level level;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /**
     * This stub does nothing here, whereas Minecraft marks the chunk as needing a save.
     */
    public void setChanged() {
    }

    /**
     * This stub leaves this empty, whereas NeoForge clears cached capability lookups at this
     * position.
     */
    public void invalidateCapabilities() {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(DataComponentInput componentInput) {
    }

    public DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    public void applyComponentsFromItemStack(ItemStack stack) {
        DataComponentMap components = stack.getComponents();
        applyImplicitComponents(new DataComponentInput() {
            @Nullable
            @Override
            public <T> T get(DataComponentType<T> type) {
                return components.get(type);
            }
        });
    }

    public interface DataComponentInput {

        @Nullable
        <T> T get(DataComponentType<T> type);

        @Nullable
        default <T> T get(Supplier<? extends DataComponentType<T>> type) {
            return get(type.get());
        }

        default <T> T getOrDefault(Supplier<? extends DataComponentType<T>> type, T defaultValue) {
            T value = get(type);
            return value != null ? value : defaultValue;
        }
    }
}
