/*
 * Registers the addon's block entity types: one for the ultimate storage, plus an array of flux
 * point types indexed by energy state. The array's single entry builds points of state 0, matching
 * the one point block. Each type's supplier looks up its block holder, so it must run after blocks
 * are registered.
 */
package sonar.fluxnetworks.register;

import dev.yhh.fluxnetworksultimateaddon.FluxNetworksUltimateAddon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.common.device.TileUltimateFluxPoint;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;

public final class RegistryBlockEntityTypes {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, FluxNetworksUltimateAddon.MOD_ID);

    /**
     * build(null) attaches no data fixer type; the factory is the storage's (pos, state)
     * constructor.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileUltimateFluxStorage>> ULTIMATE_FLUX_STORAGE =
            BLOCK_ENTITY_TYPES.register("ultimate_flux_storage", () -> BlockEntityType.Builder.of(
                    TileUltimateFluxStorage::new, RegistryBlocks.ULTIMATE_FLUX_STORAGE.get()).build(null));

    /**
     * One type per energy state, indexed by the state.
     */
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileUltimateFluxPoint>>[] ULTIMATE_FLUX_POINTS =
            new DeferredHolder[] {
                    BLOCK_ENTITY_TYPES.register("ultimate_flux_point", () -> BlockEntityType.Builder.of(
                            (pos, state) -> new TileUltimateFluxPoint(0, pos, state),
                            RegistryBlocks.ULTIMATE_FLUX_POINT.get()).build(null))
            };

    /**
     * Holder of static registrations only.
     */
    private RegistryBlockEntityTypes() {}
}
