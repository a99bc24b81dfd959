package sonar.fluxnetworks.common.device;

import java.math.BigInteger;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * Logic handler of flux storages: the storage's part in the network cycle.
 */
public abstract class FluxStorageHandler extends TransferHandler {

    /**
     * Storage backed by an exact, unbounded container. The long views saturate at Long.MAX_VALUE,
     * while tags and packets carry the exact container, so a reloaded world and the client's screen
     * see the same amount.
     */
    public static class Ultimate extends FluxStorageHandler {

        private final UltimateFluxStorageHandler mHandler = new UltimateFluxStorageHandler();

        public UltimateFluxStorageHandler getUltimateHandler() {
            return mHandler;
        }

        @Override
        public long getBuffer() {
            return mHandler.getContainer().getEnergyStoredLong();
        }

        /** The container has no capacity, so it always asks for as much as a long can carry. */
        @Override
        public long getRequest() {
            return Long.MAX_VALUE;
        }

        @Override
        public void addToBuffer(long energy) {
            mHandler.addEnergyLong(energy);
        }

        @Override
        public long removeFromBuffer(long energy) {
            return mHandler.extractChunk(energy);
        }

        /** Restores the long energy kept on an item; negative values are imported as 0. */
        @Override
        public void applyConfiguration(FluxDeviceConfigComponent cfg, long energy) {
            mHandler.setEnergy(BigInteger.valueOf(Math.max(0L, energy)));
        }

        @Override
        public void writeCustomTag(@Nonnull CompoundTag tag, byte type) {
            mHandler.writeCustomTag(tag);
        }

        @Override
        public void readCustomTag(@Nonnull CompoundTag tag, byte type) {
            mHandler.readCustomTag(tag);
        }

        @Override
        public void writePacketBuffer(@Nonnull FriendlyByteBuf buf, byte type) {
            ContainerState.STREAM_CODEC.encode(buf, mHandler.getContainerState());
        }

        @Override
        public void readPacketBuffer(@Nonnull FriendlyByteBuf buf, byte type) {
            mHandler.setContainerState(ContainerState.STREAM_CODEC.decode(buf));
        }

        public BigInteger getStoredEnergyBigInteger() {
            return mHandler.getStoredEnergyBigInteger();
        }

        public int getStateLevel() {
            return mHandler.getStateLevel();
        }

        public long getOverflowCount() {
            return mHandler.getOverflowCount();
        }

        public boolean isInfinite() {
            return mHandler.isInfinite();
        }

        public boolean isUncountable() {
            return mHandler.isUncountable();
        }
    }
}
