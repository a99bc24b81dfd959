// Stand-in for the energy core's storage: stored = overflow x Long.MAX_VALUE + storage, bounded unless unlimited.
package com.brandon3055.draconicevolution.blocks.tileentity;

import java.math.BigInteger;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class CoreEnergyStorage {

    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private boolean unlimited;
    private BigInteger capacity = LONG_MAX;
    private long storage;
    private BigInteger overflow = BigInteger.ZERO;

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public void setCapacity(BigInteger capacity) {
        this.capacity = capacity;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public BigInteger getStoredBig() {
        return overflow.multiply(LONG_MAX).add(BigInteger.valueOf(storage));
    }

    public long receive(long maxReceive, boolean simulate) {
        BigInteger stored = getStoredBig();
        long accepted = unlimited ? maxReceive :
                capacity.subtract(stored).max(BigInteger.ZERO).min(BigInteger.valueOf(maxReceive)).longValue();
        if (!simulate && accepted > 0) {
            BigInteger[] parts = stored.add(BigInteger.valueOf(accepted)).divideAndRemainder(LONG_MAX);
            overflow = parts[0];
            storage = parts[1].longValue();
        }
        return accepted;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        storage = tag.getLong("storage");
        byte[] bytes = tag.getByteArray("overflow");
        overflow = bytes.length == 0 ? BigInteger.ZERO : new BigInteger(bytes);
    }
}
