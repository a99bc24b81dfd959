package sonar.fluxnetworks.api.energy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * A mutable, non-negative amount of energy: coefficient x 10^E with E a whole number >= 0.
 * <p>
 * Below 10^65536 (at most 65536 whole digits) the value is countable and kept exactly, fractions
 * included; E is then its floor(log10), or 0 below 1. From 10^65536 up it is symbolic: a
 * coefficient 1 <= c < 10 rounded to 34 digits and an unbounded E, so sums and differences round,
 * while comparisons stay exact.
 * <p>
 * E's 63-bit limbs are read in layers of 65536 positions: m, K, digits, maxCounter, maxPlus1,
 * maxPlus2; the limbs from position 393216 up form the energy level.
 */
public class BigNumber implements Comparable<BigNumber> {

    public static final BigNumber ZERO = new BigNumber(0L);

    // E at and above which a value is symbolic.
    private static final int COUNTABLE_EXPONENTS = 65536;
    private static final int LAYER_SIZE = AbsoluteInteger.LAYER_SIZE;
    // First limb position of the energy level.
    private static final long LEVEL_POSITION = 6L * LAYER_SIZE;
    // Bits of E below the energy level: 63 x 393216.
    private static final long LEVEL_BITS = 63 * LEVEL_POSITION;
    private static final MathContext SYMBOLIC_CONTEXT = MathContext.DECIMAL128;
    // An operand more than this many orders of magnitude smaller cannot change a rounded result.
    private static final int NEGLIGIBLE_ORDERS = 40;

    // The exact value while countable, else null.
    @Nullable
    private BigDecimal mExact;
    // E while countable.
    private int mSmallExponent;
    // Coefficient and E while symbolic.
    private BigDecimal mCoefficient;
    private AbsoluteInteger mExponent;
    private long mChangeCount;

    /** A negative value gives zero, as in every factory here. */
    public BigNumber(long value) {
        mExact = BigDecimal.valueOf(Math.max(0L, value));
        mSmallExponent = exponentOf(mExact);
    }

    public static BigNumber valueOf(long value) {
        return new BigNumber(value);
    }

    /** A negative value gives zero. */
    public static BigNumber valueOf(BigInteger value) {
        return fromBigDecimal(new BigDecimal(value));
    }

    /** A negative value gives zero. */
    public static BigNumber fromBigDecimal(BigDecimal value) {
        BigNumber number = new BigNumber(0L);
        number.set(value, AbsoluteInteger.ZERO);
        return number;
    }

    /** mantissa x 10^power, for decimal texts such as ("2.5", "3"). */
    public static BigNumber scientific(String mantissa, String power) {
        BigDecimal coefficient = new BigDecimal(mantissa);
        BigInteger exponent = new BigInteger(power);
        if (exponent.signum() < 0) {
            return fromBigDecimal(coefficient.scaleByPowerOfTen(exponent.intValueExact()));
        }
        BigNumber number = new BigNumber(0L);
        number.set(coefficient, AbsoluteInteger.valueOf(exponent));
        return number;
    }

    public static BigNumber scientific(String mantissa, int power) {
        return scientific(mantissa, Integer.toString(power));
    }

    /**
     * {"coefficient": unscaled value as bytes, "scale": its scale, "exponent": E as an {@link AbsoluteInteger}
     * tag}, value = coefficient x 10^E. Bytes, since a string tag holds at most 65535 bytes.
     */
    public CompoundTag toTag() {
        BigDecimal coefficient = getCoefficient().stripTrailingZeros();
        CompoundTag tag = new CompoundTag();
        tag.putByteArray("coefficient", coefficient.unscaledValue().toByteArray());
        tag.putInt("scale", coefficient.scale());
        tag.put("exponent", exponent().toTag());
        return tag;
    }

    /** Reads {@link #toTag()}; a missing coefficient reads as zero. */
    public static BigNumber fromTag(CompoundTag tag) {
        BigNumber number = new BigNumber(0L);
        byte[] coefficient = tag.getByteArray("coefficient");
        if (coefficient.length > 0) {
            number.set(new BigDecimal(new BigInteger(coefficient), tag.getInt("scale")),
                    AbsoluteInteger.fromTag(tag.getCompound("exponent")));
        }
        return number;
    }

    // floor(log10 value), or 0 below 1.
    private static int exponentOf(BigDecimal exact) {
        return exact.signum() == 0 ? 0 : Math.max(0, exact.precision() - exact.scale() - 1);
    }

    // Makes this value c x 10^e, countable or symbolic as its size decides.
    private void set(BigDecimal c, AbsoluteInteger e) {
        if (c.signum() <= 0) {
            setExact(BigDecimal.ZERO);
            return;
        }
        // c = c1 x 10^shift with 1 <= c1 < 10, so the value is c1 x 10^(e + shift).
        long shift = (long) c.precision() - c.scale() - 1;
        BigDecimal c1 = c.scaleByPowerOfTen((int) -shift);
        AbsoluteInteger exponent;
        if (e.bitLength() < 63) {
            long total = e.limb(0) + shift;
            if (total < COUNTABLE_EXPONENTS) {
                setExact(c1.scaleByPowerOfTen(Math.toIntExact(total)));
                return;
            }
            exponent = AbsoluteInteger.valueOf(total);
        } else {
            exponent = shift >= 0 ? e.add(shift) : e.subtract(-shift);
        }
        c1 = c1.round(SYMBOLIC_CONTEXT);
        // Rounding 9.99...95 gives 10.
        if (c1.compareTo(BigDecimal.TEN) >= 0) {
            c1 = c1.movePointLeft(1);
            exponent = exponent.add(1);
        }
        mExact = null;
        mCoefficient = c1;
        mExponent = exponent;
    }

    private void setExact(BigDecimal exact) {
        mExact = exact;
        mSmallExponent = exponentOf(exact);
        mCoefficient = null;
        mExponent = null;
    }

    // Counts a change; the shared ZERO refuses every one.
    private void change() {
        if (this == ZERO) {
            throw new UnsupportedOperationException("BigNumber.ZERO is immutable");
        }
        mChangeCount++;
    }

    private boolean isCountable() {
        return mExact != null;
    }

    private AbsoluteInteger exponent() {
        return isCountable() ? AbsoluteInteger.valueOf(mSmallExponent) : mExponent;
    }

    public int signum() {
        return isZero() ? 0 : 1;
    }

    public boolean isZero() {
        return isCountable() && mExact.signum() == 0;
    }

    public boolean isEmpty() {
        return isZero();
    }

    @Override
    public int compareTo(@Nonnull BigNumber other) {
        if (isCountable() || other.isCountable()) {
            // Every symbolic value lies above every countable one.
            return isCountable() && other.isCountable() ? mExact.compareTo(other.mExact)
                    : isCountable() ? -1 : 1;
        }
        int byExponent = mExponent.compareTo(other.mExponent);
        return byExponent != 0 ? byExponent : mCoefficient.compareTo(other.mCoefficient);
    }

    /** An independent copy, carrying the change counter. */
    public BigNumber deepCopy() {
        BigNumber copy = new BigNumber(0L);
        copy.copyFrom(this);
        copy.mChangeCount = mChangeCount;
        return copy;
    }

    private void copyFrom(BigNumber other) {
        mExact = other.mExact;
        mSmallExponent = other.mSmallExponent;
        mCoefficient = other.mCoefficient;
        mExponent = other.mExponent;
    }

    public BigNumber addEnergy(BigNumber other) {
        change();
        if (isCountable() && other.isCountable()) {
            set(mExact.add(other.mExact), AbsoluteInteger.ZERO);
        } else {
            BigNumber larger = exponent().compareTo(other.exponent()) >= 0 ? this : other;
            combine(larger, larger == this ? other : this, false);
        }
        return this;
    }

    /** Adds a long; a negative amount is subtracted, stopping at zero. */
    public BigNumber addEnergy(long amount) {
        return amount >= 0 ? addEnergy(valueOf(amount)) : subtract(valueOf(BigInteger.valueOf(amount).negate()));
    }

    /** Subtracts other, stopping at zero. */
    public BigNumber subtract(BigNumber other) {
        change();
        if (other.compareTo(this) >= 0) {
            setExact(BigDecimal.ZERO);
        } else if (isCountable()) {
            set(mExact.subtract(other.mExact), AbsoluteInteger.ZERO);
        } else {
            combine(this, other, true);
        }
        return this;
    }

    // Sets this to a + b, or a - b, where a has the larger E and a or b is symbolic.
    private void combine(BigNumber a, BigNumber b, boolean subtract) {
        AbsoluteInteger exponent = a.exponent();
        if (exponent.compareTo(b.exponent().add(NEGLIGIBLE_ORDERS)) > 0) {
            // b is below a rounded coefficient's last digit and leaves a as it is.
            copyFrom(a);
            return;
        }
        // E(a) - E(b) is at most 40 here, so the difference of the lowest limbs is exact.
        int orders = (int) ((exponent.limb(0) - b.exponent().limb(0)) & Long.MAX_VALUE);
        BigDecimal smaller = b.getCoefficient().scaleByPowerOfTen(-orders);
        BigDecimal c = a.getCoefficient();
        set(subtract ? c.subtract(smaller) : c.add(smaller), exponent);
    }

    /** A new min(this, limit); both are left unchanged. */
    public BigNumber quote(BigNumber limit) {
        return (compareTo(limit) <= 0 ? this : limit).deepCopy();
    }

    /** The whole part, saturating at Long.MAX_VALUE. */
    public long getEnergyStoredLong() {
        if (!isCountable() || mSmallExponent > 18) {
            return Long.MAX_VALUE;
        }
        BigInteger floor = mExact.toBigInteger();
        return floor.bitLength() < 64 ? floor.longValue() : Long.MAX_VALUE;
    }

    /** c with value = c x 10^E: exact while countable, 1 <= c < 10 to 34 digits while symbolic. */
    public BigDecimal getCoefficient() {
        return isCountable() ? mExact.scaleByPowerOfTen(-mSmallExponent) : mCoefficient;
    }

    /** The exact value while countable, else null. */
    @Nullable
    public BigDecimal toExactTransferDecimal() {
        return mExact;
    }

    /** The whole part while countable, else empty. */
    public Optional<BigInteger> getExactEnergy() {
        return isCountable() ? Optional.of(mExact.toBigInteger()) : Optional.empty();
    }

    /** The whole part while countable, else zero. */
    public BigInteger toBigIntegerTransferValue() {
        return isCountable() ? mExact.toBigInteger() : BigInteger.ZERO;
    }

    // Limbs of E by layer; index outside [0, 65536) gives 0.

    public long getM(int index) {
        return exponentLimb(0, index);
    }

    public long getK(int index) {
        return exponentLimb(1, index);
    }

    public long getDigits(int index) {
        return exponentLimb(2, index);
    }

    public long getMaxCounter(int index) {
        return exponentLimb(3, index);
    }

    public long getMaxPlus1(int index) {
        return exponentLimb(4, index);
    }

    public long getMaxPlus2(int index) {
        return exponentLimb(5, index);
    }

    private long exponentLimb(int layer, int index) {
        if (index < 0 || index >= LAYER_SIZE) {
            return 0L;
        }
        if (isCountable()) {
            return layer == 0 && index == 0 ? mSmallExponent : 0L;
        }
        return mExponent.limb((long) layer * LAYER_SIZE + index);
    }

    /** E >> (63 x 393216). */
    public AbsoluteInteger getEnergyLevel() {
        return isCountable() ? AbsoluteInteger.ZERO : mExponent.shiftRight(LEVEL_POSITION);
    }

    public String getEnergyLevelString() {
        return getEnergyLevel().toString();
    }

    /** What one energy level is worth. */
    public static String getEnergyLevelUnitCalculationString() {
        return "10^(2^" + LEVEL_BITS + ") FE";
    }

    public ExponentLayerUsage getExponentLayerUsage() {
        int[] counts = new int[6];
        for (int layer = 0; layer < counts.length; layer++) {
            long from = (long) layer * LAYER_SIZE;
            counts[layer] = isCountable() ? (layer == 0 && mSmallExponent != 0 ? 1 : 0)
                    : mExponent.shiftRight(from).truncate(LAYER_SIZE).limbCount();
        }
        return new ExponentLayerUsage(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5]);
    }

    public boolean isExponentZero() {
        return isCountable() && mSmallExponent == 0;
    }

    /** @throws ArithmeticException when the energy level is not zero */
    public BigInteger toBigIntegerExponent() {
        if (!getEnergyLevel().isZero()) {
            throw new ArithmeticException("exponent beyond 2^" + LEVEL_BITS);
        }
        return exponent().toBigInteger();
    }

    private String coefficientText() {
        BigDecimal c = getCoefficient().stripTrailingZeros();
        return (c.scale() < 0 ? c.setScale(0) : c).toPlainString();
    }

    /**
     * "c E e FE" while E has at most 4096 bits (2500 gives "2.5E3 FE"); beyond that E is written
     * "(>2^4096)", which is no plain scientific form, so a formatter reads the limbs instead.
     */
    public String toDisplayString() {
        if (isZero()) {
            return "0 FE";
        }
        AbsoluteInteger exponent = exponent();
        return coefficientText() + "E" + (exponent.bitLength() <= 4096 ? exponent : "(>2^4096)") + " FE";
    }

    /**
     * Plain digits while countable ("2500 FE"), else "c x 10^E FE", with the energy level split
     * off as a power of 10^(2^24772608) when it is not zero.
     */
    public String toCalculationString() {
        if (isCountable()) {
            BigDecimal exact = mExact.stripTrailingZeros();
            return (exact.scale() < 0 ? exact.setScale(0) : exact).toPlainString() + " FE";
        }
        AbsoluteInteger level = getEnergyLevel();
        if (level.isZero()) {
            return coefficientText() + " x 10^" + bracket(toExponentCalculationString()) + " FE";
        }
        return coefficientText() + " x 10^(" + mExponent.truncate(LEVEL_POSITION).toCalculationString()
                + ") x (10^(2^" + LEVEL_BITS + "))^" + level + " FE";
    }

    private static String bracket(String expression) {
        return expression.contains(" ") ? "(" + expression + ")" : expression;
    }

    /** E as digits up to 4096 bits, else as its limbs "a x 2^(63p) + ... + b". */
    public String toExponentCalculationString() {
        return exponent().toCalculationString();
    }

    /** The value with the energy level folded into the exponent. */
    public String toLowestLevelEquivalentString() {
        AbsoluteInteger level = getEnergyLevel();
        if (level.isZero()) {
            return toCalculationString();
        }
        return coefficientText() + " x 10^(" + level + " x 2^" + LEVEL_BITS + " + "
                + mExponent.truncate(LEVEL_POSITION).toCalculationString() + ") FE";
    }

    /** A snapshot of this value with its change counter as the version. */
    public ContainerState toContainerState() {
        return ContainerState.of(mChangeCount, deepCopy());
    }

    /** Replaces this value with a copy of the state's number. */
    public void fromContainerState(ContainerState state) {
        change();
        copyFrom(state.number());
    }

    /** Non-zero limbs of E in each of the six layers. */
    public record ExponentLayerUsage(int m, int k, int digits, int maxCounter, int maxPlus1, int maxPlus2) {

        public int total() {
            return m + k + digits + maxCounter + maxPlus1 + maxPlus2;
        }
    }
}
