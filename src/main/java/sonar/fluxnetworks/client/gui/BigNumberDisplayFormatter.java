/*
 * Turns BigNumber values into short strings for the screen, keeping at most ten significant
 * digits. When a value's own display text is a plain mantissa-E-exponent form, it is parsed and
 * rounded directly. Otherwise the digits behind the exponent or the energy level are gathered into
 * a SparseInteger, a map from position to 63-bit chunk. That map prints itself exactly when small
 * and through a base-10 logarithm estimate when large. Exponents that are themselves too long are
 * written in the same form and wrapped in parentheses, giving strings such as 1.5E(2.3E15) FE.
 */
package sonar.fluxnetworks.client.gui;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;
import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Presentation-only formatting for {@link BigNumber}.
 */
public final class BigNumberDisplayFormatter {

    /**
     * Digits kept in every mantissa; values whose decimal form fits in this many digits are
     * printed in full.
     */
    private static final int SIGNIFICANT_DIGITS = 10;
    /**
     * First position used for energy level chunks in readDecimalExponent, so they sit after the
     * six local layers.
     */
    private static final int LOCAL_DIGIT_COUNT = 393_216;
    private static final MathContext DISPLAY_CONTEXT =
            new MathContext(SIGNIFICANT_DIGITS, RoundingMode.HALF_UP);
    /**
     * Precision for the logarithm sum in toRecursiveScientific, well beyond a double, so the
     * product with a huge binary exponent keeps enough fractional digits.
     */
    private static final MathContext LOG_CONTEXT =
            new MathContext(50, RoundingMode.HALF_EVEN);
    /**
     * log10(2), used to turn a binary exponent into a decimal one.
     */
    private static final BigDecimal LOG10_TWO = new BigDecimal(
            "0.30102999566398119521373889472449302676818988146211");
    /**
     * Matches only a signed decimal mantissa, the letter E and a signed integer exponent, e.g.
     * 1.25E300 or -3E-2; group 1 is the mantissa and group 2 the exponent.
     */
    private static final Pattern SIMPLE_SCIENTIFIC =
            Pattern.compile("^([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))E([+-]?\\d+)$");
    /**
     * Only its length is read; it sets how many local layers readDecimalExponent walks, matching
     * the six cases of localDigit.
     */
    private static final String[] LOCAL_LAYERS = {"m", "K", "digits", "maxCounter", "maxPlus1", "maxPlus2"};

    private BigNumberDisplayFormatter() {}

    /**
     * Null and zero give 0 FE. Otherwise the value's own display string, without its unit, is
     * tried first. Only if it is not a simple scientific form are the coefficient and the sparse
     * exponent digits rendered separately, with the exponent always in parentheses.
     */
    public static String compactEnergy(BigNumber value) {
        if (value == null || value.isZero()) {
            return "0 FE";
        }

        String direct = stripUnit(value.toDisplayString());
        Matcher matcher = SIMPLE_SCIENTIFIC.matcher(direct);
        if (matcher.matches()) {
            return normalizeScientific(matcher.group(1), matcher.group(2)) + " FE";
        }

        String coefficient = compactDecimal(value.getCoefficient());
        SparseInteger exponent = readDecimalExponent(value);
        return coefficient + "E(" + exponent.toRecursiveScientific() + ") FE";
    }

    /** Compact recursive form for the exponent itself, without the FE unit. */
    public static String compactExponent(BigNumber value) {
        if (value == null || value.isZero() || value.isExponentZero()) {
            return "0";
        }
        String direct = stripUnit(value.toDisplayString());
        Matcher matcher = SIMPLE_SCIENTIFIC.matcher(direct);
        if (matcher.matches()) {
            // Only the exponent group is used, shortened through compactInteger like any long
            // integer.
            return compactInteger(matcher.group(2));
        }
        return readDecimalExponent(value).toRecursiveScientific();
    }

    /**
     * Renders only the energy level, read from its serialized layers, in the same recursive
     * notation; a zero level gives 0.
     */
    public static String compactEnergyLevel(BigNumber value) {
        if (value == null || value.isZero()) {
            return "0";
        }
        AbsoluteInteger level = value.getEnergyLevel();
        if (level.isZero()) {
            return "0";
        }
        return readAbsoluteInteger(level).toRecursiveScientific();
    }

    /**
     * Turns ' x ' into '*' and ' + ' into '+', then cuts the text and appends '...' if it is still
     * over the limit. With a limit of 10, seven characters are kept plus '...'. A limit under 4
     * still keeps one character, so the result is four characters long.
     */
    public static String compactExpression(String expression, int maximumCharacters) {
        if (expression == null || expression.isBlank()) {
            return "0";
        }
        String compact = expression.replace(" x ", "*").replace(" + ", "+");
        if (compact.length() <= maximumCharacters) {
            return compact;
        }
        return compact.substring(0, Math.max(1, maximumCharacters - 3)) + "...";
    }

    /**
     * Negative values and those of at most ten digits come back as BigInteger prints them, so a
     * leading plus sign or leading zeros in the input are dropped. Longer values go to
     * formatDecimalInteger.
     */
    private static String compactInteger(String decimal) {
        BigInteger value = new BigInteger(decimal);
        String plain = value.toString();
        if (value.signum() < 0 || plain.length() <= SIGNIFICANT_DIGITS) {
            return plain;
        }
        return formatDecimalInteger(plain);
    }

    private static String normalizeScientific(String coefficientText, String exponentText) {
        BigDecimal coefficient = new BigDecimal(coefficientText)
                .round(DISPLAY_CONTEXT).stripTrailingZeros();
        BigInteger exponent = new BigInteger(exponentText);

        // Rounding can make 9.99999999996 display as 10E...; normalize it to 1E....
        if (coefficient.abs().compareTo(BigDecimal.TEN) >= 0) {
            coefficient = coefficient.movePointLeft(1).stripTrailingZeros();
            exponent = exponent.add(BigInteger.ONE);
        }

        String exponentDisplay = exponent.toString();
        // Only long non-negative exponents are shortened; the parentheses keep the nested E from
        // reading as part of the mantissa. Negative exponents are left in full.
        if (exponent.signum() >= 0 && exponentDisplay.length() > SIGNIFICANT_DIGITS) {
            exponentDisplay = formatDecimalInteger(exponentDisplay);
            return plain(coefficient) + "E(" + exponentDisplay + ")";
        }
        return plain(coefficient) + "E" + exponentDisplay;
    }

    private static String compactDecimal(BigDecimal value) {
        return plain(value.round(DISPLAY_CONTEXT).stripTrailingZeros());
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros leaves a negative scale on whole numbers such as 1E+1; setting scale
        // 0 cannot lose digits and gives the plain integer 10.
        if (value.scale() < 0) {
            value = value.setScale(0);
        }
        return value.toPlainString();
    }

    private static String stripUnit(String display) {
        // Drops the ' FE' suffix the display string may carry, so the regex sees only the number.
        return display.endsWith(" FE") ? display.substring(0, display.length() - 3) : display;
    }

    /**
     * Reads the integer through its serialized tag: each key layerN holds index-to-chunk entries,
     * and index i of layer N lands at position N*LAYER_SIZE+i. Keys without a numeric,
     * non-negative N, or whose offset overflows a long, are skipped instead of failing.
     */
    private static SparseInteger readAbsoluteInteger(AbsoluteInteger value) {
        TreeMap<Long, Long> digits = new TreeMap<>();
        CompoundTag tag = value.toTag();
        for (String layerKey : tag.getAllKeys()) {
            if (!layerKey.startsWith("layer")) {
                continue;
            }
            long layer;
            try {
                layer = Long.parseLong(layerKey.substring("layer".length()));
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (layer < 0) {
                continue;
            }
            long offset;
            try {
                offset = Math.multiplyExact(layer, AbsoluteInteger.LAYER_SIZE);
            } catch (ArithmeticException ignored) {
                continue;
            }
            readFlatLayer(tag.getCompound(layerKey), offset, digits);
        }
        return new SparseInteger(digits);
    }

    /**
     * Builds one position space for the exponent. Local layer L (0 to 5, via localDigit) puts
     * index i at L*LAYER_SIZE+i, and the energy level's layers follow from LOCAL_DIGIT_COUNT on.
     * Only positive chunks are stored, so the map stays sparse.
     */
    private static SparseInteger readDecimalExponent(BigNumber value) {
        TreeMap<Long, Long> digits = new TreeMap<>();

        for (int layer = 0; layer < LOCAL_LAYERS.length; layer++) {
            long offset = layer * AbsoluteInteger.LAYER_SIZE;
            for (int index = 0; index < AbsoluteInteger.LAYER_SIZE; index++) {
                long digit = localDigit(value, layer, index);
                if (digit > 0) {
                    digits.put(offset + index, digit);
                }
            }
        }

        // Energy level digits continue after the six local layers.
        if (!"0".equals(value.getEnergyLevelString())) {
            CompoundTag energyLevel = value.getEnergyLevel().toTag();
            for (String layerKey : energyLevel.getAllKeys()) {
                if (!layerKey.startsWith("layer")) {
                    continue;
                }
                long layer;
                try {
                    layer = Long.parseLong(layerKey.substring("layer".length()));
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (layer < 0) {
                    continue;
                }
                long offset;
                try {
                    offset = Math.addExact(LOCAL_DIGIT_COUNT,
                            Math.multiplyExact(layer, AbsoluteInteger.LAYER_SIZE));
                } catch (ArithmeticException ignored) {
                    continue;
                }
                readFlatLayer(energyLevel.getCompound(layerKey), offset, digits);
            }
        }

        return new SparseInteger(digits);
    }

    private static long localDigit(BigNumber value, int layer, int index) {
        return switch (layer) {
            case 0 -> value.getM(index);
            case 1 -> value.getK(index);
            case 2 -> value.getDigits(index);
            case 3 -> value.getMaxCounter(index);
            case 4 -> value.getMaxPlus1(index);
            case 5 -> value.getMaxPlus2(index);
            default -> 0L;
        };
    }

    /**
     * Only indexes inside one layer with positive values are copied; a later put for the same
     * position replaces the earlier one.
     */
    private static void readFlatLayer(CompoundTag layer, long offset, NavigableMap<Long, Long> target) {
        for (String key : layer.getAllKeys()) {
            try {
                int index = Integer.parseInt(key);
                long digit = layer.getLong(key);
                if (index >= 0 && index < AbsoluteInteger.LAYER_SIZE && digit > 0) {
                    target.put(offset + index, digit);
                }
            } catch (NumberFormatException ignored) {
                // Keys that are not integers are skipped.
            }
        }
    }

    /**
     * Rounds half up on the eleventh digit. For 123456789012345, which has 15 digits, the exponent
     * is 14 and the first ten digits are 1234567890; the next digit is 1, giving 1.23456789E14.
     * For 99999999995 the ten nines round to 10000000000, which has eleven digits. It is cut back
     * to ten and the exponent rises from 10 to 11, giving 1E11.
     */
    private static String formatDecimalInteger(String decimal) {
        String digits = trimLeadingZeros(decimal);
        if (digits.length() <= SIGNIFICANT_DIGITS) {
            return digits;
        }

        long exponent = digits.length() - 1L;
        BigInteger leading = new BigInteger(digits.substring(0, SIGNIFICANT_DIGITS));
        if (digits.charAt(SIGNIFICANT_DIGITS) >= '5') {
            leading = leading.add(BigInteger.ONE);
        }

        String rounded = leading.toString();
        if (rounded.length() > SIGNIFICANT_DIGITS) {
            exponent++;
            rounded = rounded.substring(0, SIGNIFICANT_DIGITS);
        }

        String nestedExponent = recursiveLong(exponent);
        if (nestedExponent.indexOf('E') >= 0) {
            nestedExponent = "(" + nestedExponent + ")";
        }
        return mantissa(rounded) + "E" + nestedExponent;
    }

    /**
     * Longs of more than ten digits are shortened once; their own exponent is at most 18, so no
     * further nesting occurs.
     */
    private static String recursiveLong(long value) {
        String decimal = Long.toString(value);
        if (decimal.length() <= SIGNIFICANT_DIGITS) {
            return decimal;
        }
        return formatDecimalInteger(decimal);
    }

    private static String mantissa(String tenDigits) {
        // Puts a point after the first digit and drops trailing zeros of the rest: 1000000000
        // becomes 1, and 1234500000 becomes 1.2345.
        String fraction = tenDigits.substring(1).replaceFirst("0+$", "");
        return fraction.isEmpty() ? tenDigits.substring(0, 1)
                : tenDigits.substring(0, 1) + "." + fraction;
    }

    private static boolean isUnsignedDecimal(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) < '0' || value.charAt(index) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty or all-zero string becomes 0.
     */
    private static String trimLeadingZeros(String value) {
        int first = 0;
        while (first < value.length() && value.charAt(first) == '0') {
            first++;
        }
        return first == value.length() ? "0" : value.substring(first);
    }

    /**
     * Holds a non-negative integer as position-to-chunk entries, its value being the sum of chunk
     * * 2^(63*position); positions absent from the map count as zero.
     */
    private static final class SparseInteger {

        private final NavigableMap<Long, Long> digits;

        private SparseInteger(NavigableMap<Long, Long> digits) {
            this.digits = digits;
        }

        private String toRecursiveScientific() {
            if (digits.isEmpty()) {
                return "0";
            }

            long highestPosition = digits.lastKey();
            // Bit length of the whole value is 63 bits per lower position plus the used bits of
            // the top chunk. addExact and multiplyExact throw ArithmeticException instead of
            // wrapping.
            long bitLength = Math.addExact(
                    Math.multiplyExact(highestPosition, 63L),
                    64 - Long.numberOfLeadingZeros(digits.lastEntry().getValue()));

            // Up to 4096 bits the value is rebuilt exactly, and toIntExact cannot fail because
            // every shift stays below 4096.
            if (bitLength <= 4096) {
                BigInteger exact = BigInteger.ZERO;
                for (Map.Entry<Long, Long> entry : digits.entrySet()) {
                    exact = exact.add(BigInteger.valueOf(entry.getValue())
                            .shiftLeft(Math.toIntExact(entry.getKey() * 63L)));
                }
                return formatDecimalInteger(exact.toString());
            }

            // Larger values are estimated from at most the top six chunks (378 bits); missing
            // positions among them count as zero.
            long lowestPrefixPosition = Math.max(0L, highestPosition - 5L);
            BigInteger prefix = BigInteger.ZERO;
            for (long position = highestPosition; position >= lowestPrefixPosition; position--) {
                prefix = prefix.shiftLeft(63).add(BigInteger.valueOf(digits.getOrDefault(position, 0L)));
            }
            int prefixBits = prefix.bitLength();
            // Dividing by 2^(prefixBits-1) scales the prefix into [1, 2), so log10 of the value is
            // about (bitLength-1)*log10(2) + log10(normalizedPrefix). For example, bitLength 5000
            // with a power-of-two prefix gives 4999*0.30103, about 1504.849. That means exponent
            // 1504 and leading digits 10^0.849, about 7.06.
            double normalizedPrefix = prefix.doubleValue() / Math.scalb(1.0D, prefixBits - 1);
            long leadingBinaryExponent = bitLength - 1;
            BigDecimal decimalLog = LOG10_TWO
                    .multiply(BigDecimal.valueOf(leadingBinaryExponent), LOG_CONTEXT)
                    .add(BigDecimal.valueOf(Math.log10(normalizedPrefix)),
                            LOG_CONTEXT);
            // FLOOR gives the decimal exponent, and the remaining fraction picks the leading
            // digits.
            long decimalExponent = decimalLog.setScale(0, RoundingMode.FLOOR).longValueExact();
            double fraction = decimalLog.subtract(BigDecimal.valueOf(decimalExponent)).doubleValue();

            // 10^(fraction+9) lies in [10^9, 10^10), but rounding can reach 10^10. That case is
            // shifted down a digit and the exponent raised, keeping exactly ten digits.
            long leading = Math.round(Math.pow(10.0D, fraction + SIGNIFICANT_DIGITS - 1.0D));
            if (leading >= 10_000_000_000L) {
                leading /= 10;
                decimalExponent++;
            }

            // Zero-padding to ten digits gives mantissa the fixed-width input it splits after the
            // first digit.
            String rounded = String.format(Locale.ROOT, "%0" + SIGNIFICANT_DIGITS + "d", leading);
            String nestedExponent = recursiveLong(decimalExponent);
            if (nestedExponent.indexOf('E') >= 0) {
                nestedExponent = "(" + nestedExponent + ")";
            }
            return mantissa(rounded) + "E" + nestedExponent;
        }
    }
}
