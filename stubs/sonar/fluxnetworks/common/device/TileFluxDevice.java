// Stand-in for the base mod's device block entity: network membership, first tick, saving and item data.
package sonar.fluxnetworks.common.device;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;

public abstract class TileFluxDevice extends BlockEntity {

    private FluxNetwork mNetwork = FluxNetwork.INVALID;
    private int mNetworkID = -1;
    private boolean mFirstTick = true;

    protected TileFluxDevice(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract FluxDeviceType getDeviceType();

    public abstract TransferHandler getTransferHandler();

    public abstract ItemStack getDisplayStack();

    public abstract boolean canPlayerAccess(Player player);

    @Nullable
    public abstract <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side);

    public FluxNetwork getNetwork() {
        return mNetwork;
    }

    public void connect(FluxNetwork network) {
        mNetwork.removeMember(this);
        mNetwork = network;
        mNetworkID = network.getNetworkID();
        if (level != null && !level.isClientSide) {
            network.addMember(this);
        }
    }

    public void onServerTick() {
        if (mFirstTick) {
            mFirstTick = false;
            onFirstTick();
        }
    }

    protected void onFirstTick() {
        if (mNetworkID >= 0 && !mNetwork.isValid() && level instanceof ServerLevel serverLevel) {
            connect(FluxNetworkData.get(serverLevel.getServer()).getNetwork(mNetworkID));
        }
    }

    protected void markEnergyChanged() {
        setChanged();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        mNetwork.removeMember(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("network_id", mNetworkID);
        getTransferHandler().writeCustomTag(tag, (byte) 1);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        mNetworkID = tag.contains("network_id") ? tag.getInt("network_id") : -1;
        getTransferHandler().readCustomTag(tag, (byte) 1);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        var config = FluxDeviceConfigComponent.EMPTY.withNetwork(mNetworkID);
        if (getTransferHandler() instanceof FluxConnectorHandler handler) {
            config = new FluxDeviceConfigComponent(mNetworkID, Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.of(handler.getRawLimit()), Optional.of(handler.getDisableLimit()),
                    handler instanceof UltimateFluxConnectorHandler u ? u.getSavedLimitText() : Optional.empty());
        }
        components.set(FluxDataComponents.FLUX_CONFIG, config);
        components.set(FluxDataComponents.STORED_ENERGY, getTransferHandler().getBuffer());
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput componentInput) {
        var config = componentInput.get(FluxDataComponents.FLUX_CONFIG);
        if (config != null) {
            mNetworkID = config.networkId();
            getTransferHandler().applyConfiguration(config,
                    componentInput.getOrDefault(FluxDataComponents.STORED_ENERGY, 0L));
        }
    }
}
