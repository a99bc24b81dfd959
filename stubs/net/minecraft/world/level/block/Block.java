// Stand-in for Minecraft's Block: a block kind with its default state, item, interaction and drops.
package net.minecraft.world.level.block;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {

    private final BlockState defaultState = new BlockState(this);

    /**
     * This stub ignores the properties, unlike Minecraft, which keeps them to shape the block's
     * behaviour.
     */
    public Block(Properties properties) {
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    @Nullable
    @Override
    public Item asItem() {
        // A block without an item gives null in this stub, whereas Minecraft gives the air item.
        return Item.BY_BLOCK.get(this);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
        return InteractionResult.PASS;
    }

    public void neighborChanged(BlockState state, Level level, BlockPos pos) {
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos,
                                           @Nullable BlockEntity blockEntity) {
        ItemStack stack = new ItemStack(state.getBlock());
        if (stack.isEmpty()) {
            return List.of();
        }
        if (blockEntity != null) {
            stack.applyComponents(blockEntity.collectComponents());
        }
        return List.of(stack);
    }

    public static class Properties {

        private Properties() {}

        public static Properties of() {
            return new Properties();
        }
    }
}
