/*
 * Static initialisation runs once, on first use of the class. It builds one mod event bus,
 * constructs the addon and a second mod on it, registers the receiver block and its type, and
 * attaches a listener that exposes the receiver's four fields as capabilities. Each instance then
 * owns its own server, level and network. Its helpers place blocks in that level, join flux
 * devices to that network and advance the server one tick at a time.
 */
package sonar.fluxnetworks;

import java.math.BigInteger;

import com.brandon3055.draconicevolution.DraconicEvolution;

import dev.yhh.fluxnetworksultimateaddon.FluxNetworksUltimateAddon;

import example.UltimateExample;

import mekanism.api.energy.IStrictEnergyHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.device.TileUltimateFluxPoint;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;
import sonar.fluxnetworks.register.RegistryBlocks;

/**
 * Plays the host for tests: loads the addon, the pylon stand-in and a test receiver block once per
 * JVM, then gives each test a fresh server, level and network.
 */
public final class TestWorld {

    /** A receiver kind found only by reflection. */
    public interface BigIntegerReceiver {

        BigInteger receiveEnergyBI(BigInteger amount, boolean simulate);
    }

    /**
     * Sided capability looked up by the id given here; the receiver answers it with its bigInteger
     * field on every side.
     */
    public static final BlockCapability<BigIntegerReceiver, Direction> BIG_INTEGER = BlockCapability.createSided(
            ResourceLocation.fromNamespaceAndPath("test", "big_integer"), BigIntegerReceiver.class);
    /**
     * Sided capability for the imported strict energy handler interface; the receiver answers it
     * with its strict field.
     */
    public static final BlockCapability<IStrictEnergyHandler, Direction> STRICT_ENERGY = BlockCapability.createSided(
            ResourceLocation.fromNamespaceAndPath("mekanism", "strict_energy_handler"), IStrictEnergyHandler.class);

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "test");
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "test");
    /**
     * Both holders are created at class load, before the static block adds their registers to the
     * bus, so the entries exist in time.
     */
    public static final DeferredHolder<Block, ReceiverBlock> RECEIVER_BLOCK = BLOCKS.register("receiver", ReceiverBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Receiver>> RECEIVER = TYPES.register("receiver",
            () -> BlockEntityType.Builder.of(Receiver::new, RECEIVER_BLOCK.get()).build(null));

    static {
        // The mod-list entry is added before either mod is constructed on the bus below.
        ModList.get().add(DraconicEvolution.MODID, "3.1.4.632");
        IEventBus modBus = BusBuilder.builder().build();
        new FluxNetworksUltimateAddon(modBus, Dist.CLIENT);
        new DraconicEvolution(modBus);
        BLOCKS.register(modBus);
        TYPES.register(modBus);
        // The side argument is ignored, so each capability answers on every face with whatever the
        // test last stored in the field, which is null until set.
        modBus.addListener(RegisterCapabilitiesEvent.class, event -> {
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, RECEIVER.get(), (r, side) -> r.energy);
            event.registerBlockEntity(FluxCapabilities.BIG_NUMBER_BLOCK, RECEIVER.get(), (r, side) -> r.bigNumber);
            event.registerBlockEntity(BIG_INTEGER, RECEIVER.get(), (r, side) -> r.bigInteger);
            event.registerBlockEntity(STRICT_ENERGY, RECEIVER.get(), (r, side) -> r.strict);
        });
        // Called last, once every register and the capability listener are attached to the bus.
        UltimateExample.postLoadingEvents(modBus);
    }

    /** A neighbour that exposes, on every side, whichever capabilities a test gives it. */
    public static final class Receiver extends BlockEntity {

        /**
         * Public and mutable so a test picks which capabilities this neighbour offers; the lambdas
         * above read these fields on each lookup.
         */
        public IEnergyStorage energy;
        public IBigNumberEnergyStorage bigNumber;
        public BigIntegerReceiver bigInteger;
        public IStrictEnergyHandler strict;

        public Receiver(BlockPos pos, BlockState state) {
            super(RECEIVER.get(), pos, state);
        }
    }

    public static final class ReceiverBlock extends Block implements EntityBlock {

        ReceiverBlock() {
            super(Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Receiver(pos, state);
        }
    }

    /**
     * Instance fields, so each TestWorld gets its own server, its overworld and a new network
     * named Test.
     */
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final FluxNetwork network = FluxNetworkData.get(server).createNetwork("Test", 0x336699);

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return (T) level.getBlockEntity(pos);
    }

    /** Places an ultimate storage joined to this world's network. */
    public TileUltimateFluxStorage storage(BlockPos pos) {
        // Joined right after placement, to the network created for this world.
        TileUltimateFluxStorage storage = place(pos, RegistryBlocks.ULTIMATE_FLUX_STORAGE.get());
        storage.connect(network);
        return storage;
    }

    /** Places an ultimate point joined to this world's network. */
    public TileUltimateFluxPoint point(BlockPos pos) {
        TileUltimateFluxPoint point = place(pos, RegistryBlocks.ULTIMATE_FLUX_POINT.get());
        point.connect(network);
        return point;
    }

    public Receiver receiver(BlockPos pos) {
        return place(pos, RECEIVER_BLOCK.get());
    }

    /**
     * Runs one full server tick per iteration; zero or negative counts run none.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }
}
