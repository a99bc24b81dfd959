// Stand-in for the base mod's connector block entity: a device joined to its six neighbours.
package sonar.fluxnetworks.common.device;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.common.util.EnergyUtils;

public abstract class TileFluxConnector extends TileFluxDevice {

    protected TileFluxConnector(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public abstract FluxConnectorHandler getTransferHandler();

    @Override
    protected void onFirstTick() {
        super.onFirstTick();
        updateTransfers();
    }

    public void updateTransfers() {
        SideTransfer[] transfers = getTransferHandler().mTransfers;
        for (Direction direction : Direction.values()) {
            int index = direction.get3DDataValue();
            BlockEntity target = level.getBlockEntity(getBlockPos().relative(direction));
            if (target == null || target instanceof TileFluxDevice) {
                transfers[index] = null;
                continue;
            }
            if (transfers[index] == null) {
                transfers[index] = new SideTransfer(direction);
            }
            transfers[index].set(target, EnergyUtils.getConnector(target, direction.getOpposite()));
        }
    }
}
