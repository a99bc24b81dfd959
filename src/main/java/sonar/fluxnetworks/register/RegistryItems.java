/*
 * Registers a plain block item for each of the two device blocks, so they can be held and placed.
 */
package sonar.fluxnetworks.register;

import dev.yhh.fluxnetworksultimateaddon.FluxNetworksUltimateAddon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RegistryItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, FluxNetworksUltimateAddon.MOD_ID);

    /**
     * The block holder is resolved inside the supplier, which runs when items are registered,
     * after blocks.
     */
    public static final DeferredHolder<Item, BlockItem> ULTIMATE_FLUX_STORAGE = ITEMS.register("ultimate_flux_storage",
            () -> new BlockItem(RegistryBlocks.ULTIMATE_FLUX_STORAGE.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> ULTIMATE_FLUX_POINT = ITEMS.register("ultimate_flux_point",
            () -> new BlockItem(RegistryBlocks.ULTIMATE_FLUX_POINT.get(), new Item.Properties()));

    /**
     * Holder of static registrations only.
     */
    private RegistryItems() {}
}
