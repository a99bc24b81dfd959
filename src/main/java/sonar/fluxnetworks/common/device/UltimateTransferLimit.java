/*
 * Parses the user's transfer limit text into a display string plus an exact BigNumber, where a
 * null amount means no limit. Only non-negative whole numbers are accepted; they may use decimal
 * or exponent notation. For storage, toEditTag turns the result into a tag with a disable_limit
 * flag.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.BigNumber;

public record UltimateTransferLimit(String text, @Nullable BigNumber amount) {

    public static final String TAG = "ultimate_transfer_limit";
    public static final String UNLIMITED = "∞";
    public static final int MAX_LENGTH = 128;
    private static final Pattern DECIMAL =
            Pattern.compile("\\+?([0-9]+(?:\\.[0-9]+)?|\\.[0-9]+)(?:[eE]([+-]?[0-9]+))?");

    @Nullable
    public static UltimateTransferLimit parse(String input) {
        // The length is checked before stripping, so surrounding spaces still count toward the 128
        // limit.
        if (input.length() > MAX_LENGTH) {
            return null;
        }
        String value = input.strip();
        switch (value.toLowerCase(Locale.ROOT)) {
            // The keyword match ignores case because of the lowercased copy, so "Unlimited"
            // matches here.
            case UNLIMITED, "unlimited", "无限", "无上限" -> {
                return new UltimateTransferLimit(UNLIMITED, null);
            }
        }

        Matcher match = DECIMAL.matcher(value);
        if (!match.matches()) {
            return null;
        }
        BigDecimal coefficient = new BigDecimal(match.group(1)).stripTrailingZeros();
        if (coefficient.signum() == 0) {
            return new UltimateTransferLimit("0", BigNumber.ZERO);
        }
        BigInteger exponent = match.group(2) == null ? BigInteger.ZERO : new BigInteger(match.group(2));
        // A non-integer value is rejected here: "1.5e0" has scale 1 and exponent 0, while "1.5e1"
        // passes.
        if (exponent.compareTo(BigInteger.valueOf(coefficient.scale())) < 0) {
            return null;
        }
        // This gives the coefficient in one-digit-before-the-point form. For "2.5e20": precision
        // 2, scale 1, so power is 20 and the mantissa is 2.5. For "1000": it strips to 1E+3 with
        // scale -3, giving power 3 and mantissa 1.
        BigInteger power = exponent.add(BigInteger.valueOf((long) coefficient.precision() - coefficient.scale() - 1L));
        BigDecimal mantissa = coefficient.scaleByPowerOfTen(coefficient.scale() - coefficient.precision() + 1);
        BigNumber amount = BigNumber.scientific(mantissa.toPlainString(), power.toString());
        // Powers up to 18 are written out plainly ("1000"), and larger ones keep exponent form
        // ("2.5e20"). The power is never negative, so intValueExact stays in range.
        String canonical = power.compareTo(BigInteger.valueOf(18)) <= 0 ?
                mantissa.scaleByPowerOfTen(power.intValueExact()).toPlainString() :
                mantissa.toPlainString() + "e" + power;
        // If the canonical text would exceed the limit, the stripped input is kept as the display
        // text.
        String result = canonical.length() <= MAX_LENGTH ? canonical : value;
        return new UltimateTransferLimit(result, amount);
    }

    public CompoundTag toEditTag() {
        var tag = new CompoundTag();
        if (amount != null) {
            tag.putString(TAG, text);
        }
        // For an unlimited value, only the flag is written and the text is left out.
        tag.putBoolean("disable_limit", amount == null);
        return tag;
    }
}
