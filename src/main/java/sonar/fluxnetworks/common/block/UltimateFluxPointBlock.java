/*
 * Flux device block whose block entities are ultimate flux points, each given the energy state
 * this block was built with.
 */
package sonar.fluxnetworks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.common.device.TileUltimateFluxPoint;

public class UltimateFluxPointBlock extends FluxDeviceBlock {

    /**
     * Copied into every block entity this block creates.
     */
    private final int mEnergyState;

    public UltimateFluxPointBlock(int energyState, Properties properties) {
        super(properties);
        mEnergyState = energyState;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TileUltimateFluxPoint(mEnergyState, pos, state);
    }
}
