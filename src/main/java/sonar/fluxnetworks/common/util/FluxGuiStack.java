package sonar.fluxnetworks.common.util;

import net.minecraft.world.item.ItemStack;

import sonar.fluxnetworks.register.RegistryItems;

/**
 * Item stacks that stand for the addon's devices in screens and lists; callers copy them.
 */
public final class FluxGuiStack {

    public static final ItemStack ULTIMATE_STORAGE = new ItemStack(RegistryItems.ULTIMATE_FLUX_STORAGE.get());
    public static final ItemStack FLUX_POINT = new ItemStack(RegistryItems.ULTIMATE_FLUX_POINT.get());

    private FluxGuiStack() {}
}
