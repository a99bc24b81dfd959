// Stand-in for the base mod's main class: only its logger.
package sonar.fluxnetworks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FluxNetworks {

    public static final Logger LOGGER = LoggerFactory.getLogger("FluxNetworks");
}
