// Stand-in for the base mod's device block: ticks its block entity, follows neighbours, opens the device menu.
package sonar.fluxnetworks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.device.TileFluxConnector;
import sonar.fluxnetworks.common.device.TileFluxDevice;

public abstract class FluxDeviceBlock extends Block implements EntityBlock {

    protected FluxDeviceBlock(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof TileFluxDevice device && device.canPlayerAccess(player)) {
            FluxMenu.open(player, device);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TileFluxConnector connector) {
            connector.updateTransfers();
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        return level.isClientSide ? null : (l, pos, s, device) -> ((TileFluxDevice) device).onServerTick();
    }
}
