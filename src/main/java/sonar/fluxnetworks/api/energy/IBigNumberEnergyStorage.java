package sonar.fluxnetworks.api.energy;

/**
 * Energy storage that moves exact {@link BigNumber} amounts. Each call returns the amount that was
 * (or, when simulated, would be) moved.
 */
public interface IBigNumberEnergyStorage {

    BigNumber receiveEnergy(BigNumber maximum, boolean simulate);

    BigNumber extractEnergy(BigNumber maximum, boolean simulate);

    BigNumber getEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
