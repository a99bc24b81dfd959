/*
 * Unit tests of exact energy numbers and the code around them. They cover transfer-limit parsing,
 * display formatting from plain values to levelled exponents, reading container states from each
 * tag form, tag and packet round trips, and the countable boundary at 10^65536. Symbolic sizes are
 * reached directly by writing one exponent limb into a hand-made tag.
 */
package sonar.fluxnetworks.api.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import sonar.fluxnetworks.client.gui.BigNumberDisplayFormatter;
import sonar.fluxnetworks.common.data.SymbolEnergyComponent;
import sonar.fluxnetworks.common.device.UltimateTransferLimit;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

class BigNumberTest {

    // A bare number tag: coefficient x 10^E with the single exponent limb layer<layer>/<index>.
    private static CompoundTag numberTag(String coefficient, int layer, int index, long limb) {
        // The coefficient's own tag is reused and only its exponent entry is replaced;
        // numberTag("2.5", 6, 0, 1) keeps 2.5 and sets limb 0 of layer 6 to 1.
        CompoundTag limbs = new CompoundTag();
        limbs.putLong(Integer.toString(index), limb);
        CompoundTag exponent = new CompoundTag();
        exponent.put("layer" + layer, limbs);
        CompoundTag number = BigNumber.fromBigDecimal(new BigDecimal(coefficient)).toTag();
        number.put("exponent", exponent);
        return number;
    }

    /**
     * Compares with compareTo rather than equals, so two forms of the same amount pass; the
     * message supplier builds the strings only on failure.
     */
    private static void assertSameValue(BigNumber expected, BigNumber actual) {
        assertEquals(0, expected.compareTo(actual), () -> expected.toCalculationString() + " vs "
                + actual.toCalculationString());
    }

    @Test
    void transferLimitParsesAndWritesEditTag() {
        // Every listed spelling, including one padded with spaces, parses to the unlimited limit:
        // text ∞ and no amount.
        for (String word : new String[]{"∞", " Unlimited ", "无限", "无上限"}) {
            UltimateTransferLimit unlimited = UltimateTransferLimit.parse(word);
            assertEquals("∞", unlimited.text());
            assertNull(unlimited.amount());
        }
        // A scientific integer is normalised to plain text, while a fractional amount such as 1.5
        // is rejected with null.
        UltimateTransferLimit limit = UltimateTransferLimit.parse("2.5e3");
        assertEquals("2500", limit.text());
        assertSameValue(BigNumber.valueOf(2500), limit.amount());
        assertNull(UltimateTransferLimit.parse("1.5"));
        // Past a long the text keeps scientific form but the amount stays exact at 10^19; a
        // 129-digit string of ones is rejected.
        UltimateTransferLimit large = UltimateTransferLimit.parse("1e19");
        assertEquals("1e19", large.text());
        assertSameValue(BigNumber.valueOf(BigInteger.TEN.pow(19)), large.amount());
        assertNull(UltimateTransferLimit.parse("1".repeat(129)));

        // A finite limit writes its text under TAG with disable_limit false; the unlimited one
        // omits TAG and sets disable_limit true.
        CompoundTag edit = limit.toEditTag();
        assertEquals("2500", edit.getString(UltimateTransferLimit.TAG));
        assertFalse(edit.getBoolean("disable_limit"));
        edit = UltimateTransferLimit.parse("unlimited").toEditTag();
        assertFalse(edit.contains(UltimateTransferLimit.TAG));
        assertTrue(edit.getBoolean("disable_limit"));
    }

    @Test
    void formatterCompactsEachRange() {
        BigNumber small = BigNumber.valueOf(2500);
        assertEquals("2.5E3 FE", BigNumberDisplayFormatter.compactEnergy(small));
        assertEquals("3", BigNumberDisplayFormatter.compactExponent(small));
        assertEquals("0", BigNumberDisplayFormatter.compactEnergyLevel(small));

        // 2^63 = 9223372036854775808, ten significant digits half up.
        BigNumber pastLong = BigNumber.valueOf(Long.MAX_VALUE).addEnergy(1);
        assertEquals("9.223372037E18 FE", BigNumberDisplayFormatter.compactEnergy(pastLong));
        assertEquals("18", BigNumberDisplayFormatter.compactExponent(pastLong));

        // An 11-digit exponent is itself shortened: 12345678901 -> 1.23456789E10.
        BigNumber symbolic = UltimateTransferLimit.parse("1e12345678901").amount();
        assertEquals("1E(1.23456789E10) FE", BigNumberDisplayFormatter.compactEnergy(symbolic));
        assertEquals("1.23456789E10", BigNumberDisplayFormatter.compactExponent(symbolic));
        // An 11-digit decimal exponent still reports energy level 0.
        assertEquals("0", BigNumberDisplayFormatter.compactEnergyLevel(symbolic));

        // E = 2^(63 x 393216) = 2^24772608, energy level 1; log10(E) = 7457298.0788255...,
        // and 10^0.0788255 = 1.199017456.
        BigNumber levelled = new SymbolEnergyComponent(numberTag("2.5", 6, 0, 1)).containerState().number();
        assertEquals("2.5E(1.199017456E7457298) FE", BigNumberDisplayFormatter.compactEnergy(levelled));
        assertEquals("1.199017456E7457298", BigNumberDisplayFormatter.compactExponent(levelled));
        assertEquals("1", BigNumberDisplayFormatter.compactEnergyLevel(levelled));
        // The calculation string keeps the level factor separate, while the lowest-level form
        // folds it into one exponent, 1 x 2^24772608 + 0.
        assertEquals("2.5 x 10^(0) x (10^(2^24772608))^1 FE", levelled.toCalculationString());
        assertEquals("2.5 x 10^(1 x 2^24772608 + 0) FE", levelled.toLowestLevelEquivalentString());
        // Converting this exponent to a BigInteger throws ArithmeticException.
        assertThrows(ArithmeticException.class, levelled::toBigIntegerExponent);
    }

    @Test
    void symbolComponentReadsEachTagForm() {
        // Created once and changed once, so the snapshot's version is 1: each mutation adds one to
        // the change counter.
        BigNumber stored = BigNumber.valueOf(2000).addEnergy(500);
        ContainerState state = SymbolEnergyComponent.of(stored).containerState();
        assertSameValue(BigNumber.valueOf(2500), state.number());
        assertEquals(1L, state.version());

        // K layer limb 5: E = 3 x 2^(63 x 65541).
        ContainerState bare = new SymbolEnergyComponent(numberTag("4", 1, 5, 3)).containerState();
        // A bare tag carries no version and reads as 0; stateMaxK is 5 because ContainerState.of
        // scans the K layer down from its top index to the first non-zero limb.
        assertEquals(0L, bare.version());
        assertEquals(5, bare.stateMaxK());
        assertEquals(0, bare.M());
        assertEquals(1, bare.K());
        assertEquals(0, bare.towerHeight());
        assertEquals(3L, bare.number().getK(5));

        // A tag with neither a container state nor a number reads as zero with stateMaxK -1,
        // despite its long energy entry.
        CompoundTag other = new CompoundTag();
        other.putLong("energy", 7);
        ContainerState zero = new SymbolEnergyComponent(other).containerState();
        assertTrue(zero.number().isZero());
        assertEquals(0L, zero.version());
        assertEquals(-1, zero.stateMaxK());
    }

    @Test
    void containerStateRoundTrips() {
        BigNumber number = BigNumber.fromTag(numberTag("1.5", 1, 5, 3));
        number.addEnergy(BigNumber.valueOf(7));
        ContainerState state = number.toContainerState();

        // The packet codec goes through the same compound tag, so both copies recompute their
        // summary fields from the number and must match the original.
        ContainerState fromTag = ContainerState.fromTag(state.toTag());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ContainerState.STREAM_CODEC.encode(buf, state);
        ContainerState fromBuffer = ContainerState.STREAM_CODEC.decode(buf);
        for (ContainerState copy : new ContainerState[]{fromTag, fromBuffer}) {
            assertSameValue(number, copy.number());
            assertEquals(1L, copy.version());
            assertEquals(5, copy.stateMaxK());
            assertEquals(1, copy.K());
            assertEquals(state.digitsFingerprint(), copy.digitsFingerprint());
        }

        BigNumber target = BigNumber.valueOf(9).addEnergy(1);
        // target reached version 1 through addEnergy; loading the state counts as one more change,
        // giving 2 rather than the source's version 1.
        target.fromContainerState(fromBuffer);
        assertSameValue(number, target);
        assertEquals(2L, target.toContainerState().version());
    }

    @Test
    void countableBoundaryAndSaturation() {
        BigInteger largestCountable = BigInteger.TEN.pow(65536).subtract(BigInteger.ONE);
        BigNumber value = BigNumber.valueOf(largestCountable);
        assertEquals(Optional.of(largestCountable), value.getExactEnergy());
        assertEquals(Long.MAX_VALUE, value.getEnergyStoredLong());

        // deepCopy leaves value intact; one more unit reaches 10^65536, where exact views turn
        // empty, null or zero and only symbolic strings remain.
        BigNumber bound = value.deepCopy().addEnergy(1);
        assertNull(bound.toExactTransferDecimal());
        assertEquals(Optional.empty(), bound.getExactEnergy());
        assertEquals(BigInteger.ZERO, bound.toBigIntegerTransferValue());
        assertEquals("1E65536 FE", bound.toDisplayString());
        assertEquals("1 x 10^65536 FE", bound.toCalculationString());
        assertTrue(bound.compareTo(value) > 0);
        assertEquals(Long.MAX_VALUE, bound.getEnergyStoredLong());
        // 10^65536 - 9 x 10^65535 is countable again.
        bound.subtract(BigNumber.scientific("9", 65535));
        assertEquals(Optional.of(BigInteger.TEN.pow(65535)), bound.getExactEnergy());

        // Fractions stay exact in the calculation string, and the long view truncates 1234.5678 to
        // 1234.
        BigNumber fraction = BigNumber.fromBigDecimal(new BigDecimal("1234.5678"));
        assertEquals("1234.5678 FE", fraction.toCalculationString());
        assertEquals("1.2345678E3 FE", fraction.toDisplayString());
        assertEquals(1234L, fraction.getEnergyStoredLong());

        // Subtraction clamps at zero: 5 - 7 gives zero, and subtracting a number from itself also
        // gives zero.
        BigNumber five = BigNumber.valueOf(5);
        assertTrue(five.subtract(BigNumber.valueOf(7)).isZero());
        BigNumber same = BigNumber.valueOf(9);
        assertTrue(same.subtract(same).isZero());
        // The shared ZERO constant rejects mutation, so running totals such as NetworkStatistics's
        // accumulators start from new BigNumber(0L).
        assertThrows(UnsupportedOperationException.class, () -> BigNumber.ZERO.addEnergy(1));
    }
}
