/*
 * Places the Test Engine block and tags its stacks with an "authorized" boolean in NBT.
 * createAuthorizedStack writes the flag, isAuthorized reads it, and the tooltip uses that result
 * to choose a green or red line before adding a usage line.
 */
package sonar.fluxnetworks.common.item;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import sonar.fluxnetworks.register.RegistryItems;

/**
 * Block item for the Test Engine. Stacks carry an {@code authorized} NBT flag, set by
 * {@link #createAuthorizedStack()}.
 */
@ParametersAreNonnullByDefault
public final class TestEngineItem extends BlockItem {

    public TestEngineItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Makes a one-item stack of the registered Test Engine and creates its tag when none exists,
     * so the flag is always stored.
     */
    public static ItemStack createAuthorizedStack() {
        ItemStack stack = new ItemStack(RegistryItems.TEST_ENGINE.get());
        stack.getOrCreateTag().putBoolean("authorized", true);
        return stack;
    }

    public static boolean isAuthorized(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        // A stack with no tag counts as unauthorized, and getBoolean also returns false when the
        // key is missing, so stacks made any other way read false.
        return tag != null && tag.getBoolean("authorized");
    }

    @Override
    public void appendHoverText(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        boolean authorized = isAuthorized(stack);
        tooltip.add(Component.translatable(authorized
                ? "tooltip.fluxnetworks.test_engine.authorized"
                : "tooltip.fluxnetworks.test_engine.unauthorized")
                .withStyle(authorized ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.translatable("tooltip.fluxnetworks.test_engine.usage").withStyle(ChatFormatting.GRAY));
        // Super runs last, so any inherited tooltip lines come after the authorization and usage
        // lines.
        super.appendHoverText(stack, level, tooltip, flag);
    }
}
