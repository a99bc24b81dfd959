/*
 * Checks the ultimate flux point as the network's way out. Energy held by storages, or by the
 * point's own buffer, is pushed each tick to neighbouring receivers of three kinds: plain FE,
 * BigNumber and BigInteger. The push stays within a per-tick limit that is set from text through
 * UltimateTransferLimit edit tags. ExactSink stands in for both exact receiver kinds and records
 * what it accepted. The tests also cover neighbour pulls, including one nested inside another,
 * private-network membership, a Draconic pylon side, and how the limit text survives saving,
 * packets, item drops and the config codecs.
 */
package sonar.fluxnetworks.common.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Optional;

import com.brandon3055.draconicevolution.DraconicEvolution;
import com.brandon3055.draconicevolution.blocks.tileentity.TileEnergyPylon;

import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import example.UltimateExample;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.TestWorld;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.data.DraconicPylonSettings;
import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.common.integration.energy.DraconicPylonConnector;

class UltimateFluxPointTest {

    /**
     * Every test places its point here and attaches receivers on the faces next to it.
     */
    private static final BlockPos POINT = new BlockPos(4, 64, 0);

    /** A consumer of exact amounts, by BigNumber or (through {@link #receiveEnergyBI}) by BigInteger. */
    static final class ExactSink implements IBigNumberEnergyStorage, TestWorld.BigIntegerReceiver {

        /**
         * Remaining capacity. Each real receive lowers it by the accepted amount, so later offers
         * get less.
         */
        BigInteger room;
        /**
         * Running total of real receives only; simulated offers never add to it.
         */
        BigInteger received = BigInteger.ZERO;

        ExactSink(BigInteger room) {
            this.room = room;
        }

        @Override
        public BigInteger receiveEnergyBI(BigInteger amount, boolean simulate) {
            // Takes the smaller of the offer and the room left. For example, 1000 offered with
            // room 300 accepts 300, and the point must take back the other 700.
            BigInteger accepted = amount.min(room);
            // A simulated offer only reports what would be taken and leaves room and received as
            // they are.
            if (!simulate) {
                room = room.subtract(accepted);
                received = received.add(accepted);
            }
            return accepted;
        }

        @Override
        public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            // BigNumber offers go through the BigInteger path by way of their transfer value, so
            // both receiver kinds draw on one room and one total.
            return BigNumber.valueOf(receiveEnergyBI(maximum.toBigIntegerTransferValue(), simulate));
        }

        @Override
        public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
            // The sink never gives energy: extraction and the stored amount are always zero, and
            // canExtract is false.
            return BigNumber.valueOf(0);
        }

        @Override
        public BigNumber getEnergyStored() {
            return BigNumber.valueOf(0);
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

    private static void assertValue(BigInteger expected, BigNumber actual) {
        // Compares through the BigInteger transfer value, so any BigNumber whose transferable
        // integer matches passes.
        assertEquals(expected, actual.toBigIntegerTransferValue());
    }

    private static BigInteger e(int power) {
        // 10^power, used for budgets far beyond a long.
        return BigInteger.TEN.pow(power);
    }

    @Test
    void storageFeedsConsumerThroughPointWithinExactLimit() {
        TestWorld world = new TestWorld();
        TileUltimateFluxStorage storage = world.storage(new BlockPos(0, 64, 0));
        TileUltimateFluxPoint point = world.point(POINT);
        UltimateExample.Sink sink = new UltimateExample.Sink(Integer.MAX_VALUE);
        world.receiver(POINT.relative(Direction.EAST)).energy = sink;
        world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, storage.getBlockPos(), Direction.UP)
                .receiveEnergy(BigNumber.valueOf(10_000), false);
        // A limit of 2.5e3 FE per tick. Over 3 ticks the sink gets 3 × 2500 = 7500 of the 10,000
        // stored, leaving 2500.
        point.getTransferHandler().changeSettings(UltimateTransferLimit.parse("2.5e3").toEditTag());

        world.tick(3);
        assertEquals(7500, sink.received);
        assertEquals(BigInteger.valueOf(2500), storage.getStoredEnergyBigInteger());
        // The network's output statistic holds only the last tick's 2500, not the total over three
        // ticks.
        assertValue(BigInteger.valueOf(2500), world.network.getStatistics().energyOutputContainer);
    }

    @Test
    void receiverKindsAreServedInOrderAndRefusalsRefunded() {
        TestWorld world = new TestWorld();
        TileUltimateFluxStorage storage = world.storage(new BlockPos(0, 64, 0));
        world.point(POINT);
        // By side the FE receiver (down) comes first and the BigNumber one (east) last.
        UltimateExample.Sink fe = new UltimateExample.Sink(Integer.MAX_VALUE);
        ExactSink bigNumber = new ExactSink(BigInteger.valueOf(300));
        ExactSink bigInteger = new ExactSink(BigInteger.valueOf(500));
        world.receiver(POINT.relative(Direction.DOWN)).energy = fe;
        world.receiver(POINT.relative(Direction.UP)).bigInteger = bigInteger;
        world.receiver(POINT.relative(Direction.EAST)).bigNumber = bigNumber;
        // 1000 FE goes straight into the storage handler's buffer, with no capability call and so
        // no tick flow before the first tick.
        storage.getUltimateHandler().addToBuffer(1000);

        world.tick(1);
        // BigNumber takes 300 of 1000 and refunds 700, BigInteger 500 of 700, FE the last 200.
        assertEquals(BigInteger.valueOf(300), bigNumber.received);
        assertEquals(BigInteger.valueOf(500), bigInteger.received);
        assertEquals(200, fe.received);
        // All 1000 FE left in one tick: the storage is empty and the output statistic records the
        // whole amount.
        assertEquals(BigInteger.ZERO, storage.getStoredEnergyBigInteger());
        assertValue(BigInteger.valueOf(1000), world.network.getStatistics().energyOutputContainer);
    }

    @Test
    void exactLimitIsOneBudgetForTheTick() {
        TestWorld world = new TestWorld();
        TileUltimateFluxPoint point = world.point(POINT);
        UltimateFluxConnectorHandler handler = point.getTransferHandler();
        // The rooms are 4e29 for BigNumber and 1e30 for BigInteger. The point's own buffer holds
        // 3e30, and the limit is 1e30 per tick.
        ExactSink bigNumber = new ExactSink(e(29).multiply(BigInteger.valueOf(4)));
        ExactSink bigInteger = new ExactSink(e(30));
        UltimateExample.Sink fe = new UltimateExample.Sink(Integer.MAX_VALUE);
        world.receiver(POINT.relative(Direction.DOWN)).energy = fe;
        world.receiver(POINT.relative(Direction.UP)).bigInteger = bigInteger;
        world.receiver(POINT.relative(Direction.EAST)).bigNumber = bigNumber;
        handler.getUltimateHandler().setEnergy(e(30).multiply(BigInteger.valueOf(3)));
        handler.changeSettings(UltimateTransferLimit.parse("1e30").toEditTag());

        world.tick(1);
        // 4e29 + 6e29 spend the 1e30 budget; FE gets nothing this tick.
        assertEquals(e(29).multiply(BigInteger.valueOf(4)), bigNumber.received);
        assertEquals(e(29).multiply(BigInteger.valueOf(6)), bigInteger.received);
        assertEquals(0, fe.received);
        // 3e30 − 1e30 sent = 2e30 left in the point's buffer.
        assertEquals(e(30).multiply(BigInteger.TWO), handler.getStoredEnergyBigInteger());

        // An unparsable text changes neither the limit nor the toggle.
        CompoundTag bad = new CompoundTag();
        // An unparsable limit text sits beside a long limit and a disable flag. The assertions
        // below show that none of the three is applied.
        bad.putString(UltimateTransferLimit.TAG, "1.5");
        bad.putLong("limit", 7);
        bad.putBoolean("disable_limit", true);
        handler.changeSettings(bad);
        assertEquals("1e30", handler.getFiniteLimitText());
        // After a text limit, the raw long limit reads Long.MAX_VALUE, and the exact limit is kept
        // as text.
        assertEquals(Long.MAX_VALUE, handler.getRawLimit());
        assertFalse(handler.getDisableLimit());

        handler.changeSettings(UltimateTransferLimit.parse("unlimited").toEditTag());
        assertTrue(handler.getDisableLimit());
        // Unlimited: BigNumber is already full. BigInteger takes its remaining 1e30 − 6e29 = 4e29,
        // and FE takes Integer.MAX_VALUE, which leaves 2e30 − 4e29 − Integer.MAX_VALUE = 1.6e30 −
        // Integer.MAX_VALUE.
        world.tick(1);
        // BigInteger takes its last 4e29, FE one int-sized call.
        assertEquals(e(30), bigInteger.received);
        assertEquals(Integer.MAX_VALUE, fe.received);
        assertEquals(e(29).multiply(BigInteger.valueOf(16)).subtract(BigInteger.valueOf(Integer.MAX_VALUE)),
                handler.getStoredEnergyBigInteger());
    }

    @Test
    void networkServesPointExactlyBeyondALong() {
        TestWorld world = new TestWorld();
        TileUltimateFluxStorage storage = world.storage(new BlockPos(0, 64, 0));
        UltimateFluxConnectorHandler handler = world.point(POINT).getTransferHandler();
        ExactSink sink = new ExactSink(e(50));
        world.receiver(POINT.relative(Direction.EAST)).bigNumber = sink;
        world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, storage.getBlockPos(), Direction.UP)
                .receiveEnergy(BigNumber.valueOf(e(40)), false);
        // 1e40 is stored but only 1e30 may leave per tick, far more than a long can hold, and the
        // sink's room of 1e50 never binds.
        handler.changeSettings(UltimateTransferLimit.parse("1e30").toEditTag());

        world.tick(1);
        assertEquals(e(30), sink.received);
        // The point's wide output is given as a negative decimal string for the energy that left
        // through it.
        assertEquals("-1E+30", handler.getWidePointOutput());
        // Nothing is created or lost: the storage, the sink and the point's buffer hold all of it.
        assertEquals(e(40), storage.getStoredEnergyBigInteger().add(sink.received)
                .add(handler.getStoredEnergyBigInteger()));

        handler.changeSettings(UltimateTransferLimit.parse("unlimited").toEditTag());
        // With no limit, the rest of the 1e40 reaches the sink in one tick and the storage ends
        // empty.
        world.tick(1);
        assertEquals(e(40), sink.received);
        assertEquals(BigInteger.ZERO, storage.getStoredEnergyBigInteger());
    }

    @Test
    void neighbourPullsWithinLimitAndNestedPullGetsNothing() {
        TestWorld world = new TestWorld();
        TileUltimateFluxPoint point = world.point(POINT);
        // The point's buffer holds 5000 and the limit is 2500, so a pull can take at most half.
        point.getTransferHandler().getUltimateHandler().setEnergy(BigInteger.valueOf(5000));
        point.getTransferHandler().changeSettings(UltimateTransferLimit.parse("2500").toEditTag());
        // Two pull paths into one point: the FE capability on the east face and the BigNumber
        // capability on the west face.
        IEnergyStorage pull = world.level.getCapability(Capabilities.EnergyStorage.BLOCK, POINT, Direction.EAST);
        IBigNumberEnergyStorage bigPull =
                world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, POINT, Direction.WEST);
        // Pulled amounts (FE, BigNumber) of the nested pulls, and how often the network was asked.
        long[] nested = {-1, -1, 0};
        // The network is asked for its buffer limit in the middle of a pull, where it pulls again once.
        point.connect(new FluxNetwork(99, "Nested", 0) {
            @Override
            public long getBufferLimiter() {
                // Only the first call runs the nested pulls. nested[2] counts calls, so a later
                // ask just returns the limit and the nesting cannot repeat.
                if (nested[2]++ == 0) {
                    nested[0] = pull.extractEnergy(100, false);
                    // The BigNumber pull is read back as a long so it can go into the same array
                    // as the FE pull.
                    nested[1] = bigPull.extractEnergy(BigNumber.valueOf(100), false).getEnergyStoredLong();
                }
                return super.getBufferLimiter();
            }
        });

        // 3000 is asked and 2500 is given, capped by the limit. Both pulls nested inside it got 0.
        assertEquals(2500, pull.extractEnergy(3000, false));
        assertEquals(0, nested[0]);
        assertEquals(0, nested[1]);
        // A second pull in the same tick gets 0, because the 2500 budget is shared by every pull
        // in the tick.
        assertEquals(0, pull.extractEnergy(1, false));
        // 5000 − 2500 = 2500 stays in the point's buffer.
        assertEquals(BigInteger.valueOf(2500), point.getStoredEnergyBigInteger());
    }

    @Test
    void onlyMembersOfAPrivateNetworkOpenThePoint() {
        TestWorld world = new TestWorld();
        world.point(POINT);
        Player member = new Player();
        world.network.setPrivate(true);
        world.network.addPlayer(member);
        BlockState state = world.level.getBlockState(POINT);
        // A player outside the private network gets PASS, and the added member gets SUCCESS.
        assertEquals(InteractionResult.PASS, state.getBlock().useWithoutItem(state, world.level, POINT, new Player()));
        assertEquals(InteractionResult.SUCCESS, state.getBlock().useWithoutItem(state, world.level, POINT, member));
    }

    @Test
    void pylonBatchKeepsTheSidesEarlierChange() {
        TestWorld world = new TestWorld();
        // Pylon transfers are turned on in the server's settings before the pylon is used.
        DraconicPylonSettings.get(world.server).setEnabled(true);
        TileEnergyPylon pylon = world.place(POINT, DraconicEvolution.ENERGY_PYLON.get());
        // The pylon is linked to a core placed directly above it.
        pylon.setCore(POINT.relative(Direction.UP));
        world.place(POINT.relative(Direction.UP), DraconicEvolution.ENERGY_CORE.get());
        SideTransfer transfer = new SideTransfer(Direction.WEST);
        transfer.set(pylon, DraconicPylonConnector.INSTANCE);
        // 30 is received first, then a batch of 100 is probed and sent. mChange ends at 30 − 100 =
        // −70, so the earlier receive is kept rather than overwritten by the batch.
        transfer.receive(30);
        transfer.probePylonBatch();
        assertValue(BigInteger.valueOf(100), transfer.sendPylonBatch(BigNumber.valueOf(100)));
        assertEquals(30 - 100, transfer.mChange);
    }

    @Test
    void limitTextSurvivesSaveAndItem() {
        TestWorld world = new TestWorld();
        TileUltimateFluxPoint point = world.point(POINT);
        point.getTransferHandler().changeSettings(UltimateTransferLimit.parse("1e30").toEditTag());

        TileUltimateFluxPoint loaded = world.point(new BlockPos(4, 66, 0));
        // A saved tag from the first point is loaded into a second point elsewhere, then the same
        // text goes through a packet to a fresh client handler.
        loaded.loadWithComponents(point.saveWithoutMetadata(RegistryAccess.EMPTY), RegistryAccess.EMPTY);
        assertEquals("1e30", loaded.getTransferHandler().getFiniteLimitText());
        var packet = new FriendlyByteBuf(Unpooled.buffer());
        // The same byte, −1, is passed for writing and reading, so both sides use the same packet
        // layout.
        point.getTransferHandler().writePacketBuffer(packet, (byte) -1);
        UltimateFluxConnectorHandler client = new UltimateFluxConnectorHandler(0);
        client.readPacketBuffer(packet, (byte) -1);
        assertEquals("1e30", client.getFiniteLimitText());

        BlockState state = world.level.getBlockState(POINT);
        // The dropped item carries the limit text in its flux config component. Placing the block
        // again and applying the stack restores the text.
        ItemStack stack = Block.getDrops(state, world.level, POINT, point).get(0);
        world.level.removeBlock(POINT, false);
        FluxDeviceConfigComponent config = stack.get(FluxDataComponents.FLUX_CONFIG);
        assertEquals(Optional.of("1e30"), config.ultimateLimit());
        world.level.setBlockAndUpdate(POINT, state);
        TileUltimateFluxPoint placed = (TileUltimateFluxPoint) world.level.getBlockEntity(POINT);
        placed.applyComponentsFromItemStack(stack);
        assertEquals("1e30", placed.getTransferHandler().getFiniteLimitText());

        // Both the NBT codec and the stream codec must return an equal config after a round trip.
        var tag = FluxDeviceConfigComponent.CODEC.encodeStart(NbtOps.INSTANCE, config).getOrThrow();
        assertEquals(config, FluxDeviceConfigComponent.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow());
        var buf = Unpooled.buffer();
        FluxDeviceConfigComponent.STREAM_CODEC.encode(buf, config);
        assertEquals(config, FluxDeviceConfigComponent.STREAM_CODEC.decode(buf));
        ((CompoundTag) tag).putString(UltimateTransferLimit.TAG, "1".repeat(129));
        // A limit text of 129 characters makes the NBT codec's parse fail.
        assertTrue(FluxDeviceConfigComponent.CODEC.parse(NbtOps.INSTANCE, tag).isError());
    }
}
