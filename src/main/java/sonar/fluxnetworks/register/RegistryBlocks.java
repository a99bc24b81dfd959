/*
 * Registers the addon's two device blocks under the mod id. The flux point is created with energy
 * state 0, the same state RegistryBlockEntityTypes hardcodes for its point type.
 */
package sonar.fluxnetworks.register;

import dev.yhh.fluxnetworksultimateaddon.FluxNetworksUltimateAddon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.common.block.UltimateFluxPointBlock;
import sonar.fluxnetworks.common.block.UltimateFluxStorageBlock;

public final class RegistryBlocks {

    /**
     * Holds suppliers only; no block exists until this register is processed on a mod event bus.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(BuiltInRegistries.BLOCK, FluxNetworksUltimateAddon.MOD_ID);

    /**
     * Built with default block properties and nothing else configured.
     */
    public static final DeferredHolder<Block, UltimateFluxStorageBlock> ULTIMATE_FLUX_STORAGE =
            BLOCKS.register("ultimate_flux_storage", () -> new UltimateFluxStorageBlock(Block.Properties.of()));

    /** The point of energy state 0, the only state there is. */
    public static final DeferredHolder<Block, UltimateFluxPointBlock> ULTIMATE_FLUX_POINT =
            BLOCKS.register("ultimate_flux_point", () -> new UltimateFluxPointBlock(0, Block.Properties.of()));

    private RegistryBlocks() {}
}
