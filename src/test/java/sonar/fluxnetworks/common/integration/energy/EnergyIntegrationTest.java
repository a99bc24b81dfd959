/*
 * Checks how a flux point with an unlimited transfer limit feeds a Draconic energy core through a
 * pylon, and how Mekanism strict handlers are fed and drained. The first test expects one FE call
 * per tick until DraconicPylonSettings is enabled, and long OP batches after that. The second
 * expects an unlimited core to absorb an amount far past Long.MAX_VALUE in a single tick. The
 * third expects Mekanism remainders to be turned into accepted amounts that never go below zero.
 * Every test builds its own TestWorld, places the point at POINT and advances it with tick.
 */
package sonar.fluxnetworks.common.integration.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import com.brandon3055.draconicevolution.DraconicEvolution;
import com.brandon3055.draconicevolution.blocks.tileentity.TileEnergyCore;
import com.brandon3055.draconicevolution.blocks.tileentity.TileEnergyPylon;

import mekanism.api.Action;
import mekanism.api.energy.IStrictEnergyHandler;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import sonar.fluxnetworks.TestWorld;
import sonar.fluxnetworks.common.data.DraconicPylonSettings;
import sonar.fluxnetworks.common.device.TileUltimateFluxPoint;
import sonar.fluxnetworks.common.device.UltimateTransferLimit;
import sonar.fluxnetworks.common.device.energy.TestEngineOutputScheduler;

class EnergyIntegrationTest {

    /**
     * The pylon sits one block east at (5, 64, 0) and the core at (9, 64, 0); the Mekanism
     * receiver in the last test also takes the east neighbour and is reached from its WEST side.
     */
    private static final BlockPos POINT = new BlockPos(4, 64, 0);
    /**
     * Long.MAX_VALUE as a BigInteger, the unit in which the two Draconic tests scale their
     * amounts.
     */
    private static final BigInteger MAX = BigInteger.valueOf(Long.MAX_VALUE);

    /** Takes up to {@code room}; reports what it did not take, plus {@code over}, as the remainder. */
    static final class Strict implements IStrictEnergyHandler {

        /**
         * Free capacity; only an executed insert lowers it, and extraction never gives it back.
         */
        long room;
        long stored;
        /**
         * Added to every insert's remainder, so a test can push the remainder above the offer.
         */
        long over;

        Strict(long room) {
            this.room = room;
        }

        @Override
        public long insertEnergy(long amount, Action action) {
            long accepted = Math.min(amount, room);
            // A SIMULATE call reports the same remainder but leaves room and stored unchanged.
            if (action == Action.EXECUTE) {
                room -= accepted;
                stored += accepted;
            }
            // Example: room 500 and amount 200 give remainder 0; with room 0 and over = 50, an
            // offer of 1000 returns 1050.
            return amount - accepted + over;
        }

        @Override
        public long extractEnergy(long amount, Action action) {
            long taken = Math.min(amount, stored);
            if (action == Action.EXECUTE) {
                stored -= taken;
            }
            return taken;
        }
    }

    /**
     * Returns the point at POINT with its limit set to unlimited and its stored energy set to a
     * BigInteger that may exceed Long.MAX_VALUE.
     */
    private static TileUltimateFluxPoint unlimitedPoint(TestWorld world, BigInteger energy) {
        TileUltimateFluxPoint point = world.point(POINT);
        point.getTransferHandler().changeSettings(UltimateTransferLimit.parse("unlimited").toEditTag());
        point.getTransferHandler().getUltimateHandler().setEnergy(energy);
        return point;
    }

    // A pylon east of the point, linked to a core further east.
    private static TileEnergyCore pylonWithCore(TestWorld world) {
        TileEnergyPylon pylon = world.place(POINT.relative(Direction.EAST), DraconicEvolution.ENERGY_PYLON.get());
        BlockPos corePos = new BlockPos(9, 64, 0);
        // The link is only a position, and the pylon looks the core up in the level when asked, so
        // placing the core afterwards still works.
        pylon.setCore(corePos);
        return world.place(corePos, DraconicEvolution.ENERGY_CORE.get());
    }

    @Test
    void pylonIsFedAsFeUntilTheSettingSwitchesToBatches() {
        TestWorld world = new TestWorld();
        // 2 x Long.MAX_VALUE + 4 does not fit in a long, so no single receiveOP call can fill the
        // core.
        BigInteger capacity = MAX.multiply(BigInteger.TWO).add(BigInteger.valueOf(4));
        // Six more than the core can hold, so exactly 6 must be left in the point at the end.
        TileUltimateFluxPoint point = unlimitedPoint(world, capacity.add(BigInteger.valueOf(6)));
        TileEnergyCore core = pylonWithCore(world);
        core.energy.setCapacity(capacity);

        world.tick(1);
        // Plain FE: one int-sized call.
        BigInteger firstTick = BigInteger.valueOf(Integer.MAX_VALUE);
        assertEquals(firstTick, core.energy.getStoredBig());

        // Enabling this setting on the server switches later ticks from FE calls to OP batches.
        DraconicPylonSettings.get(world.server).setEnabled(true);
        world.tick(1);
        // receiveOP of Long.MAX_VALUE, then a short call that fills the core; 6 go back to the point.
        assertEquals(capacity, core.energy.getStoredBig());
        assertEquals(BigInteger.valueOf(6), point.getStoredEnergyBigInteger());
        // The statistic is expected to hold only this tick's transfer: capacity minus the first
        // tick's Integer.MAX_VALUE.
        assertEquals(capacity.subtract(firstTick),
                world.network.getStatistics().energyOutputContainer.toBigIntegerTransferValue());
    }

    @Test
    void unlimitedCoreIsWrittenDirectlyPastLongMax() {
        TestWorld world = new TestWorld();
        DraconicPylonSettings.get(world.server).setEnabled(true);
        // 100 x Long.MAX_VALUE + 7 is more than one batch of 64 x Long.MAX_VALUE.
        BigInteger amount = MAX.multiply(BigInteger.valueOf(100)).add(BigInteger.valueOf(7));
        TileUltimateFluxPoint point = unlimitedPoint(world, amount);
        TileEnergyCore core = pylonWithCore(world);
        // Unlimited skips the capacity check, so the core accepts every amount it is offered.
        core.energy.setUnlimited(true);
        // With 5 already stored, the expected total of amount + 5 shows that the tick adds to the
        // stored energy rather than replacing it.
        core.energy.receive(5, false);

        world.tick(1);
        assertEquals(amount.add(BigInteger.valueOf(5)), core.energy.getStoredBig());
        // The whole 100 x Long.MAX_VALUE + 7 leaves the point within one tick.
        assertEquals(BigInteger.ZERO, point.getStoredEnergyBigInteger());
    }

    @Test
    void mekanismRemaindersBecomeAcceptedAmounts() {
        TestWorld world = new TestWorld();
        TileUltimateFluxPoint point = world.point(POINT);
        // The point keeps its default limit here; 5000 fits easily in a long.
        point.getTransferHandler().getUltimateHandler().setEnergy(BigInteger.valueOf(5000));
        BlockPos pos = POINT.relative(Direction.EAST);
        TestWorld.Receiver receiver = world.receiver(pos);
        // Room 1000, so the offer of 5000 comes back with a remainder of 4000.
        Strict strict = new Strict(1000);
        receiver.strict = strict;

        world.tick(1);
        // Offered 5000, remainder 4000: 1000 delivered and 4000 back in the point.
        assertEquals(1000, strict.stored);
        // The remainder is returned to the point: 5000 - 1000 = 4000.
        assertEquals(BigInteger.valueOf(4000), point.getStoredEnergyBigInteger());

        MekanismEnergyTarget mekanism = (MekanismEnergyTarget) MekanismEnergyTarget.CONNECTOR;
        // receiveFrom pulls from the handler: 400 is taken out of the 1000 stored, leaving 600.
        assertEquals(400, mekanism.receiveFrom(400, receiver, Direction.WEST, false));
        assertEquals(600, strict.stored);

        // The first tick left room at 0 and extraction does not restore it, so it is reset here;
        // sends of 200 and then 300 fill it again.
        strict.room = 500;
        TestEngineOutputScheduler.Target target = MekanismEnergyTarget.find(world.level, pos, Direction.WEST);
        // Room 500 - 200 leaves 300.
        assertEquals(200, target.send(200, false));
        // The simulated send reports 300 without using up the room, so the executed send that
        // follows still gets 300.
        assertEquals(300, target.send(1000, true));
        assertEquals(300, target.send(1000, false));
        // Room is now 0, so the remainder of 1000 equals the offer and nothing is accepted.
        assertEquals(0, target.send(1000, false));
        // 600 + 200 + 300 = 1100.
        assertEquals(1100, strict.stored);
        // A remainder beyond the offer accepts nothing rather than a negative amount.
        strict.over = 50;
        // The remainder is 0 room + 1000 + 50 = 1050, which exceeds the offer of 1000.
        assertEquals(0, target.send(1000, false));
        // The connector's sendTo is expected to give 0 for the same handler in this case.
        assertEquals(0, mekanism.sendTo(1000, receiver, Direction.WEST, false));
    }
}
