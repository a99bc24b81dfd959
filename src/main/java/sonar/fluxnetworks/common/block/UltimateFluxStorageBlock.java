/*
 * Flux device block that creates an ultimate flux storage block entity for each placement, with no
 * settings of its own.
 */
package sonar.fluxnetworks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;

public class UltimateFluxStorageBlock extends FluxDeviceBlock {

    public UltimateFluxStorageBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TileUltimateFluxStorage(pos, state);
    }
}
