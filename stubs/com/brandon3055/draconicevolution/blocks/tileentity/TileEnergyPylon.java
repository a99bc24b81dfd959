// Stand-in for Draconic Evolution's energy pylon: passes the energy it receives into its linked energy core.
package com.brandon3055.draconicevolution.blocks.tileentity;

import javax.annotation.Nullable;

import com.brandon3055.brandonscore.api.power.IOPStorage;
import com.brandon3055.draconicevolution.DraconicEvolution;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TileEnergyPylon extends BlockEntity {

    public final IOPStorage opAdapter = new IOPStorage() {
        @Override
        public long receiveOP(long maxReceive, boolean simulate) {
            TileEnergyCore core = getCore();
            return core == null ? 0 : core.energy.receive(maxReceive, simulate);
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return (int) receiveOP(maxReceive, simulate);
        }

        // Extraction always returns 0 and canExtract is false here, unlike Draconic Evolution's
        // pylon, which in output mode draws energy out of its core.
        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return getCore() != null;
        }
    };

    @Nullable
    private BlockPos corePos;

    public TileEnergyPylon(BlockPos pos, BlockState state) {
        super(DraconicEvolution.PYLON_TILE.get(), pos, state);
    }

    public void setCore(@Nullable BlockPos corePos) {
        this.corePos = corePos;
    }

    @Nullable
    public TileEnergyCore getCore() {
        return corePos != null && level.getBlockEntity(corePos) instanceof TileEnergyCore core ? core : null;
    }
}
