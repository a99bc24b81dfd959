// Stand-in for the base mod's storage block entity: a device whose handler buffers the network's energy.
package sonar.fluxnetworks.common.device;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.api.device.FluxDeviceType;

public abstract class TileFluxStorage extends TileFluxDevice {

    private final FluxStorageHandler mHandler;

    protected TileFluxStorage(BlockEntityType<?> type, BlockPos pos, BlockState state, FluxStorageHandler handler) {
        super(type, pos, state);
        mHandler = handler;
    }

    @Override
    public FluxDeviceType getDeviceType() {
        return FluxDeviceType.STORAGE;
    }

    @Override
    public FluxStorageHandler getTransferHandler() {
        return mHandler;
    }

    public abstract long getMaxTransferLimit();
}
