/*
 * Sets up the addon when NeoForge constructs it. The block, item, block-entity-type and
 * data-component registries are attached to the mod event bus. Two energy connectors are added to
 * EnergyUtils. Listeners are queued for capability registration and, on the client only, for the
 * storage screen. When the capability event fires, the Ultimate Flux Storage and every Ultimate
 * flux point type expose three energy capabilities, each answered by the block entity's
 * getEnergyCapability.
 */
package dev.yhh.fluxnetworksultimateaddon;

import com.mojang.logging.LogUtils;

import net.minecraft.core.Direction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.slf4j.Logger;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.client.RegisterDeviceScreensEvent;
import sonar.fluxnetworks.client.gui.GuiUltimateFluxStorage;
import sonar.fluxnetworks.common.integration.energy.DraconicPylonConnector;
import sonar.fluxnetworks.common.integration.energy.MekanismEnergyTarget;
import sonar.fluxnetworks.common.util.EnergyUtils;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryBlocks;
import sonar.fluxnetworks.register.RegistryItems;

/**
 * NeoForge entrypoint for Flux Networks Ultimate.
 */
@Mod(FluxNetworksUltimateAddon.MOD_ID)
public final class FluxNetworksUltimateAddon {

    public static final String MOD_ID = "fluxnetworks_ultimate_addon";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The loader supplies the bus and the side. Registering the deferred registries here lets
     * their entries be filled before the later events, which call get() on the block entity types.
     */
    public FluxNetworksUltimateAddon(IEventBus modEventBus, Dist dist) {
        LOGGER.info("Flux Networks Ultimate Addon loaded for Flux Networks 8.0.0");
        RegistryBlocks.BLOCKS.register(modEventBus);
        RegistryItems.ITEMS.register(modEventBus);
        RegistryBlockEntityTypes.BLOCK_ENTITY_TYPES.register(modEventBus);
        FluxDataComponents.DATA_COMPONENTS.register(modEventBus);
        modEventBus.addListener(RegisterCapabilitiesEvent.class, FluxNetworksUltimateAddon::registerCapabilities);
        // A pylon is recognised by its block before any capability, then Mekanism's strict energy.
        EnergyUtils.register((target, side) -> DraconicPylonConnector.matches(target), DraconicPylonConnector.INSTANCE);
        EnergyUtils.register(MekanismEnergyTarget.CONNECTOR::hasCapability, MekanismEnergyTarget.CONNECTOR);
        // The screen factory refers to a GUI class, so its listener is added only when running on
        // the client.
        if (dist.isClient()) {
            modEventBus.addListener(RegisterDeviceScreensEvent.class, event -> event.register(
                    RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get(), GuiUltimateFluxStorage::new));
        }
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        registerEnergyCapability(event, Capabilities.EnergyStorage.BLOCK);
        registerEnergyCapability(event, FluxCapabilities.BLOCK);
        registerEnergyCapability(event, FluxCapabilities.BIG_NUMBER_BLOCK);
    }

    /**
     * The method is generic over the capability's value type, so one method serves all three
     * capabilities. The lambda passes the same capability object back to the block entity, which
     * decides what to return for that capability and the queried side.
     */
    private static <T> void registerEnergyCapability(RegisterCapabilitiesEvent event,
                                                     BlockCapability<T, Direction> capability) {
        event.registerBlockEntity(capability, RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get(),
                (tile, side) -> tile.getEnergyCapability(capability, side));
        // Each type in ULTIMATE_FLUX_POINTS gets an identical provider, so adding a type to that
        // list is enough to expose all three capabilities on it.
        for (var type : RegistryBlockEntityTypes.ULTIMATE_FLUX_POINTS) {
            event.registerBlockEntity(capability, type.get(), (tile, side) -> tile.getEnergyCapability(capability, side));
        }
    }
}
