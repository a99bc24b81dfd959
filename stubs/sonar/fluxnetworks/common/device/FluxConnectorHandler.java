// Stand-in for the base mod's connector handler: sides, limit settings and external input/output records.
package sonar.fluxnetworks.common.device;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;

public abstract class FluxConnectorHandler extends TransferHandler {

    protected final SideTransfer[] mTransfers = new SideTransfer[6];

    protected long mChange;

    private long mLimit;
    private boolean mDisableLimit;
    private long mPendingInput;
    private long mExternalInput;
    private long mExternalOutput;

    public long getLimit() {
        return mDisableLimit ? Long.MAX_VALUE : mLimit;
    }

    public long getRawLimit() {
        return mLimit;
    }

    public void setLimit(long limit) {
        mLimit = limit;
    }

    public boolean getDisableLimit() {
        return mDisableLimit;
    }

    public void setDisableLimit(boolean disableLimit) {
        mDisableLimit = disableLimit;
    }

    public boolean changeSettings(CompoundTag tag) {
        if (tag.contains("limit")) {
            setLimit(tag.getLong("limit"));
        }
        if (tag.contains("disable_limit")) {
            setDisableLimit(tag.getBoolean("disable_limit"));
        }
        return false;
    }

    @Override
    public void applyConfiguration(FluxDeviceConfigComponent cfg, long energy) {
        cfg.limit().ifPresent(this::setLimit);
        cfg.disableLimit().ifPresent(this::setDisableLimit);
    }

    @Override
    public void onCycleStart() {
        mChange = 0;
        applyPendingExternalInput();
    }

    protected boolean supportsBigNumberTransfers() {
        return false;
    }

    protected void recordExternalInput(long amount) {
        mPendingInput += amount;
    }

    protected void applyPendingExternalInput() {
        mExternalInput += mPendingInput;
        mPendingInput = 0;
    }

    protected void recordExternalOutput(long amount) {
        mExternalOutput += amount;
    }

    public long drainExternalInput() {
        long input = mExternalInput;
        mExternalInput = 0;
        return input;
    }

    public long drainExternalOutput() {
        long output = mExternalOutput;
        mExternalOutput = 0;
        return output;
    }

    @Override
    public void writeCustomTag(CompoundTag tag, byte type) {
        tag.putLong("limit", mLimit);
        tag.putBoolean("disable_limit", mDisableLimit);
    }

    @Override
    public void readCustomTag(CompoundTag tag, byte type) {
        setLimit(tag.getLong("limit"));
        setDisableLimit(tag.getBoolean("disable_limit"));
    }

    @Override
    public void writePacketBuffer(FriendlyByteBuf buf, byte type) {
        buf.writeLong(mLimit);
        buf.writeBoolean(mDisableLimit);
        buf.writeLong(mChange);
    }

    @Override
    public void readPacketBuffer(FriendlyByteBuf buf, byte type) {
        setLimit(buf.readLong());
        setDisableLimit(buf.readBoolean());
        mChange = buf.readLong();
    }
}
