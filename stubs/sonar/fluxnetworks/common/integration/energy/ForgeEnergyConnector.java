// Stand-in for the base mod's connector over the platform energy capability.
package sonar.fluxnetworks.common.integration.energy;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;

public final class ForgeEnergyConnector implements IBlockEnergyConnector {

    public static final ForgeEnergyConnector INSTANCE = new ForgeEnergyConnector();

    private ForgeEnergyConnector() {}

    @Nullable
    private static IEnergyStorage get(BlockEntity target, Direction side) {
        return target.getLevel() == null ? null : target.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                target.getBlockPos(), target.getBlockState(), target, side);
    }

    @Override
    public boolean hasCapability(BlockEntity target, Direction side) {
        return get(target, side) != null;
    }

    @Override
    public boolean canSendTo(BlockEntity target, Direction side) {
        IEnergyStorage storage = get(target, side);
        return storage != null && storage.canReceive();
    }

    @Override
    public long sendTo(long amount, BlockEntity target, Direction side, boolean simulate) {
        IEnergyStorage storage = get(target, side);
        return storage == null ? 0 : storage.receiveEnergy((int) Math.min(amount, Integer.MAX_VALUE), simulate);
    }

    public boolean canReceiveFrom(BlockEntity target, Direction side) {
        IEnergyStorage storage = get(target, side);
        return storage != null && storage.canExtract();
    }

    public long receiveFrom(long amount, BlockEntity target, Direction side, boolean simulate) {
        IEnergyStorage storage = get(target, side);
        return storage == null ? 0 : storage.extractEnergy((int) Math.min(amount, Integer.MAX_VALUE), simulate);
    }
}
