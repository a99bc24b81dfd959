// Stand-in for Draconic Evolution's mod class: registers the energy pylon and core and the pylon's capabilities.
package com.brandon3055.draconicevolution;

import com.brandon3055.brandonscore.capability.CapabilityOP;
import com.brandon3055.draconicevolution.blocks.tileentity.TileEnergyCore;
import com.brandon3055.draconicevolution.blocks.tileentity.TileEnergyPylon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DraconicEvolution {

    public static final String MODID = "draconicevolution";

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, MODID);
    private static final DeferredRegister<BlockEntityType<?>> TILES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, MODID);

    public static final DeferredHolder<Block, Block> ENERGY_PYLON =
            BLOCKS.register("energy_pylon", () -> new TileBlock(TileEnergyPylon::new));
    public static final DeferredHolder<Block, Block> ENERGY_CORE =
            BLOCKS.register("energy_core", () -> new TileBlock(TileEnergyCore::new));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileEnergyPylon>> PYLON_TILE =
            TILES.register("energy_pylon", () -> BlockEntityType.Builder.of(TileEnergyPylon::new, ENERGY_PYLON.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileEnergyCore>> CORE_TILE =
            TILES.register("energy_core", () -> BlockEntityType.Builder.of(TileEnergyCore::new, ENERGY_CORE.get()).build(null));

    public DraconicEvolution(IEventBus modBus) {
        BLOCKS.register(modBus);
        TILES.register(modBus);
        modBus.addListener(RegisterCapabilitiesEvent.class, event -> {
            event.registerBlockEntity(CapabilityOP.BLOCK, PYLON_TILE.get(), (pylon, side) -> pylon.opAdapter);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, PYLON_TILE.get(), (pylon, side) -> pylon.opAdapter);
        });
    }

    private static final class TileBlock extends Block implements EntityBlock {

        private final BlockEntityType.BlockEntitySupplier<?> factory;

        private TileBlock(BlockEntityType.BlockEntitySupplier<?> factory) {
            super(Properties.of());
            this.factory = factory;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return factory.create(pos, state);
        }
    }
}
