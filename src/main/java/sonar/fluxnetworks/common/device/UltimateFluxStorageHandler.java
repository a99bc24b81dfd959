package sonar.fluxnetworks.common.device;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.data.SymbolEnergyComponent;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * The exact, unbounded energy container behind ultimate devices. Long-sized chunks and exact amounts
 * can be quoted and extracted, never more than is stored; quotes change nothing.
 */
public class UltimateFluxStorageHandler {

    public static final String TAG = "container_state";

    /**
     * The largest amount whose whole part is still countable: 65536 nines.
     */
    private static final BigInteger MAX_COUNTABLE = BigInteger.TEN.pow(65536).subtract(BigInteger.ONE);
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private final BigNumber mContainer = new BigNumber(0L);
    private final EnergyStorage mEnergyStorage = new EnergyStorage();

    /** The live container; changes to it change the stored energy. */
    public BigNumber getContainer() {
        return mContainer;
    }

    public ContainerState getContainerState() {
        return mContainer.toContainerState();
    }

    public void setContainerState(ContainerState state) {
        mContainer.fromContainerState(state);
    }

    public EnergyStorage getEnergyStorage() {
        return mEnergyStorage;
    }

    public int getStateLevel() {
        return mEnergyStorage.getStateLevel();
    }

    /** The whole stored amount, saturating at the largest countable amount once it is symbolic. */
    public BigInteger getStoredEnergyBigInteger() {
        return mContainer.getExactEnergy().orElse(MAX_COUNTABLE);
    }

    /** How many whole Long.MAX_VALUE amounts are stored, saturating at Long.MAX_VALUE. */
    public long getOverflowCount() {
        BigInteger overflow = getStoredEnergyBigInteger().divide(LONG_MAX);
        return overflow.bitLength() < Long.SIZE ? overflow.longValue() : Long.MAX_VALUE;
    }

    public boolean isInfinite() {
        return mContainer.compareTo(BigNumber.valueOf(Long.MAX_VALUE)) > 0;
    }

    public boolean isUncountable() {
        return mContainer.getExactEnergy().isEmpty();
    }

    public long quoteChunk(long maximum) {
        return maximum <= 0 ? 0 : Math.min(maximum, mContainer.getEnergyStoredLong());
    }

    public long extractChunk(long maximum) {
        long amount = quoteChunk(maximum);
        if (amount > 0) {
            mContainer.subtract(BigNumber.valueOf(amount));
        }
        return amount;
    }

    public BigNumber quoteContainer(BigNumber maximum) {
        return mContainer.quote(maximum);
    }

    public BigNumber extractContainer(BigNumber maximum) {
        BigNumber amount = quoteContainer(maximum);
        mContainer.subtract(amount);
        return amount;
    }

    /** Adds the amount; the argument itself is left unchanged. */
    public void addEnergyContainer(BigNumber energy) {
        mContainer.addEnergy(energy);
    }

    public void addEnergyLong(long energy) {
        if (energy > 0) {
            mContainer.addEnergy(energy);
        }
    }

    public void setEnergy(BigInteger energy) {
        mContainer.fromContainerState(BigNumber.valueOf(energy).toContainerState());
    }

    public void writeCustomTag(CompoundTag nbt) {
        nbt.put(TAG, getContainerState().toTag());
    }

    /** Reads the container state, or an older item's symbol energy tag when no state is present. */
    public void readCustomTag(CompoundTag nbt) {
        CompoundTag state = nbt.contains(TAG) ? nbt.getCompound(TAG) : nbt.getCompound("energy_symbol");
        setContainerState(new SymbolEnergyComponent(state).containerState());
    }

    /**
     * Energy-state settings of the container.
     */
    public static class EnergyStorage {

        private int mStateLevel;

        public int getStateLevel() {
            return mStateLevel;
        }

        public void setStateLevel(int stateLevel) {
            mStateLevel = stateLevel;
        }
    }
}
