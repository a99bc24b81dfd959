// Stand-in for Brandon's Core's OP capability of a block side.
package com.brandon3055.brandonscore.capability;

import com.brandon3055.brandonscore.api.power.IOPStorage;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class CapabilityOP {

    public static final BlockCapability<IOPStorage, Direction> BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("brandonscore", "op"), IOPStorage.class);
}
