/*
 * Implements a flux point block entity that only outputs energy: it hands per-side storage
 * wrappers to neighbours, and each pull from those wrappers is served by an
 * UltimateFluxConnectorHandler built for the block's energy state. Wrappers for int/long energy
 * and for BigNumber energy are created lazily per direction and cached in two maps, which are
 * dropped when capabilities are invalidated. Both wrapper kinds share the re-entrancy flag with
 * each other and across all sides, and every extraction requires a valid network.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.device.IFluxPoint;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.util.FluxGuiStack;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;

public class TileUltimateFluxPoint extends TileFluxConnector implements IFluxPoint {

    /**
     * Owns the buffer, limit and extraction logic; the tile's energy getters and both storage
     * wrappers delegate to it.
     */
    private final UltimateFluxConnectorHandler mHandler;

    /**
     * Used as the index into the registered block entity types and as the handler's level, so it
     * must be within the bounds of ULTIMATE_FLUX_POINTS.
     */
    private final int mEnergyState;

    /**
     * One wrapper per side, so the same object comes back for repeated lookups on that side until
     * invalidateCapabilities clears the map.
     */
    private final Map<Direction, EnergyStorage> mEnergyStorage = new HashMap<>();

    private final Map<Direction, BigNumberEnergyStorage> mBigNumberEnergyStorage = new HashMap<>();

    // guards against re-entrant extraction through neighbouring storages
    private boolean mExtractingEnergy;

    public TileUltimateFluxPoint(int energyState,
                                 @Nonnull BlockPos blockPos, @Nonnull BlockState state) {
        // The energy state selects which registered type this instance uses, and an out-of-range
        // state throws here before any field is set.
        super(RegistryBlockEntityTypes.ULTIMATE_FLUX_POINTS[energyState].get(),
                blockPos, state);
        mEnergyState = energyState;
        mHandler = new UltimateFluxConnectorHandler(energyState);
        // The handler is told it is a point so its transfer logic treats this device as an output.
        mHandler.setDeviceType(FluxDeviceType.POINT);
    }

    @Nonnull
    @Override
    public FluxDeviceType getDeviceType() {
        return FluxDeviceType.POINT;
    }

    @Nonnull
    @Override
    public UltimateFluxConnectorHandler getTransferHandler() {
        return mHandler;
    }

    @Nonnull
    @Override
    public ItemStack getDisplayStack() {
        return FluxGuiStack.FLUX_POINT.copy();
    }

    public int getEnergyState() {
        return mEnergyState;
    }

    public BigInteger getStoredEnergyBigInteger() {
        return mHandler.getStoredEnergyBigInteger();
    }

    public int getStateLevel() {
        return mHandler.getStateLevel();
    }

    public boolean isInfinite() {
        return mHandler.isInfinite();
    }

    public boolean isUncountable() {
        return mHandler.isUncountable();
    }

    public boolean isUltimateConnector() {
        return true;
    }

    public String getLimitDisplayText() {
        // A fixed text is returned rather than a formatted numeric limit.
        return "你一辈子也无法理解这个数字有多大";
    }

    @Override
    public void invalidateCapabilities() {
        // The cached wrappers are cleared before the superclass invalidates, so the next lookup
        // builds fresh wrappers rather than reusing stale ones.
        mEnergyStorage.clear();
        mBigNumberEnergyStorage.clear();
        super.invalidateCapabilities();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side) {
        if (!isRemoved()) {
            // A null side is mapped to the direction with 3D data value 0, so side-less queries
            // share that side's wrapper.
            final Direction capabilitySide = side != null ? side : Direction.from3DDataValue(0);
            if (cap == FluxCapabilities.BIG_NUMBER_BLOCK) {
                return (T) mBigNumberEnergyStorage.computeIfAbsent(capabilitySide, s -> new BigNumberEnergyStorage(s));
            }
            // The same per-side wrapper serves both the platform energy capability and the flux
            // capability, so both see identical state.
            var storage = mEnergyStorage.computeIfAbsent(capabilitySide, s -> new EnergyStorage(s));
            if (cap == Capabilities.EnergyStorage.BLOCK) {
                return (T) storage;
            }
            if (cap == FluxCapabilities.BLOCK) {
                return (T) storage;
            }
        }
        return null;
    }

    public boolean canPlayerAccess(@Nonnull Player player) {
        return getNetwork().canPlayerAccess(player);
    }

    private class EnergyStorage implements IEnergyStorage, IFNEnergyStorage {

        @Nonnull
        private final Direction mSide;

        public EnergyStorage(@Nonnull Direction side) {
            mSide = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // The long result is clamped to the int range: an extraction of 5,000,000,000 reports
            // 2147483647.
            return (int) Math.min(extractEnergyL(maxExtract, simulate), Integer.MAX_VALUE);
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(getEnergyStoredL(), Integer.MAX_VALUE);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(getMaxEnergyStoredL(), Integer.MAX_VALUE);
        }

        @Override
        public boolean canExtract() {
            return getNetwork().isValid();
        }

        @Override
        public boolean canReceive() {
            return false;
        }

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            // A non-positive request or an invalid network returns 0 without touching the handler,
            // and the flag makes any nested call on this tile return 0.
            if (getNetwork().isValid() && maxExtract > 0 && !mExtractingEnergy) {
                mExtractingEnergy = true;
                try {
                    final long extracted = mHandler.extract(maxExtract, mSide, simulate,
                            getNetwork().getBufferLimiter());
                    // The tile is only marked changed for a real extraction that moved energy, so
                    // simulations leave no change behind.
                    if (!simulate && extracted > 0) {
                        markEnergyChanged();
                    }
                    return extracted;
                } finally {
                    // Resetting in finally keeps later extractions possible even if the handler
                    // throws.
                    mExtractingEnergy = false;
                }
            }
            return 0;
        }

        @Override
        public long getEnergyStoredL() {
            return mHandler.getBuffer();
        }

        @Override
        public long getMaxEnergyStoredL() {
            // Taking the larger value keeps the reported maximum at least the stored amount:
            // buffer 500 with limit 200 reports 500.
            return Math.max(mHandler.getBuffer(), mHandler.getLimit());
        }
    }

    private class BigNumberEnergyStorage implements IBigNumberEnergyStorage {

        @Nonnull
        private final Direction mSide;

        private BigNumberEnergyStorage(@Nonnull Direction side) {
            mSide = side;
        }

        @Override
        public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            return new BigNumber(0L);
        }

        @Override
        public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
            // This has the same guards as the long path, and also rejects a null request so the
            // handler never receives one.
            if (getNetwork().isValid() && maximum != null && maximum.signum() > 0 && !mExtractingEnergy) {
                mExtractingEnergy = true;
                try {
                    final BigNumber extracted = mHandler.extract(maximum, mSide, simulate);
                    if (!simulate && !extracted.isEmpty()) {
                        markEnergyChanged();
                    }
                    return extracted;
                } finally {
                    mExtractingEnergy = false;
                }
            }
            return new BigNumber(0L);
        }

        @Override
        public BigNumber getEnergyStored() {
            // The handler's BigNumber container is returned directly instead of being converted
            // from the long buffer.
            return mHandler.getBufferContainer();
        }

        @Override
        public boolean canExtract() {
            return getNetwork().isValid();
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    }
}
