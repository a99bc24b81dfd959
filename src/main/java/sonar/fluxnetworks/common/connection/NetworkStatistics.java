package sonar.fluxnetworks.common.connection;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Exact energy flow of a network. The containers hold the last tick's external input and output;
 * the record methods add to the current tick, which the network rolls over at the end of each tick.
 */
public class NetworkStatistics {

    public BigNumber energyInputContainer = BigNumber.ZERO;
    public BigNumber energyOutputContainer = BigNumber.ZERO;

    private BigNumber mInput = new BigNumber(0L);
    private BigNumber mOutput = new BigNumber(0L);

    public void recordExternalInput(BigNumber amount) {
        mInput.addEnergy(amount);
    }

    public void recordExternalOutput(BigNumber amount) {
        mOutput.addEnergy(amount);
    }

    public void onEndServerTick() {
        energyInputContainer = mInput;
        energyOutputContainer = mOutput;
        mInput = new BigNumber(0L);
        mOutput = new BigNumber(0L);
    }
}
