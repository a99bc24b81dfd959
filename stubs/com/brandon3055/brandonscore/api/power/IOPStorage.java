// Stand-in for Brandon's Core's OP storage: an energy storage that also receives long amounts.
package com.brandon3055.brandonscore.api.power;

import net.neoforged.neoforge.energy.IEnergyStorage;

public interface IOPStorage extends IEnergyStorage {

    long receiveOP(long maxReceive, boolean simulate);
}
