/*
 * Declares the two sided block capabilities under the "fluxnetworks" namespace through which a
 * block side exposes energy. One of them counts in long values, the other exactly and without
 * bound. The example fills the storage through the latter.
 */
package sonar.fluxnetworks.api;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public final class FluxCapabilities {

    /** Long-valued energy storage of a block side. */
    public static final BlockCapability<IFNEnergyStorage, Direction> BLOCK = BlockCapability.createSided(
            ResourceLocation.fromNamespaceAndPath("fluxnetworks", "fn_energy"), IFNEnergyStorage.class);

    /** Exact, unbounded energy storage of a block side. */
    public static final BlockCapability<IBigNumberEnergyStorage, Direction> BIG_NUMBER_BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("fluxnetworks", "big_number_energy"),
                    IBigNumberEnergyStorage.class);

    private FluxCapabilities() {}
}
