// Stand-in for the base mod's shared codecs: bounded network ids and non-negative longs.
package sonar.fluxnetworks.common.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class CodecsExtras {

    public static final Codec<Integer> NETWORK_ID = Codec.INT.validate(id -> id >= -1 ?
            DataResult.success(id) : DataResult.error(() -> "Invalid network id " + id));

    public static final Codec<Long> NON_NEGATIVE_LONG = Codec.LONG.validate(value -> value >= 0 ?
            DataResult.success(value) : DataResult.error(() -> "Negative value " + value));
}
