// Stand-in for the base mod's transfer handler: the buffer a device exchanges with its network each cycle.
package sonar.fluxnetworks.common.device;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;

public abstract class TransferHandler {

    public abstract long getBuffer();

    public abstract long getRequest();

    public abstract void addToBuffer(long energy);

    public abstract long removeFromBuffer(long energy);

    public void onCycleStart() {
    }

    public void onCycleEnd() {
    }

    public void applyConfiguration(FluxDeviceConfigComponent cfg, long energy) {
    }

    public void writeCustomTag(CompoundTag tag, byte type) {
    }

    public void readCustomTag(CompoundTag tag, byte type) {
    }

    public void writePacketBuffer(FriendlyByteBuf buf, byte type) {
    }

    public void readPacketBuffer(FriendlyByteBuf buf, byte type) {
    }
}
