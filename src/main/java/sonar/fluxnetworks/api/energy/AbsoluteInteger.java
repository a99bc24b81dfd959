package sonar.fluxnetworks.api.energy;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;

/**
 * An immutable, non-negative integer of any size, kept as sparse positive 63-bit limbs: the limb
 * at position p holds bits [63p, 63p + 63). Only non-zero limbs are stored, so a value with a
 * single limb far out costs no more than a small one.
 */
public final class AbsoluteInteger implements Comparable<AbsoluteInteger> {

    /** Positions per tag layer: limb N x 65536 + index is stored as "layer N" -> "index". */
    public static final int LAYER_SIZE = 65536;
    public static final AbsoluteInteger ZERO = new AbsoluteInteger(new long[0], new long[0]);

    private static final long LIMB_MASK = Long.MAX_VALUE;

    // Ascending positions and their limbs, every limb positive.
    private final long[] mPositions;
    private final long[] mLimbs;

    private AbsoluteInteger(long[] positions, long[] limbs) {
        mPositions = positions;
        mLimbs = limbs;
    }

    public static AbsoluteInteger valueOf(long value) {
        return value == 0 ? ZERO : new AbsoluteInteger(new long[]{0}, new long[]{value});
    }

    public static AbsoluteInteger valueOf(BigInteger value) {
        TreeMap<Long, Long> limbs = new TreeMap<>();
        BigInteger mask = BigInteger.valueOf(LIMB_MASK);
        for (long position = 0; value.signum() > 0; position++, value = value.shiftRight(63)) {
            limbs.put(position, value.and(mask).longValue());
        }
        return of(limbs);
    }

    // Builds a value from position -> limb, dropping zero limbs.
    private static AbsoluteInteger of(TreeMap<Long, Long> limbs) {
        limbs.values().removeIf(limb -> limb == 0);
        long[] positions = new long[limbs.size()];
        long[] values = new long[limbs.size()];
        int i = 0;
        for (var entry : limbs.entrySet()) {
            positions[i] = entry.getKey();
            values[i++] = entry.getValue();
        }
        return positions.length == 0 ? ZERO : new AbsoluteInteger(positions, values);
    }

    private TreeMap<Long, Long> toMap() {
        TreeMap<Long, Long> limbs = new TreeMap<>();
        for (int i = 0; i < mPositions.length; i++) {
            limbs.put(mPositions[i], mLimbs[i]);
        }
        return limbs;
    }

    public boolean isZero() {
        return mPositions.length == 0;
    }

    /** The limb at this position, 0 where none is stored. */
    public long limb(long position) {
        int i = Arrays.binarySearch(mPositions, position);
        return i >= 0 ? mLimbs[i] : 0L;
    }

    /** Number of non-zero limbs. */
    public int limbCount() {
        return mPositions.length;
    }

    /** Bits needed to write this value (0 for zero), saturating at Long.MAX_VALUE. */
    public long bitLength() {
        if (isZero()) {
            return 0;
        }
        long top = mPositions[mPositions.length - 1];
        long bits = 64 - Long.numberOfLeadingZeros(mLimbs[mLimbs.length - 1]);
        return top > (Long.MAX_VALUE - 64) / 63 ? Long.MAX_VALUE : top * 63 + bits;
    }

    public AbsoluteInteger add(long value) {
        TreeMap<Long, Long> limbs = toMap();
        long carry = value;
        for (long position = 0; carry != 0; position++) {
            // Both terms are below 2^63, so the unsigned sum fits 64 bits.
            long sum = limbs.getOrDefault(position, 0L) + carry;
            limbs.put(position, sum & LIMB_MASK);
            carry = sum >>> 63;
        }
        return of(limbs);
    }

    /** @throws ArithmeticException if the result would be negative */
    public AbsoluteInteger subtract(long value) {
        if (compareTo(valueOf(value)) < 0) {
            throw new ArithmeticException("negative result");
        }
        TreeMap<Long, Long> limbs = toMap();
        long borrow = value;
        for (long position = 0; borrow != 0; position++) {
            long difference = limbs.getOrDefault(position, 0L) - borrow;
            limbs.put(position, difference & LIMB_MASK);
            borrow = difference < 0 ? 1 : 0;
        }
        return of(limbs);
    }

    /** This value divided by 2^(63 x limbs), rounded down. */
    public AbsoluteInteger shiftRight(long limbs) {
        int from = firstIndexAtOrAbove(limbs);
        long[] positions = Arrays.copyOfRange(mPositions, from, mPositions.length);
        for (int i = 0; i < positions.length; i++) {
            positions[i] -= limbs;
        }
        return positions.length == 0 ? ZERO
                : new AbsoluteInteger(positions, Arrays.copyOfRange(mLimbs, from, mLimbs.length));
    }

    /** This value modulo 2^(63 x limbs): the limbs below that position. */
    public AbsoluteInteger truncate(long limbs) {
        int to = firstIndexAtOrAbove(limbs);
        return to == 0 ? ZERO : new AbsoluteInteger(Arrays.copyOf(mPositions, to), Arrays.copyOf(mLimbs, to));
    }

    private int firstIndexAtOrAbove(long position) {
        int i = Arrays.binarySearch(mPositions, position);
        return i >= 0 ? i : -i - 1;
    }

    public BigInteger toBigInteger() {
        BigInteger value = BigInteger.ZERO;
        for (int i = 0; i < mPositions.length; i++) {
            value = value.or(BigInteger.valueOf(mLimbs[i]).shiftLeft(Math.toIntExact(mPositions[i] * 63)));
        }
        return value;
    }

    /**
     * Plain decimal digits up to 4096 bits; larger values as their limbs,
     * "a x 2^(63p) + ... + b", highest first.
     */
    public String toCalculationString() {
        if (bitLength() <= 4096) {
            return toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = mPositions.length - 1; i >= 0; i--) {
            text.append(text.isEmpty() ? "" : " + ").append(mLimbs[i]);
            if (mPositions[i] != 0) {
                text.append(" x 2^").append(BigInteger.valueOf(mPositions[i]).multiply(BigInteger.valueOf(63)));
            }
        }
        return text.toString();
    }

    /** {"layer<N>": {"<index>": limb}} for the limb at N x 65536 + index. */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < mPositions.length; i++) {
            String layer = "layer" + mPositions[i] / LAYER_SIZE;
            CompoundTag limbs = tag.getCompound(layer);
            limbs.putLong(Long.toString(mPositions[i] % LAYER_SIZE), mLimbs[i]);
            tag.put(layer, limbs);
        }
        return tag;
    }

    /** Reads {@link #toTag()}. */
    public static AbsoluteInteger fromTag(CompoundTag tag) {
        TreeMap<Long, Long> limbs = new TreeMap<>();
        for (String layerKey : tag.getAllKeys()) {
            long layer = Long.parseLong(layerKey.substring(5));
            CompoundTag limbTag = tag.getCompound(layerKey);
            for (String key : limbTag.getAllKeys()) {
                limbs.put(layer * LAYER_SIZE + Long.parseLong(key), limbTag.getLong(key));
            }
        }
        return of(limbs);
    }

    @Override
    public int compareTo(@Nonnull AbsoluteInteger other) {
        int i = mPositions.length - 1;
        int j = other.mPositions.length - 1;
        // Limbs are positive, so the first difference from the top decides.
        for (; i >= 0 && j >= 0; i--, j--) {
            if (mPositions[i] != other.mPositions[j]) {
                return mPositions[i] > other.mPositions[j] ? 1 : -1;
            }
            if (mLimbs[i] != other.mLimbs[j]) {
                return mLimbs[i] > other.mLimbs[j] ? 1 : -1;
            }
        }
        return Integer.compare(i, j);
    }

    /** Decimal digits. */
    @Override
    public String toString() {
        return toBigInteger().toString();
    }
}
