// Stand-in for the base mod's configuration: the transfer limits the addon reads.
package sonar.fluxnetworks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FluxConfig {

    public static long defaultLimit = 1_000_000L;
    public static long defaultTransferLimit = Long.MAX_VALUE - 1;
    public static final Map<String, Long> modTransferLimits = new LinkedHashMap<>();
}
