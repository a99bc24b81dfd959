// Stand-in for Mekanism's API: whether an energy operation is carried out or only simulated.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE
}
