// Stand-in for NeoForge's ICapabilityProvider: answers a capability for an object and context.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {

    @Nullable
    T getCapability(O object, C context);
}
