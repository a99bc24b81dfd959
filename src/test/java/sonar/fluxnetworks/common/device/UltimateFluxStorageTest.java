/*
 * Checks how the ultimate flux storage holds energy across capabilities, ticks, saves, item drops
 * and the client screen. Energy goes in through the big-number capability. It comes out through
 * that capability or through int-sized FE and long-sized flux views, which clamp the amounts they
 * report. The network's input and output statistics then show the tick's flows. assertValue
 * compares BigNumbers with compareTo against a BigDecimal, so equal amounts match whatever their
 * form. throughBytes sends tags through binary NBT, the form used on disk and over the wire.
 */
package sonar.fluxnetworks.common.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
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
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.client.gui.basic.GuiTabCore;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.NetworkStatistics;
import sonar.fluxnetworks.register.RegistryBlocks;

class UltimateFluxStorageTest {

    /**
     * The storage each test places, with OTHER as a second place for loading, re-placing or an
     * unjoined storage.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    private static final BlockPos OTHER = new BlockPos(5, 64, 0);

    private static void assertValue(BigDecimal expected, BigNumber actual) {
        // Compares by value through compareTo. The actual's calculation string is the failure
        // message, and the supplier builds it only when the check fails.
        assertEquals(0, BigNumber.fromBigDecimal(expected).compareTo(actual), actual::toCalculationString);
    }

    private static void assertValue(long expected, BigNumber actual) {
        assertValue(BigDecimal.valueOf(expected), actual);
    }

    // Writes and reads the tag as binary NBT, the form of saves and sync packets.
    private static CompoundTag throughBytes(CompoundTag tag) {
        ByteBuf buf = Unpooled.buffer();
        // Encoding and then decoding through the same buffer, so the read starts where the write
        // began.
        ByteBufCodecs.COMPOUND_TAG.encode(buf, tag);
        return ByteBufCodecs.COMPOUND_TAG.decode(buf);
    }

    private static IBigNumberEnergyStorage bigNumber(TestWorld world, BlockPos pos, Direction side) {
        return world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, pos, side);
    }

    @Test
    void energyBeyondLongSurvivesExtractBreakAndPlace() {
        TestWorld world = new TestWorld();
        TileUltimateFluxStorage storage = world.storage(POS);
        // 3 x (2^63 - 1) + 7 = 3 x 2^63 + 4
        BigInteger filled = BigInteger.TWO.pow(63).multiply(BigInteger.valueOf(3)).add(BigInteger.valueOf(4));
        // The returned amount equals the whole filled amount, so no cap applies at three times a
        // long.
        BigNumber accepted = bigNumber(world, POS, Direction.UP).receiveEnergy(BigNumber.valueOf(filled), false);
        assertValue(new BigDecimal(filled), accepted);
        IEnergyStorage fe = world.level.getCapability(Capabilities.EnergyStorage.BLOCK, POS, Direction.NORTH);
        // 1000 leaves through the FE view on the north face before the tick runs.
        assertEquals(1000, fe.extractEnergy(1000, false));
        world.tick(1);
        NetworkStatistics statistics = world.network.getStatistics();
        // After the tick, the statistics show the exact input beyond a long and the 1000 FE
        // output.
        assertValue(new BigDecimal(filled), statistics.energyInputContainer);
        assertValue(1000, statistics.energyOutputContainer);

        BlockState state = world.level.getBlockState(POS);
        ItemStack drop = Block.getDrops(state, world.level, POS, storage).get(0);
        world.level.removeBlock(POS, false);
        BigInteger left = filled.subtract(BigInteger.valueOf(1000));
        // The long stored-energy component saturates at Long.MAX_VALUE, and the exact remainder,
        // filled − 1000, is held in the symbol-energy component.
        assertEquals(Long.MAX_VALUE, drop.get(FluxDataComponents.STORED_ENERGY));
        assertValue(new BigDecimal(left), drop.get(FluxDataComponents.SYMBOL_ENERGY).containerState().number());

        world.level.setBlockAndUpdate(OTHER, state);
        TileUltimateFluxStorage placed = (TileUltimateFluxStorage) world.level.getBlockEntity(OTHER);
        // Applying the drop to a freshly placed storage restores the exact remainder, not the
        // saturated long.
        placed.applyComponentsFromItemStack(drop);
        assertEquals(left, placed.getStoredEnergyBigInteger());
    }

    @Test
    void simulatedCallsChangeNothingAndExtractionStopsAtStored() {
        TestWorld world = new TestWorld();
        TileUltimateFluxStorage storage = world.storage(POS);
        IBigNumberEnergyStorage big = bigNumber(world, POS, Direction.DOWN);
        IFNEnergyStorage flux = world.level.getCapability(FluxCapabilities.BLOCK, POS, Direction.EAST);
        IEnergyStorage fe = world.level.getCapability(Capabilities.EnergyStorage.BLOCK, POS, Direction.WEST);
        BigNumber amount = BigNumber.valueOf(3_000_000_000L);

        // A simulated receive reports the full amount but stores nothing.
        assertValue(3_000_000_000L, big.receiveEnergy(amount, true));
        assertTrue(storage.getContainer().isZero());
        // A null amount and a zero amount each give back zero and store nothing.
        assertTrue(big.receiveEnergy(null, false).isZero());
        assertTrue(big.receiveEnergy(BigNumber.ZERO, false).isZero());
        big.receiveEnergy(amount, false);
        // The amount passed in is unchanged by the real receive.
        assertValue(3_000_000_000L, amount);

        // extract-only long views, clamped to int and long
        assertEquals(0, fe.receiveEnergy(100, false));
        assertEquals(0, flux.receiveEnergyL(100, false));
        // 3e9 exceeds an int, so the FE view reports Integer.MAX_VALUE, while the long view gives
        // the exact 3,000,000,000.
        assertEquals(Integer.MAX_VALUE, fe.getEnergyStored());
        assertEquals(3_000_000_000L, flux.getEnergyStoredL());
        assertEquals(3_000_000_000L, flux.extractEnergyL(Long.MAX_VALUE, true));
        // A simulated pull of 5e9 returns only the 3e9 stored.
        assertValue(3_000_000_000L, big.extractEnergy(BigNumber.valueOf(5_000_000_000L), true));
        assertEquals(0, flux.extractEnergyL(0, false));
        assertTrue(big.extractEnergy(null, false).isZero());
        assertTrue(big.extractEnergy(BigNumber.ZERO, false).isZero());
        assertValue(3_000_000_000L, storage.getContainer());

        // The int extraction takes 2,147,483,647. The big extraction then takes the remaining
        // 852,516,353, even though 5e9 is asked.
        assertEquals(Integer.MAX_VALUE, fe.extractEnergy(Integer.MAX_VALUE, false));
        // 3000000000 - 2147483647 = 852516353
        assertValue(852_516_353L, big.extractEnergy(BigNumber.valueOf(5_000_000_000L), false));
        assertTrue(big.extractEnergy(BigNumber.valueOf(1), false).isZero());
        assertEquals(0, flux.extractEnergyL(1, false));
        assertTrue(storage.getContainer().isZero());
        world.tick(1);
        // Statistics after the tick count every move since the last one: 3e9 in, and 2,147,483,647
        // + 852,516,353 = 3e9 out.
        assertValue(3_000_000_000L, world.network.getStatistics().energyInputContainer);
        assertValue(3_000_000_000L, world.network.getStatistics().energyOutputContainer);

        // an unjoined storage still takes energy, but its long views give none out
        world.place(OTHER, RegistryBlocks.ULTIMATE_FLUX_STORAGE.get());
        // The capability is also found with a null side, and the receive still stores the 10.
        bigNumber(world, OTHER, null).receiveEnergy(BigNumber.valueOf(10), false);
        IFNEnergyStorage unjoined = world.level.getCapability(FluxCapabilities.BLOCK, OTHER, Direction.UP);
        assertFalse(unjoined.canExtract());
        assertEquals(0, unjoined.extractEnergyL(10, false));
        assertValue(10, bigNumber(world, OTHER, Direction.UP).getEnergyStored());
    }

    @Test
    void saveAndLoadKeepTheExactContainer() {
        TestWorld world = new TestWorld();
        TileUltimateFluxStorage storage = world.storage(POS);
        // 1.25E100000 is kept in a form the loaded storage reports as uncountable.
        BigNumber symbolic = BigNumber.scientific("1.25", 100_000);
        bigNumber(world, POS, Direction.SOUTH).receiveEnergy(symbolic, false);
        CompoundTag tag = storage.saveWithoutMetadata(RegistryAccess.EMPTY);

        TileUltimateFluxStorage loaded = world.place(OTHER, RegistryBlocks.ULTIMATE_FLUX_STORAGE.get());
        loaded.loadWithComponents(throughBytes(tag), RegistryAccess.EMPTY);
        assertTrue(loaded.isUncountable());
        assertEquals(0, symbolic.compareTo(loaded.getContainer()));

        // 10^65535 + 1 is countable, with more digits than a string tag can hold.
        BigInteger countable = BigInteger.TEN.pow(65535).add(BigInteger.ONE);
        // The countable value is set straight into the inner handler, then saved and loaded into
        // the same loaded storage, replacing the earlier amount.
        storage.getUltimateHandler().getUltimateHandler().setEnergy(countable);
        loaded.loadWithComponents(throughBytes(storage.saveWithoutMetadata(RegistryAccess.EMPTY)), RegistryAccess.EMPTY);
        assertEquals(countable, loaded.getStoredEnergyBigInteger());

        // an older tag keeps a bare number under "energy_symbol"; it replaces what is held
        CompoundTag old = new CompoundTag();
        old.put("energy_symbol", BigNumber.valueOf(42).toTag());
        // A tag that holds only the bare number under energy_symbol sets the container to 42.
        loaded.loadWithComponents(old, RegistryAccess.EMPTY);
        assertValue(42, loaded.getContainer());
    }

    @Test
    void screenSeesTheServersExactAmountAndDisplayStack() {
        TestWorld world = new TestWorld();
        TileUltimateFluxStorage storage = world.storage(POS);
        // 2^70 + 0.75
        BigDecimal amount = new BigDecimal(BigInteger.TWO.pow(70)).add(new BigDecimal("0.75"));
        bigNumber(world, POS, Direction.UP).receiveEnergy(BigNumber.fromBigDecimal(amount), false);

        BlockState state = world.level.getBlockState(POS);
        Player member = new Player();
        world.network.setPrivate(true);
        world.network.addPlayer(member);
        // Only a member of the private network opens the storage.
        assertEquals(InteractionResult.PASS, state.getBlock().useWithoutItem(state, world.level, POS, new Player()));
        // The member's interaction opens a GuiTabCore. Its token finds the client menu, and the
        // menu's provider is the client copy of the storage.
        state.getBlock().useWithoutItem(state, world.level, POS, member);
        FluxMenu menu = FluxMenu.byToken(((GuiTabCore) Minecraft.getInstance().screen).getToken());
        TileUltimateFluxStorage client = (TileUltimateFluxStorage) menu.mProvider;
        // The client copy holds the exact 2^70 + 0.75, fraction included.
        assertEquals(amount, client.getContainer().toExactTransferDecimal());

        // a second sync replaces the client's amount: 2^70 + 0.75 - 1
        bigNumber(world, POS, Direction.UP).extractEnergy(BigNumber.valueOf(1), false);
        // A manual sync replaces the client's amount with the server's new one.
        menu.syncFromDevice();
        assertValue(amount.subtract(BigDecimal.ONE), client.getContainer());

        ItemStack server = storage.getDisplayStack();
        assertEquals("Ultimate Flux Storage", server.get(DataComponents.CUSTOM_NAME).getString());
        assertEquals(Optional.of(0x336699), server.get(FluxDataComponents.FLUX_COLOR));
        // The long stored-energy component saturates again, while the symbol-energy component
        // holds the exact amount.
        assertEquals(Long.MAX_VALUE, server.get(FluxDataComponents.STORED_ENERGY));
        assertValue(amount.subtract(BigDecimal.ONE),
                server.get(FluxDataComponents.SYMBOL_ENERGY).containerState().number());
        ItemStack shown = client.getDisplayStack();
        // The client copy's display stack has no flux color component, but it still carries the
        // exact energy.
        assertEquals(Optional.empty(), shown.get(FluxDataComponents.FLUX_COLOR));
        assertValue(amount.subtract(BigDecimal.ONE),
                shown.get(FluxDataComponents.SYMBOL_ENERGY).containerState().number());
    }
}
