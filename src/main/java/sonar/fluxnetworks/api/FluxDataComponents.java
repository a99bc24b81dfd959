/*
 * Declares four item data component types on one deferred register under the addon's mod id. The
 * holders resolve only after DATA_COMPONENTS has been registered on the mod bus and the data
 * component type RegisterEvent has been posted.
 */
package sonar.fluxnetworks.api;

import java.util.Optional;

import com.mojang.serialization.Codec;

import dev.yhh.fluxnetworksultimateaddon.FluxNetworksUltimateAddon;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.common.data.SymbolEnergyComponent;

/**
 * Item data of flux devices: the network colour shown on display stacks, the energy and exact
 * container kept on a broken device, and its saved configuration.
 */
public final class FluxDataComponents {

    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(BuiltInRegistries.DATA_COMPONENT_TYPE, FluxNetworksUltimateAddon.MOD_ID);

    /**
     * Built with no persistent or network codec, so this colour is neither saved with a stack nor
     * synchronized to clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Optional<Integer>>> FLUX_COLOR =
            DATA_COMPONENTS.register("flux_color", () -> DataComponentType.<Optional<Integer>>builder().build());

    /**
     * Saved as a plain long and sent to clients as a variable-length long.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> STORED_ENERGY =
            DATA_COMPONENTS.register("stored_energy", () -> DataComponentType.<Long>builder()
                    .persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG).build());

    /**
     * Persistent but given no network codec, so clients do not receive it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SymbolEnergyComponent>> SYMBOL_ENERGY =
            DATA_COMPONENTS.register("symbol_energy", () -> DataComponentType.<SymbolEnergyComponent>builder()
                    .persistent(SymbolEnergyComponent.CODEC).build());

    /**
     * The only component here that has both a save codec and a network codec of its own type.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<FluxDeviceConfigComponent>> FLUX_CONFIG =
            DATA_COMPONENTS.register("flux_config", () -> DataComponentType.<FluxDeviceConfigComponent>builder()
                    .persistent(FluxDeviceConfigComponent.CODEC)
                    .networkSynchronized(FluxDeviceConfigComponent.STREAM_CODEC).build());

    /**
     * Holds only static holders and is never instantiated.
     */
    private FluxDataComponents() {}
}
