// Stand-in for Mekanism's strict energy handler: an insert returns the remainder, an extract the amount taken.
package mekanism.api.energy;

import mekanism.api.Action;

public interface IStrictEnergyHandler {

    long insertEnergy(long amount, Action action);

    long extractEnergy(long amount, Action action);
}
