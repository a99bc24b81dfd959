/*
 * A shaped crafting recipe whose result carries over the energy stored in its input stacks.
 * assemble first builds the normal shaped output, then gathers the "energy" long from the FluxData
 * tag of every filled slot. It combines them with StorageEnergyAggregation.sum and writes the
 * result into the output's FluxData. For an ultimate storage block it also stores an encoded state
 * and an energy string. FluxConfig and networkID are then copied from the first energy-carrying
 * stack.
 */
package sonar.fluxnetworks.common.crafting;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Block;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.block.UltimateFluxStorageBlock;
import sonar.fluxnetworks.common.device.energy.container.BigNumberStateCodec;

public class FluxStorageRecipe extends ShapedRecipe {

    public FluxStorageRecipe(ResourceLocation idIn, String groupIn, CraftingBookCategory category, int recipeWidthIn, int recipeHeightIn, NonNullList<Ingredient> recipeItemsIn, ItemStack recipeOutputIn) {
        super(idIn, groupIn, category, recipeWidthIn, recipeHeightIn, recipeItemsIn, recipeOutputIn);
    }

    /**
     * Copies each field of an existing shaped recipe; the result item is read with
     * RegistryAccess.EMPTY.
     */
    public FluxStorageRecipe(@Nonnull ShapedRecipe recipe) {
        super(recipe.getId(),
                recipe.getGroup(),
                recipe.category(), recipe.getRecipeWidth(), recipe.getRecipeHeight(), recipe.getIngredients(),
                recipe.getResultItem(RegistryAccess.EMPTY)
        );
    }

    @Nonnull
    @Override
    public ItemStack assemble(@Nonnull CraftingContainer container, @Nonnull RegistryAccess registryAccess) {
        ItemStack stack = super.assemble(container, registryAccess);
        List<ItemStack> storages = new ArrayList<>();
        List<Long> values = new ArrayList<>();
        // Slots are scanned in index order, so storages.get(0) later is the lowest-index match.
        for (int i = 0; i < container.getContainerSize(); ++i) {
            ItemStack s = container.getItem(i);
            if (!s.isEmpty()) {
                CompoundTag nbt = s.getTagElement("FluxData");
                // A stack counts only if its FluxData holds an "energy" key; one with FluxData but
                // no energy is ignored for both summing and settings.
                if (nbt != null && nbt.contains("energy")) {
                    storages.add(s);
                    values.add(nbt.getLong("energy"));
                }
            }
        }
        // With no energy-carrying input the plain shaped result is returned untouched.
        if (storages.isEmpty()) {
            return stack;
        }
        // The collected longs become one BigNumber, whose long form is written back as "energy".
        BigNumber value = StorageEnergyAggregation.sum(values);
        CompoundTag tag = stack.getOrCreateTagElement("FluxData");
        tag.putLong("energy", value.getEnergyStoredLong());
        // The extra deflated state and energy string are written only when the output item's block
        // is an UltimateFluxStorageBlock.
        if (Block.byItem(stack.getItem()) instanceof UltimateFluxStorageBlock) {
            tag.putByteArray("container_state_deflated", BigNumberStateCodec.encode(value));
            tag.putString("energy_symbol", value.getEnergy().toString());
        }
        // Settings come from this first storage alone; those on any later storage are dropped.
        ItemStack left = storages.get(0);
        CompoundTag parametersTag = left.getTagElement("FluxConfig");
        if (parametersTag != null) {
            // A copy is put so the output does not share the input stack's tag.
            stack.getOrCreateTag().put("FluxConfig", parametersTag.copy());
        }
        CompoundTag dataTag = left.getTagElement("FluxData");
        if (dataTag != null && dataTag.contains("networkID")) {
            tag.putInt("networkID", dataTag.getInt("networkID"));
        }
        return stack;
    }

    @Nonnull
    @Override
    public RecipeSerializer<?> getSerializer() {
        return FluxStorageRecipeSerializer.INSTANCE;
    }
}
