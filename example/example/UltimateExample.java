/*
 * Registers a consumer block and its block entity next to the addon on one mod event bus, then
 * posts the loading events so that both sets of registrations and the consumer's energy capability
 * take effect. It then places an ultimate flux storage, an ultimate flux point and a consumer
 * directly east of the point, and joins the storage and the point to one network. Next it pours
 * 1.5 x 10^30 FE into the storage, ticks for TICKS ticks and prints the totals. Finally it opens
 * the storage screen by using the block, ticks the server and the screen together, renders once
 * and prints every drawn string. Each deferred holder only resolves after its register is attached
 * to the bus and its registry's event has been posted, so the calls in main must keep this order.
 */
package example;

import java.util.List;

import dev.yhh.fluxnetworksultimateaddon.FluxNetworksUltimateAddon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.client.RegisterDeviceScreensEvent;
import sonar.fluxnetworks.client.gui.BigNumberDisplayFormatter;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.device.TileUltimateFluxPoint;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;
import sonar.fluxnetworks.register.RegistryBlocks;

/**
 * Plays the host: loads the addon on a stand-in server, fills an ultimate storage, lets an ultimate
 * point feed a consumer for one second and prints what moved and what the storage screen shows.
 */
public final class UltimateExample {

    /**
     * Twenty ticks make one game second. The same count drives both the transfer loop and the
     * screen loop.
     */
    private static final int TICKS = 20;

    /**
     * Both registers use the "example" namespace and only fill their holders once register(modBus)
     * has run and the matching RegisterEvent is posted.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "example");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "example");
    private static final DeferredHolder<Block, ConsumerBlock> CONSUMER_BLOCK =
            BLOCKS.register("consumer", ConsumerBlock::new);
    /**
     * The supplier calls CONSUMER_BLOCK.get(), so the block registry event must be posted before
     * the block entity type event, as postLoadingEvents does.
     */
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Consumer>> CONSUMER =
            BLOCK_ENTITY_TYPES.register("consumer",
                    () -> BlockEntityType.Builder.of(Consumer::new, CONSUMER_BLOCK.get()).build(null));

    /** An FE consumer that takes up to {@code perCall} a call and counts what it received. */
    public static final class Sink implements IEnergyStorage {

        /**
         * Cap on what a single receiveEnergy call may accept.
         */
        private final int perCall;
        /**
         * A long running total, so summing many int-sized calls cannot overflow.
         */
        public long received;

        public Sink(int perCall) {
            this.perCall = perCall;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // For example, an offer of 5,000,000 is clipped to 1,000,000. A simulated call returns
            // the same amount but leaves received untouched.
            int accepted = Math.min(maxReceive, perCall);
            if (!simulate) {
                received += accepted;
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Energy never leaves the sink; canExtract reports the same.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Nothing is kept as stored energy; received is only a counter.
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            // Reports perCall as the capacity.
            return perCall;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /** The host's own machine: takes up to 1,000,000 FE a tick and counts what it received. */
    static final class Consumer extends BlockEntity {

        /**
         * One sink per block entity. The capability listener hands out this same object for every
         * side.
         */
        final Sink energy = new Sink(1_000_000);

        Consumer(BlockPos pos, BlockState state) {
            // CONSUMER.get() throws until the block entity type registry event has run, so a
            // Consumer can only be built after loading.
            super(CONSUMER.get(), pos, state);
        }
    }

    static final class ConsumerBlock extends Block implements EntityBlock {

        ConsumerBlock() {
            super(Block.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Consumer(pos, state);
        }
    }

    /** Posts what the host posts while loading: each registry, then capabilities, then screens. */
    public static void postLoadingEvents(IEventBus modBus) {
        // BLOCK comes before BLOCK_ENTITY_TYPE because the consumer type's supplier reads the
        // registered block. DATA_COMPONENT_TYPE is included so the addon's data component holders
        // resolve too.
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.DATA_COMPONENT_TYPE)) {
            modBus.post(new RegisterEvent(registry));
        }
        // Posted after every registry, so CONSUMER.get() inside the capability listener finds a
        // registered type.
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterDeviceScreensEvent());
    }

    public static void main(String[] args) {
        IEventBus modBus = BusBuilder.builder().build();
        // The addon is built with the bus first, so its registers and listeners are attached
        // before any loading event is posted.
        new FluxNetworksUltimateAddon(modBus, Dist.CLIENT);

        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        // The side argument is ignored, so all six faces of the consumer expose the same sink.
        modBus.addListener(RegisterCapabilitiesEvent.class, event -> event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, CONSUMER.get(), (consumer, side) -> consumer.energy));
        postLoadingEvents(modBus);

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        FluxNetwork network = FluxNetworkData.get(server).createNetwork("Example", 0x66CCFF);
        BlockPos storagePos = new BlockPos(0, 64, 0);
        BlockPos pointPos = new BlockPos(4, 64, 0);
        level.setBlockAndUpdate(storagePos, RegistryBlocks.ULTIMATE_FLUX_STORAGE.get().defaultBlockState());
        level.setBlockAndUpdate(pointPos, RegistryBlocks.ULTIMATE_FLUX_POINT.get().defaultBlockState());
        // The consumer sits on the point's east face, directly adjacent to it.
        level.setBlockAndUpdate(pointPos.relative(Direction.EAST), CONSUMER_BLOCK.get().defaultBlockState());
        // These casts rely on the placed blocks creating these block entity classes; any other
        // type throws ClassCastException.
        var storage = (TileUltimateFluxStorage) level.getBlockEntity(storagePos);
        var point = (TileUltimateFluxPoint) level.getBlockEntity(pointPos);
        var consumer = (Consumer) level.getBlockEntity(pointPos.relative(Direction.EAST));
        // Both devices must be on the same network for energy to pass from the storage to the
        // point.
        storage.connect(network);
        point.connect(network);

        // scientific("1.5", 30) gives shift 0 for "1.5" and a total exponent of 30, which is below
        // 65536. The value is therefore countable and kept exactly as
        // 1500000000000000000000000000000.
        BigNumber input = BigNumber.scientific("1.5", 30);
        // false commits the transfer instead of simulating it. The energy enters through the
        // storage's upper face.
        level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, storagePos, Direction.UP).receiveEnergy(input, false);
        System.out.println("Put into the storage: " + input.toCalculationString());
        for (int tick = 0; tick < TICKS; tick++) {
            server.tickServer();
        }

        // The sink accepts at most 1,000,000 FE per call, so this total is bounded by that amount
        // times the number of receiveEnergy calls made.
        System.out.println("Consumer received in " + TICKS + " ticks: " + consumer.energy.received + " FE");
        // Shows the compact display text next to the exact calculation text of the same container.
        System.out.println("Storage holds: " + BigNumberDisplayFormatter.compactEnergy(storage.getContainer())
                + " (exactly " + storage.getContainer().toCalculationString() + ")");

        BlockState state = level.getBlockState(storagePos);
        // The screen is read back from the client, so this use must open it. Otherwise screen is
        // null and the tick loop below throws.
        state.getBlock().useWithoutItem(state, level, storagePos, new Player());
        var screen = Minecraft.getInstance().screen;
        // Ticking the server and the screen together lets the screen see the storage's state as it
        // changes.
        for (int tick = 0; tick < TICKS; tick++) {
            server.tickServer();
            screen.tick();
        }
        GuiGraphics graphics = new GuiGraphics();
        // Renders with the mouse at (0, 0) and a partial tick of 0.
        screen.render(graphics, 0, 0, 0);
        System.out.println("Storage screen:");
        // Prints each string that rendering drew into graphics, in the order they were drawn.
        graphics.strings.forEach(line -> System.out.println("  " + line.text()));
    }
}
