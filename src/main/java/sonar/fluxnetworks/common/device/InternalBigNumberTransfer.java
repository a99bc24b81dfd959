package sonar.fluxnetworks.common.device;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * A transfer handler whose buffer is an exact {@link BigNumber} container, so the network can ask it
 * for demand beyond a long and collect the exact energy it sent out.
 */
public interface InternalBigNumberTransfer {

    BigNumber getBufferContainer();

    void addToBufferContainer(BigNumber energy);

    BigNumber removeFromBufferContainer(BigNumber maximum);

    BigNumber getBufferContainerRequest(BigNumber available);

    long getBufferContainerRequestLong();

    /** Returns the exact energy sent to external targets since the last call, and resets it. */
    BigNumber drainExternalOutputContainer();
}
