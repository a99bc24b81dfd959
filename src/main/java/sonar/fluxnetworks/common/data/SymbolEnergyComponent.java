/*
 * Holds a CompoundTag as a record value that never exposes its own tag. The constructor stores a
 * copy, and a null tag becomes an empty one. data(), tag() and CODEC all hand out copies through
 * data(). containerState reads the tag in one of three layouts.
 */
package sonar.fluxnetworks.common.data;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

public record SymbolEnergyComponent(CompoundTag data) {

    public SymbolEnergyComponent {
        // Copying here means later edits to the caller's tag cannot change this record.
        data = data == null ? new CompoundTag() : data.copy();
    }

    public static final Codec<SymbolEnergyComponent> CODEC = CompoundTag.CODEC.xmap(
            SymbolEnergyComponent::new,
            SymbolEnergyComponent::data);

    public static SymbolEnergyComponent of(BigNumber container) {
        return new SymbolEnergyComponent(container.toContainerState().toTag());
    }

    public CompoundTag data() {
        return data.copy();
    }

    public CompoundTag tag() {
        return data.copy();
    }

    public ContainerState containerState() {
        // A tag that already has "big_number" is read directly as a container state.
        if (data.contains("big_number")) {
            return ContainerState.fromTag(data);
        }
        // a bare big number tag is wrapped so it can be read as a container state
        if (data.contains("coefficient")) {
            CompoundTag wrapped = new CompoundTag();
            wrapped.put("big_number", data.copy());
            return ContainerState.fromTag(wrapped);
        }
        // Any other tag, including an empty one, is passed to ContainerState.fromTag unchanged.
        return ContainerState.fromTag(data);
    }
}
