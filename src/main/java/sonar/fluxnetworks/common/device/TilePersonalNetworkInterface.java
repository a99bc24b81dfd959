/*
 * A flux connector block entity that presents a player's personal network interface as a storage
 * device. Its energy capability answers both Forge energy and the long-based flux energy interface
 * through one inner storage object, which forwards every transfer and buffer query to the handler
 * built for this energy state. Only the owning player may access it. The handler learns its owner
 * on the first tick, before the superclass's first-tick work runs.
 */
package sonar.fluxnetworks.common.device;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryItems;

public final class TilePersonalNetworkInterface extends TileFluxConnector {

    /**
     * Indexes both the registered block entity types and the items, so it must be valid for both
     * arrays.
     */
    private final int mEnergyState;
    private final PersonalNetworkInterfaceHandler mHandler;

    private final EnergyStorage mStorage = new EnergyStorage();
    private final LazyOptional<EnergyStorage> mStorageCapability = LazyOptional.of(() -> mStorage);

    public TilePersonalNetworkInterface(int energyState, BlockPos pos, BlockState state) {
        // An energy state outside the registry array throws here, before any field is set.
        super(RegistryBlockEntityTypes.PERSONAL_NETWORK_INTERFACES[energyState].get(), pos, state);
        mEnergyState = energyState;
        mHandler = new PersonalNetworkInterfaceHandler(energyState);
    }

    @Override
    protected void onFirstTick() {
        // Doing this before the superclass call means the handler already holds the owner when the
        // inherited first-tick logic runs.
        mHandler.setOwner(getOwnerUUID());
        super.onFirstTick();
    }

    @Override
    @Nonnull
    public FluxDeviceType getDeviceType() {
        return FluxDeviceType.STORAGE;
    }

    @Nonnull
    @Override
    public PersonalNetworkInterfaceHandler getTransferHandler() {
        return mHandler;
    }

    @Nonnull
    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(RegistryItems.PERSONAL_NETWORK_INTERFACES[mEnergyState].get());
    }

    @Override
    public boolean canPlayerAccess(@Nonnull Player player) {
        // Access is by exact UUID match with the owner, so every other player is refused.
        return player.getUUID().equals(getOwnerUUID());
    }

    @Override
    public void onPlayerInteract(@Nonnull Player player) {
        // sneaking with an empty hand shows the buffered energy instead of opening the GUI
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            // Passing true shows the text in the action bar rather than in chat.
            player.displayClientMessage(Component.literal(mHandler.getBuffer() + " FE"), true);
        } else {
            super.onPlayerInteract(player);
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // Both capability types return the same storage object, so int and long callers share a
        // single buffer.
        if (cap == FluxCapabilities.FN_ENERGY_STORAGE || cap == ForgeCapabilities.ENERGY) {
            return mStorageCapability.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating the storage makes any cached holder of this capability drop it along with
        // the inherited ones.
        mStorageCapability.invalidate();
    }

    /**
     * Adapts the handler to both energy interfaces, and the int methods route through the long
     * ones.
     */
    private final class EnergyStorage implements IFNEnergyStorage, IEnergyStorage {

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return (int) receiveEnergyL(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return (int) extractEnergyL(maxExtract, simulate);
        }

        @Override
        public int getEnergyStored() {
            // Clamps rather than casts, so a buffer of 5,000,000,000 FE is reported as
            // 2,147,483,647.
            return (int) Math.min(getEnergyStoredL(), Integer.MAX_VALUE);
        }

        @Override
        public int getMaxEnergyStored() {
            // Capacity is reported as the type's maximum, so it is never the limit callers see;
            // only the handler's own results bound transfers.
            return Integer.MAX_VALUE;
        }

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            return mHandler.receive(maxReceive, simulate);
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            return mHandler.extract(maxExtract, simulate);
        }

        @Override
        public long getEnergyStoredL() {
            return mHandler.getBuffer();
        }

        @Override
        public long getMaxEnergyStoredL() {
            return Long.MAX_VALUE;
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
}
