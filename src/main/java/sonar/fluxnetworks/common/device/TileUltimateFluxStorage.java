/*
 * Wraps the top flux storage tier as a block entity and exposes its energy to neighbours through
 * capability wrappers that are cached per side. Reads and writes go through the transfer handler
 * cast to FluxStorageHandler.Ultimate; the handler's inner handler holds the exact BigNumber
 * container. The int/long wrapper only drains energy in bounded chunks, while the BigNumber
 * wrapper both accepts and drains exact amounts. Each real change is recorded in network
 * statistics when the network is valid, then marked through markUltimateEnergyChanged. The
 * container also travels to and from the item form through the SYMBOL_ENERGY data component.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.data.SymbolEnergyComponent;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;
import sonar.fluxnetworks.common.util.FluxGuiStack;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;

public class TileUltimateFluxStorage extends TileFluxStorage {

    public TileUltimateFluxStorage(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        super(RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get(), pos, state,
                new FluxStorageHandler.Ultimate());
    }

    @Override
    public long getMaxTransferLimit() {
        return Long.MAX_VALUE;
    }

    @Nonnull
    @Override
    public ItemStack getDisplayStack() {
        var stack = FluxGuiStack.ULTIMATE_STORAGE.copy();
        // The client has no network to ask for a colour, so it clears the colour and only the
        // server fills in the network colour.
        if (level.isClientSide) {
            stack.set(FluxDataComponents.FLUX_COLOR, Optional.empty());
        } else {
            stack.set(FluxDataComponents.FLUX_COLOR,
                    Optional.of(getNetwork().getNetworkColor()));
        }
        // The custom name is the plain translated item name, resolved from the description id on
        // the side that builds the stack.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(Language.getInstance()
                        .getOrDefault(stack.getItem().getDescriptionId())));
        stack.set(FluxDataComponents.STORED_ENERGY, getTransferHandler().getBuffer());
        stack.set(FluxDataComponents.SYMBOL_ENERGY, SymbolEnergyComponent.of(getContainer()));
        return stack;
    }

    /**
     * The cast holds because the constructor always passes a FluxStorageHandler.Ultimate to the
     * superclass.
     */
    public FluxStorageHandler.Ultimate getUltimateHandler() {
        return (FluxStorageHandler.Ultimate) getTransferHandler();
    }

    public BigInteger getStoredEnergyBigInteger() {
        return getUltimateHandler().getStoredEnergyBigInteger();
    }

    public int getEnergyStateLevel() {
        return getUltimateHandler().getStateLevel();
    }

    public long getEnergyOverflowCount() {
        return getUltimateHandler().getOverflowCount();
    }

    /**
     * Unlimited exact energy container
     */
    public BigNumber getContainer() {
        return getUltimateHandler().getUltimateHandler().getContainer();
    }

    public ContainerState getContainerState() {
        return getUltimateHandler().getUltimateHandler().getContainerState();
    }

    public boolean isInfinite() {
        return getUltimateHandler().isInfinite();
    }

    public boolean isUncountable() {
        return getUltimateHandler().isUncountable();
    }

    /**
     * Exposed Energy Storage APIs of ultimate storage
     */
    private final Map<Direction, EnergyStorage> mEnergyStorage = new HashMap<>();
    private final Map<Direction, BigNumberEnergyStorage> mBigNumberEnergyStorage = new HashMap<>();

    /**
     * Clearing both caches makes the next capability query build new wrappers instead of handing
     * out ones from before invalidation.
     */
    @Override
    public void invalidateCapabilities() {
        mEnergyStorage.clear();
        mBigNumberEnergyStorage.clear();
        super.invalidateCapabilities();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side) {
        if (!isRemoved()) {
            // A null side maps to data value 0, which is DOWN, so every side-less query shares
            // that side's cached wrapper.
            Direction capabilitySide = side != null ? side : Direction.from3DDataValue(0);

            if (cap == FluxCapabilities.BIG_NUMBER_BLOCK) {
                return (T) mBigNumberEnergyStorage.computeIfAbsent(capabilitySide,
                        facing -> new BigNumberEnergyStorage(facing));
            }

            // This wrapper is cached before the capability is checked, and it is returned only for
            // the two plain energy capabilities. Any other capability, or a removed block entity,
            // yields null.
            var energyStorage =
                    mEnergyStorage.computeIfAbsent(capabilitySide, EnergyStorage::new);
            if (cap == FluxCapabilities.BLOCK || cap == Capabilities.EnergyStorage.BLOCK) {
                return (T) energyStorage;
            }
        }
        return null;
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput componentInput) {
        super.applyImplicitComponents(componentInput);
        // The component is optional on the item; when it is missing, the container keeps whatever
        // state it already had.
        var symbol = componentInput.get(FluxDataComponents.SYMBOL_ENERGY);
        if (symbol != null) {
            getUltimateHandler().getUltimateHandler().getContainer()
                    .fromContainerState(symbol.containerState());
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Writing the container state here lets an item made from this block carry the exact
        // energy, which applyImplicitComponents restores on placement.
        components.set(FluxDataComponents.SYMBOL_ENERGY, SymbolEnergyComponent.of(getContainer()));
    }

    @Override
    public boolean canPlayerAccess(Player player) {
        return getNetwork().canPlayerAccess(player);
    }

    /**
     * Drain-only view for long and int callers. Receive calls always return 0 and canReceive is
     * false.
     */
    private class EnergyStorage implements IFNEnergyStorage, IEnergyStorage {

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
            // Clamping keeps the int API valid: a long result of 5,000,000,000 is reported as
            // 2,147,483,647.
            return (int) Math.min(extractEnergyL(maxExtract, simulate), Integer.MAX_VALUE);
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(getEnergyStoredL(), Integer.MAX_VALUE);
        }

        @Override
        public int getMaxEnergyStored() {
            // The maximum is fixed at the int ceiling instead of being derived from the stored
            // amount.
            return Integer.MAX_VALUE;
        }

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            // Energy is served only while the network is valid, which matches canExtract.
            if (!getNetwork().isValid()) {
                return 0;
            }
            // The request is capped by what the handler quotes for one chunk. For example, a
            // request of 1000 against a quote of 400 moves 400.
            long toExtract = Math.min(maxExtract,
                    getUltimateHandler().getUltimateHandler().quoteChunk(maxExtract));
            if (toExtract <= 0) {
                return 0;
            }
            // A simulated call returns the same figure but changes neither the handler nor the
            // statistics.
            if (!simulate) {
                getUltimateHandler().getUltimateHandler().extractChunk(toExtract);
                getNetwork().getStatistics().recordExternalOutput(BigNumber.valueOf(toExtract));
                markUltimateEnergyChanged();
            }
            return toExtract;
        }

        @Override
        public long getEnergyStoredL() {
            return getUltimateHandler().getBuffer();
        }

        @Override
        public long getMaxEnergyStoredL() {
            return Long.MAX_VALUE;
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

    /**
     * Exact view with no limit in either direction, for callers using BigNumber amounts.
     */
    private class BigNumberEnergyStorage implements IBigNumberEnergyStorage {

        private final Direction mSide;

        private BigNumberEnergyStorage(Direction side) {
            mSide = side;
        }

        @Override
        public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            // Null, zero and negative offers are answered with a fresh zero and change nothing.
            if (maximum == null || maximum.signum() <= 0) {
                return new BigNumber(0L);
            }
            // The full offer is always accepted, and the container receives a separate deepCopy
            // from the one returned to the caller.
            var accepted = maximum.deepCopy();
            if (!simulate) {
                getUltimateHandler().getUltimateHandler().addEnergyContainer(accepted.deepCopy());
                // The energy is stored even when the network is invalid; only the statistics entry
                // depends on validity.
                if (getNetwork().isValid()) {
                    getNetwork().getStatistics().recordExternalInput(accepted);
                }
                markUltimateEnergyChanged();
            }
            return accepted;
        }

        @Override
        public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
            if (maximum == null || maximum.signum() <= 0) {
                return new BigNumber(0L);
            }
            // Simulation only asks for a quote and leaves the container as it is.
            if (simulate) {
                return getUltimateHandler().getUltimateHandler().quoteContainer(maximum);
            }
            var extracted = getUltimateHandler().getUltimateHandler()
                    .extractContainer(maximum.deepCopy());
            // An empty result skips both the statistics entry and the change mark.
            if (!extracted.isEmpty()) {
                if (getNetwork().isValid()) {
                    getNetwork().getStatistics().recordExternalOutput(extracted);
                }
                markUltimateEnergyChanged();
            }
            return extracted;
        }

        @Override
        public BigNumber getEnergyStored() {
            return getContainer().deepCopy();
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /**
     * The change is marked only on the server side and only once a level is attached, so
     * client-side calls have no effect here.
     */
    private void markUltimateEnergyChanged() {
        if (level != null && !level.isClientSide) {
            markEnergyChanged();
        }
    }
}
