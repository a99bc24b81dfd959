// Stand-in for Draconic Evolution's energy core: a block entity whose storage is a public field.
package com.brandon3055.draconicevolution.blocks.tileentity;

import com.brandon3055.draconicevolution.DraconicEvolution;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TileEnergyCore extends BlockEntity {

    public final CoreEnergyStorage energy = new CoreEnergyStorage();

    public TileEnergyCore(BlockPos pos, BlockState state) {
        super(DraconicEvolution.CORE_TILE.get(), pos, state);
    }
}
