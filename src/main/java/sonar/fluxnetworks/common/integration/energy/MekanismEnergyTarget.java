/*
 * Adapts Mekanism's strict energy handler capability, found by namespace and path, to the flux
 * network's block energy connector interface. Each connector method first resolves a handler for a
 * block entity and side through getHandler, which yields null when none can be obtained. The
 * presence checks only test for a handler, while the transfers turn Mekanism's results into the
 * amount actually moved. find builds a scheduler target straight from a level position, capturing
 * the handler it finds.
 */
package sonar.fluxnetworks.common.integration.energy;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.energy.IStrictEnergyHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;
import sonar.fluxnetworks.common.device.energy.RemainderEnergyAdapter;
import sonar.fluxnetworks.common.device.energy.TestEngineOutputScheduler;

public final class MekanismEnergyTarget implements IBlockEnergyConnector {

    private static final BlockCapability<IStrictEnergyHandler, Direction> STRICT_ENERGY =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("mekanism", "strict_energy_handler"), IStrictEnergyHandler.class);

    /**
     * Shared single instance; the constructor is private and the class keeps no per-instance
     * state.
     */
    public static final IBlockEnergyConnector CONNECTOR = new MekanismEnergyTarget();

    private MekanismEnergyTarget() {}

    @Nullable
    private static IStrictEnergyHandler getHandler(@Nonnull BlockEntity target,
                                                   @Nonnull Direction side) {
        // A removed entity, or one not placed in a level, cannot be queried because the lookup
        // needs the level, so it counts as having no handler.
        if (target.isRemoved() || target.getLevel() == null) {
            return null;
        }
        try {
            return STRICT_ENERGY.getCapability(
                    target.getLevel(),
                    target.getBlockPos(),
                    target.getBlockState(),
                    target,
                    side);
        } catch (RuntimeException e) {
            // An exception thrown by the capability provider is treated the same as no handler.
            return null;
        }
    }

    @Override
    public boolean hasCapability(@Nonnull BlockEntity target,
                                 @Nonnull Direction side) {
        return getHandler(target, side) != null;
    }

    @Override
    public boolean canSendTo(@Nonnull BlockEntity target,
                             @Nonnull Direction side) {
        // Sending and receiving use the same presence check; the handler's own insert and extract
        // calls decide how much actually moves.
        return getHandler(target, side) != null;
    }

    public boolean canReceiveFrom(@Nonnull BlockEntity target,
                                  @Nonnull Direction side) {
        return getHandler(target, side) != null;
    }

    @Override
    public long sendTo(long amount,
                       @Nonnull BlockEntity target,
                       @Nonnull Direction side,
                       boolean simulate) {
        if (amount <= 0) {
            return 0;
        }
        IStrictEnergyHandler handler = getHandler(target, side);
        if (handler == null) {
            return 0;
        }
        try {
            // insertEnergy returns the part it did not accept. With amount 100, a remainder of 30
            // gives 70 sent, a remainder of 0 gives 100, and a remainder of 100 or more gives 0.
            long remainder = handler.insertEnergy(amount, simulate ? Action.SIMULATE : Action.EXECUTE);
            if (remainder <= 0) {
                return amount;
            }
            if (remainder >= amount) {
                return 0;
            }
            return amount - remainder;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public long receiveFrom(long amount,
                            @Nonnull BlockEntity target,
                            @Nonnull Direction side,
                            boolean simulate) {
        if (amount <= 0) {
            return 0;
        }
        IStrictEnergyHandler handler = getHandler(target, side);
        if (handler == null) {
            return 0;
        }
        try {
            long extracted = handler.extractEnergy(amount, simulate ? Action.SIMULATE : Action.EXECUTE);
            // The result is clamped to the range 0 to amount, so a reported 150 for a request of
            // 100 becomes 100 and a negative value becomes 0.
            return Math.max(0, Math.min(amount, extracted));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Nullable
    public static TestEngineOutputScheduler.Target find(Level level,
                                                        BlockPos pos,
                                                        Direction side) {
        if (level == null) {
            return null;
        }
        // The handler is looked up once here and then reused by every call to the returned target.
        IStrictEnergyHandler handler = level.getCapability(STRICT_ENERGY, pos, side);
        if (handler == null) {
            return null;
        }
        return (amount, simulate) -> {
            // Non-positive amounts return 0 without calling the handler.
            if (amount <= 0) {
                return 0;
            }
            long remainder = handler.insertEnergy(amount, simulate ? Action.SIMULATE : Action.EXECUTE);
            return RemainderEnergyAdapter.accepted(amount, remainder);
        };
    }
}
