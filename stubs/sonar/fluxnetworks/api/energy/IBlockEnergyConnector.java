// Stand-in for the base mod's adapter that moves energy into a neighbouring block entity.
package sonar.fluxnetworks.api.energy;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface IBlockEnergyConnector {

    boolean hasCapability(BlockEntity target, Direction side);

    boolean canSendTo(BlockEntity target, Direction side);

    long sendTo(long amount, BlockEntity target, Direction side, boolean simulate);
}
