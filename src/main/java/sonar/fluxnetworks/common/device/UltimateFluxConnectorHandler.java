/*
 * Runs one flux connector, either a plug that takes in energy or a point that gives it out, and
 * keeps its buffer in arbitrary-precision storage. Each cycle, onCycleStart clears the counters
 * and, for a point, sums the demand of its neighbours; onCycleEnd then empties the buffer into
 * exact consumers first, then big-integer ones, then long or pylon-batch ones. Every transfer is
 * recorded twice, in a saturating long counter and in an exact BigNumber counter. The per-cycle
 * budget is checked against the exact counter, so an exact limit beyond the range of a long still
 * holds. Limits, buffer state and the output label are kept in tags and packets.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.FluxConfig;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.data.FluxDeviceConfigComponent;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;
import sonar.fluxnetworks.common.integration.energy.DraconicPylonConnector;

/**
 * Logic handler for {@link TileUltimateFluxPoint}
 *
 * Point connectors can mix native Flux networks, arbitrary-precision consumers, and a batched Draconic Pylon consumer
 * in one cycle.
 */
public class UltimateFluxConnectorHandler extends FluxConnectorHandler implements InternalBigNumberTransfer {

    /**
     * Owns the stored energy; every add, extract and quote in this class goes through it.
     */
    private final UltimateFluxStorageHandler ultimateHandler = new UltimateFluxStorageHandler();
    /**
     * Fixed at construction and passed to the storage as its state level.
     */
    private final int energyState;
    private FluxDeviceType deviceType;

    private long desired; // contains the energy the connected targets can accept in this cycle
    private long received; // contains all received energy in this cycle
    private long externalReceived; // contains external energy received (non-network)
    private long removed; // contains all removed energy in this cycle
    /**
     * Exact twins of received and removed, which keep counting past Long.MAX_VALUE; the cycle
     * budgets are measured against these.
     */
    private BigNumber exactReceived = new BigNumber(0L);
    private BigNumber exactRemoved = new BigNumber(0L);
    private long highPrecisionDesired;
    /**
     * Stays false while onCycleStart is still adding up demand, so the long request reads 0 until
     * desired is complete.
     */
    private boolean demandSnapshotReady;
    /**
     * Gathers energy sent to external consumers until drainExternalOutputContainer takes it and
     * resets it.
     */
    private BigNumber externalOutputContainer = new BigNumber(0L);
    @Nullable
    private String widePointOutput;
    @Nullable
    private UltimateTransferLimit exactLimit;

    public UltimateFluxConnectorHandler(int energyState) {
        this.energyState = energyState;
        this.ultimateHandler.getEnergyStorage().setStateLevel(energyState);
        // Goes through the overriding setLimit, which also leaves exactLimit null.
        setLimit(FluxConfig.defaultLimit);
    }

    public void setDeviceType(FluxDeviceType type) {
        deviceType = type;
    }

    public int getEnergyState() {
        return energyState;
    }

    public UltimateFluxStorageHandler getUltimateHandler() {
        return ultimateHandler;
    }

    public BigInteger getStoredEnergyBigInteger() {
        return ultimateHandler.getStoredEnergyBigInteger();
    }

    public int getStateLevel() {
        return ultimateHandler.getStateLevel();
    }

    public long getOverflowCount() {
        return ultimateHandler.getOverflowCount();
    }

    public boolean isInfinite() {
        return ultimateHandler.isInfinite();
    }

    public boolean isUncountable() {
        return ultimateHandler.isUncountable();
    }

    @Override
    public long getBuffer() {
        return ultimateHandler.getContainer().getEnergyStoredLong();
    }

    @Override
    public long getRequest() {
        // A point asks for what its targets want, capped by the limit, less what it already holds.
        // For example, desired 500, limit 300 and buffer 100 give 200. Any other device offers its
        // whole buffer.
        return deviceType == FluxDeviceType.POINT ?
                Math.max(0, Math.min(desired, getLimit()) - getBuffer()) :
                getBuffer();
    }

    /** Returns a copy of the buffered energy. */
    @Override
    public BigNumber getBufferContainer() {
        return ultimateHandler.getContainer().deepCopy();
    }

    /** Adds arbitrary-precision energy to the buffer and records it as received. */
    @Override
    public void addToBufferContainer(BigNumber energy) {
        // Null or empty input is ignored, so nothing is counted toward the receive budget.
        if (energy == null || energy.isEmpty()) {
            return;
        }
        // The storage gets a copy, so the caller's object is never tied to the buffer.
        BigNumber accepted = energy.deepCopy();
        ultimateHandler.addEnergyContainer(accepted);
        recordReceived(accepted);
    }

    /** Removes up to the given amount from the buffer and records it as removed. */
    @Override
    public BigNumber removeFromBufferContainer(BigNumber maximum) {
        if (maximum == null || maximum.isEmpty()) {
            return new BigNumber(0L);
        }
        BigNumber extracted = ultimateHandler.extractContainer(maximum.deepCopy());
        recordRemoved(extracted);
        return extracted;
    }

    /** Returns how much more energy this point's consumers would accept beyond its buffer. */
    @Override
    public BigNumber getBufferContainerRequest(BigNumber available) {
        // Only a point with a positive offer can ask for more; plugs and other devices always get
        // zero.
        if (deviceType != FluxDeviceType.POINT || available == null || available.signum() <= 0) {
            return new BigNumber(0L);
        }
        BigNumber buffered = ultimateHandler.getContainer().deepCopy();
        BigNumber remaining = buffered.deepCopy();
        // The offer is the buffer plus what the network could add, since consumers are filled from
        // the buffer too.
        remaining.addEnergy(available);
        // Keep the request within this cycle's remaining receive budget.
        BigNumber budget = remainingExactCycleBudget(exactReceived);
        if (budget != null) {
            if (budget.isEmpty()) {
                return new BigNumber(0L);
            }
            // The quote caps remaining at the budget, so a full receive budget ends the request
            // here.
            remaining = remaining.quote(budget);
        }
        BigNumber requested = new BigNumber(0L);
        // Simulates each side in turn, and each side only sees what earlier sides left. For
        // example, buffer 100, available 1000 and sides taking 400 and 300 give requested 700,
        // then 600 once the buffer is taken off.
        for (SideTransfer transfer : mTransfers) {
            if (transfer == null || remaining.isEmpty()) {
                continue;
            }
            BigNumber accepted;
            if (transfer.hasBigNumberReceiver()) {
                // Per-target limits cut down the offer before each simulated send.
                accepted = transfer.send(limitExactTargetOffer(transfer, remaining), true);
            } else if (transfer.hasBigIntegerReceiver()) {
                accepted = transfer.sendBigIntegerAsBigNumber(limitExactTargetOffer(transfer, remaining), true);
            } else {
                // Sides with no exact receiver only count if they have a pylon batch quote; plain
                // long consumers add nothing here.
                DraconicPylonConnector.BatchQuote pylonQuote = transfer.getPylonBatchQuote();
                if (pylonQuote == null) {
                    continue;
                }
                accepted = pylonQuote.offer(remaining);
            }
            if (!accepted.isEmpty()) {
                requested.addEnergy(accepted);
                remaining.subtract(accepted);
            }
        }
        requested.subtract(buffered);
        return requested;
    }

    @Override
    public long getBufferContainerRequestLong() {
        if (deviceType != FluxDeviceType.POINT) {
            return 0;
        }
        // Before the demand snapshot is ready, the long part is 0 rather than an incomplete
        // desired.
        long request = demandSnapshotReady ? getRequest() : 0;
        if (demandSnapshotReady && !getDisableLimit()) {
            request = Math.min(request, remainingCycleBudget(exactReceived, received, Long.MAX_VALUE));
        }
        for (SideTransfer transfer : mTransfers) {
            // The exact request below already walks every side, so the first exact consumer found
            // settles the answer.
            if (transfer != null && (transfer.hasBigNumberReceiver() || transfer.hasBigIntegerReceiver())) {
                // Exact consumers report their demand separately from the long request.
                long exactRequest = getBufferContainerRequest(BigNumber.valueOf(Long.MAX_VALUE)).getEnergyStoredLong();
                return Math.max(request, exactRequest);
            }
        }
        return request;
    }

    @Override
    public BigNumber drainExternalOutputContainer() {
        // Hands over the gathered object itself and starts a fresh one, so each amount is drained
        // once.
        BigNumber output = externalOutputContainer;
        externalOutputContainer = new BigNumber(0L);
        return output;
    }

    @Override
    protected boolean supportsBigNumberTransfers() {
        return true;
    }

    @Override
    public void onCycleStart() {
        // Resets the displayed change before pending external input is applied and the counters
        // are cleared.
        mChange = 0;
        applyPendingExternalInput();
        received = 0;
        exactReceived = new BigNumber(0L);
        removed = 0;
        exactRemoved = new BigNumber(0L);

        // Each side resets its own per-cycle state before any simulated sends below.
        for (SideTransfer transfer : mTransfers) {
            if (transfer != null) {
                transfer.onCycleStart();
            }
        }

        // simulate this cycle's demand if we are a point
        if (deviceType == FluxDeviceType.POINT) {
            desired = 0;
            demandSnapshotReady = false;
            for (SideTransfer transfer : mTransfers) {
                if (transfer != null) {
                    long targetLimit = getTransferLimitForTarget(transfer.getTarget());
                    if (transfer.hasBigNumberReceiver()) {
                        // Exact receivers are offered Long.MAX_VALUE in simulation, and their
                        // answer is added as a long; saturatingAdd keeps desired at Long.MAX_VALUE
                        // at most.
                        BigNumber canSend = transfer.send(BigNumber.valueOf(Long.MAX_VALUE), true);
                        desired = saturatingAdd(desired, canSend.getEnergyStoredLong());
                    } else if (transfer.hasBigIntegerReceiver()) {
                        BigNumber canSend = transfer.sendBigIntegerAsBigNumber(BigNumber.valueOf(Long.MAX_VALUE), true);
                        desired = saturatingAdd(desired, canSend.getEnergyStoredLong());
                    } else {
                        // A pylon batch quote takes the place of a simulated long send; other
                        // sides are offered their target limit.
                        DraconicPylonConnector.BatchQuote pylonQuote = transfer.probePylonBatch();
                        long canSend = pylonQuote != null ?
                                pylonQuote.asLong() :
                                transfer.send(targetLimit, true);
                        desired = saturatingAdd(desired, canSend);
                    }
                }
            }
            demandSnapshotReady = true;
        }
    }

    /**
     * This method allows point to send their energy to other units.
     */
    @Override
    public void onCycleEnd() {
        // Cleared first, so only a pylon send in this cycle can set the label again.
        widePointOutput = null;
        // we only send if we are a point
        if (deviceType == FluxDeviceType.POINT) {
            // The exact consumers are served first and take from the buffer before the long and
            // pylon sides see it.
            sendToBigNumberConsumers();
            sendToBigIntegerConsumers();
            sendToLongConsumers();
        }

        // Read before the counters are cleared further down.
        mChange = getDisplayChange();
        if (widePointOutput != null) {
            // A pylon batch in this cycle relabels the output from the cycle total rather than the
            // last batch; if that yields null, the saturation check below can still set a label.
            widePointOutput = DraconicPylonConnector.getTenExaRateLabel(exactRemoved);
        }
        // The long counter saturates, so show the exact output when it went beyond Long.MAX_VALUE.
        if (widePointOutput == null && deviceType == FluxDeviceType.POINT
                && removed == Long.MAX_VALUE && exactRemoved.compareTo(BigNumber.valueOf(Long.MAX_VALUE)) > 0) {
            BigDecimal exact = exactRemoved.toExactTransferDecimal();
            if (exact != null) {
                // Amounts below 10^21 are shown as whole numbers and larger ones are rounded to
                // seven significant digits. For example, 2×10^19 shows as -20000000000000000000,
                // and 3.14159265×10^25 as -3.141593E+25.
                widePointOutput = exact.compareTo(BigDecimal.valueOf(1, -21)) < 0 ?
                        "-" + exact.toBigInteger() :
                        "-" + exact.round(MathContext.DECIMAL32).stripTrailingZeros();
            } else {
                // With no exact decimal form, a coefficient and exponent label is used instead.
                widePointOutput = formatSymbolicOutput(exactRemoved);
            }
        }
        received = 0;
        externalReceived = 0;
        removed = 0;
        exactReceived = new BigNumber(0L);
        exactRemoved = new BigNumber(0L);
    }

    private long getDisplayChange() {
        if (deviceType == FluxDeviceType.PLUG) {
            // A plug shows only energy from outside the network, not network deposits.
            return externalReceived;
        }
        if (deviceType == FluxDeviceType.POINT) {
            // A point shows its output as a negative number, and zero when nothing left it.
            return removed <= 0 ? 0 : -removed;
        }
        // Other devices show the net flow, clamped at Long.MIN_VALUE rather than wrapping around.
        return saturatingDifference(received, removed);
    }

    private void sendToBigNumberConsumers() {
        for (SideTransfer transfer : mTransfers) {
            if (transfer == null || !transfer.hasBigNumberReceiver()) {
                continue;
            }

            // Snapshot the buffer before reserving from it.
            BigNumber available = ultimateHandler.getContainer().deepCopy();
            // An empty buffer ends the loop for every later side, not just this one.
            if (available.isEmpty()) {
                return;
            }

            long targetLimit = getExactTargetLimit(transfer.getTarget());

            // Limit the offer to the remaining cycle budget.
            BigNumber budget = remainingExactCycleBudget(exactRemoved, targetLimit);
            if (budget != null) {
                if (budget.isEmpty()) {
                    continue;
                }
                available = available.quote(budget);
            }

            // Energy is taken out before the real send, so the consumer can never draw more than
            // was reserved.
            BigNumber reserved = ultimateHandler.extractContainer(available);
            if (reserved.isEmpty()) {
                continue;
            }

            BigNumber sent = transfer.send(reserved, false);
            if (sent == null || sent.signum() <= 0) {
                // A refused or null send returns the whole reservation.
                ultimateHandler.addEnergyContainer(reserved);
                continue;
            }
            // Defensive clamp: received values must never create energy.
            if (sent.compareTo(reserved) > 0) {
                sent = reserved.deepCopy();
            }
            // A partial send returns the difference, so the buffer loses only what was accepted.
            if (sent.compareTo(reserved) < 0) {
                BigNumber refund = reserved.deepCopy();
                refund.subtract(sent);
                ultimateHandler.addEnergyContainer(refund);
            }
            if (!sent.isEmpty()) {
                recordRemoved(sent);
                externalOutputContainer.addEnergy(sent);
            }
        }
    }

    private void sendToBigIntegerConsumers() {
        for (SideTransfer transfer : mTransfers) {
            // Sides that also take BigNumber were served in the loop above and are skipped so they
            // are not paid twice.
            if (transfer == null || transfer.hasBigNumberReceiver() || !transfer.hasBigIntegerReceiver()) {
                continue;
            }

            // Snapshot the buffer before reserving from it.
            BigNumber available = ultimateHandler.getContainer().deepCopy();
            if (available.isEmpty()) {
                return;
            }

            long targetLimit = getExactTargetLimit(transfer.getTarget());

            // Limit the offer to the remaining cycle budget.
            BigNumber budget = remainingExactCycleBudget(exactRemoved, targetLimit);
            if (budget != null) {
                if (budget.isEmpty()) {
                    continue;
                }
                available = available.quote(budget);
            }

            BigNumber reserved = ultimateHandler.extractContainer(available);
            if (reserved.isEmpty()) {
                continue;
            }

            // Same reserve, send and refund steps as for BigNumber consumers, but through the
            // big-integer receiver.
            BigNumber sent = transfer.sendBigIntegerAsBigNumber(reserved, false);
            if (sent == null || sent.signum() <= 0) {
                ultimateHandler.addEnergyContainer(reserved);
                continue;
            }
            // Defensive clamp: received values must never create energy.
            if (sent.compareTo(reserved) > 0) {
                sent = reserved;
            }
            if (sent.compareTo(reserved) < 0) {
                BigNumber refund = reserved.deepCopy();
                refund.subtract(sent);
                ultimateHandler.addEnergyContainer(refund);
            }
            if (!sent.isEmpty()) {
                recordRemoved(sent);
                externalOutputContainer.addEnergy(sent);
            }
        }
    }

    /**
     * Sends this cycle's energy to external units.
     * Refused offers and unconsumed batches return to the internal storage.
     */
    private void sendToLongConsumers() {
        for (SideTransfer transfer : mTransfers) {
            // Only sides with neither exact receiver are served here.
            if (transfer == null || transfer.hasBigNumberReceiver() || transfer.hasBigIntegerReceiver()) {
                continue;
            }
            // Reload after the exact sends above.
            BigNumber available = ultimateHandler.getContainer().deepCopy();
            if (available.isEmpty()) {
                return;
            }
            // With the limit on, the one-argument budget is never null, because the connector
            // limit is always set; only the connector limit is used here, and target limits come
            // later.
            if (!getDisableLimit()) {
                BigNumber budget = remainingExactCycleBudget(exactRemoved);
                if (budget.isEmpty()) {
                    return;
                }
                available = available.quote(budget);
            }

            DraconicPylonConnector.BatchQuote pylonQuote = transfer.getPylonBatchQuote();
            if (pylonQuote != null) {
                // A pylon side gets what its batch quote accepts from the budgeted amount, and no
                // target limit is applied.
                sendToPylon(transfer, pylonQuote.offer(available));
                continue;
            }

            long targetLimit = getTransferLimitForTarget(transfer.getTarget());
            if (targetLimit <= 0) {
                continue;
            }
            // The offer is capped at the target limit, then used as a long; a non-positive long
            // view skips the side.
            available = available.quote(BigNumber.valueOf(targetLimit));
            long offered = available.getEnergyStoredLong();
            if (offered <= 0) {
                continue;
            }
            // The chunk may be smaller than offered, and only the part the consumer refuses goes
            // back.
            long reserved = ultimateHandler.extractChunk(offered);
            if (reserved > 0) {
                long sent = transfer.send(reserved, false);
                if (sent < reserved) {
                    ultimateHandler.addEnergyLong(reserved - sent);
                }
                recordRemoved(sent);
                recordExternalOutput(sent);
            }
        }
    }

    /**
     * This method allows plug to receive the energy from other units.
     */
    public long receive(long maxReceive, @Nonnull Direction side, boolean simulate, long bufferLimiter) {
        // Points never receive here, and a non-positive request gets zero without touching any
        // state.
        if (deviceType == FluxDeviceType.POINT || maxReceive <= 0) {
            return 0;
        }
        long bufferValue = getBuffer();
        // bufferLimiter caps the buffer itself. For example, buffer 400, limiter 1000, maxReceive
        // 800 and a budget of 500 give min(800, min(600, 500)) = 500.
        if (bufferLimiter <= bufferValue) {
            return 0;
        }
        long availableBuffer = bufferLimiter - bufferValue;
        // The side's transfer may be null, and then the default transfer limit applies.
        SideTransfer transfer = mTransfers[side.get3DDataValue()];
        long targetLimit = getTransferLimitForTarget(transfer == null ? null : transfer.getTarget());
        long amount = Math.min(maxReceive, Math.min(availableBuffer, remainingCycleBudget(exactReceived, received, targetLimit)));
        if (amount <= 0) {
            return 0;
        }
        // A simulation only returns the amount; a real receive stores it, counts it toward the
        // budget and the plug's display, and tells the side.
        if (!simulate) {
            ultimateHandler.addEnergyLong(amount);
            recordReceived(amount);
            externalReceived = saturatingAdd(externalReceived, amount);
            recordExternalInput(amount);
            if (transfer != null) {
                transfer.receive(amount);
            }
        }
        return amount;
    }

    public BigNumber extract(BigNumber maximum, @Nonnull Direction side, boolean simulate) {
        // Plugs never give out energy, and a null or non-positive maximum gets zero.
        if (deviceType == FluxDeviceType.PLUG || maximum == null || maximum.signum() <= 0) {
            return new BigNumber(0L);
        }
        SideTransfer transfer = mTransfers[side.get3DDataValue()];
        long targetLimit = getExactTargetLimit(transfer == null ? null : transfer.getTarget());
        BigNumber amount = maximum.deepCopy();
        // Budget is measured by the exact removed counter and the side's exact target limit.
        BigNumber budget = remainingExactCycleBudget(exactRemoved, targetLimit);
        if (budget != null) {
            if (budget.isEmpty()) {
                return new BigNumber(0L);
            }
            amount = amount.quote(budget);
        }
        // A simulation quotes from the storage without changing it; only a real extract is counted
        // and gathered for draining.
        BigNumber result = simulate ? ultimateHandler.quoteContainer(amount) : ultimateHandler.extractContainer(amount);
        if (!simulate && !result.isEmpty()) {
            recordRemoved(result);
            externalOutputContainer.addEnergy(result);
        }
        return result;
    }

    public long extract(long maxExtract, @Nonnull Direction side, boolean simulate, long bufferLimiter) {
        if (deviceType == FluxDeviceType.PLUG || maxExtract <= 0) {
            return 0;
        }
        SideTransfer transfer = mTransfers[side.get3DDataValue()];
        long targetLimit = getTransferLimitForTarget(transfer == null ? null : transfer.getTarget());
        // The long path still checks the exact counter, so energy already sent as BigNumber in
        // this cycle counts against it.
        long amount = Math.min(maxExtract, remainingCycleBudget(exactRemoved, removed, targetLimit));
        long result = simulate ? ultimateHandler.quoteChunk(amount) : ultimateHandler.extractChunk(amount);
        if (!simulate && result > 0) {
            recordRemoved(result);
            recordExternalOutput(result);
        }
        return result;
    }

    @Override
    public void addToBuffer(long energy) {
        // Network deposits count toward the receive budget but not toward externalReceived.
        if (energy <= 0) {
            return;
        }
        ultimateHandler.addEnergyLong(energy);
        recordReceived(energy);
    }

    @Override
    public long removeFromBuffer(long energy) {
        if (energy <= 0) {
            return 0;
        }
        // The result may be less than asked, and only what was actually taken is recorded.
        long result = ultimateHandler.extractChunk(energy);
        recordRemoved(result);
        return result;
    }

    @Override
    public void writeCustomTag(@Nonnull CompoundTag nbt, byte type) {
        super.writeCustomTag(nbt, type);
        // The long view of the buffer is always written; readCustomTag falls back to it when no
        // container state is present.
        nbt.putLong("energy", getBuffer());
        // Only certain tag types save the exact limit and the full storage.
        if (hasPersistentContainer(type)) {
            if (exactLimit != null) {
                nbt.putString("ultimate_transfer_limit", exactLimit.text());
            }
            ultimateHandler.writeCustomTag(nbt);
        }
    }

    @Override
    public void readCustomTag(@Nonnull CompoundTag nbt, byte type) {
        super.readCustomTag(nbt, type);
        if (!hasPersistentContainer(type)) {
            return;
        }
        // Cleared first so a tag without exact limit text leaves only the long limit read by the
        // superclass.
        exactLimit = null;
        readExactLimit(nbt.getString("ultimate_transfer_limit"));
        if (nbt.contains("container_state") || nbt.contains("energy_symbol")) {
            ultimateHandler.readCustomTag(nbt);
        } else if (nbt.contains("energy")) {
            // Import an old long-only payload directly as the stored energy.
            ultimateHandler.setEnergy(BigInteger.valueOf(Math.max(0L, nbt.getLong("energy"))));
        }
    }

    @Override
    public void writePacketBuffer(@Nonnull FriendlyByteBuf buf, byte type) {
        super.writePacketBuffer(buf, type);
        // Only packets of type -1 carry the container state, the output label and the limit text,
        // in this order, which readPacketBuffer must follow.
        if (type == -1) {
            ContainerState.STREAM_CODEC.encode(buf, ultimateHandler.getContainerState());
            buf.writeUtf(widePointOutput == null ? "" : widePointOutput, 96);
            // An empty string stands for no exact limit.
            buf.writeUtf(getSavedLimitText().orElse(""), UltimateTransferLimit.MAX_LENGTH);
        }
    }

    @Override
    public void readPacketBuffer(@Nonnull FriendlyByteBuf buf, byte type) {
        super.readPacketBuffer(buf, type);
        if (type == -1) {
            ultimateHandler.setContainerState(ContainerState.STREAM_CODEC.decode(buf));
            String output = buf.readUtf(96);
            // An empty string turns back into null, matching how the writer sent a missing label.
            widePointOutput = output.isEmpty() ? null : output;
            // The long limit read above dropped any exact text; the server's text, if any, returns.
            readExactLimit(buf.readUtf(UltimateTransferLimit.MAX_LENGTH));
        }
    }

    // Only these tag types carry the full container state.
    private static boolean hasPersistentContainer(byte type) {
        // The same check guards both writing and reading, so what is saved is what is loaded.
        return type == 1 || type == 11 || type == 15;
    }

    private boolean hasHighPrecisionConsumer() {
        for (SideTransfer transfer : mTransfers) {
            if (transfer != null && (transfer.hasBigNumberReceiver() || transfer.hasBigIntegerReceiver())) {
                return true;
            }
        }
        return false;
    }

    private static long getTransferLimitForTarget(@Nullable BlockEntity target) {
        return getTargetLimit(target, FluxConfig.defaultTransferLimit);
    }

    /**
     * Long-only budget: the tighter of the connector and target limits, less what has moved, never
     * below 0. For example, limit 1000 with 400 moved leaves 600, and with 1200 moved leaves 0.
     */
    private long remainingCycleBudget(long transferred, long targetLimit) {
        long cycleLimit = getDisableLimit() ? targetLimit : Math.min(getLimit(), targetLimit);
        return transferred >= cycleLimit ? 0 : cycleLimit - transferred;
    }

    /** Returns the remaining per-cycle budget, or null when the limit is disabled. */
    private BigNumber remainingExactCycleBudget(BigNumber transferred) {
        return remainingExactCycleBudget(transferred, Long.MAX_VALUE);
    }

    /** Returns the remaining per-cycle budget under both the connector limit and the target's limit, or null when unlimited. */
    private BigNumber remainingExactCycleBudget(BigNumber transferred, long targetLimit) {
        // A target limit of zero or below allows nothing.
        if (targetLimit <= 0) {
            return new BigNumber(0L);
        }
        // The exact amount is copied because the subtraction below changes limit in place and must
        // not touch exactLimit.
        BigNumber limit = getDisableLimit() ? null :
                exactLimit == null ? BigNumber.valueOf(getLimit()) : exactLimit.amount().deepCopy();
        if (targetLimit < Long.MAX_VALUE) {
            BigNumber target = BigNumber.valueOf(targetLimit);
            // Long.MAX_VALUE means no target cap; any smaller target limit wins when it is
            // tighter.
            limit = limit == null || target.compareTo(limit) < 0 ? target : limit;
        }
        if (limit == null) {
            return null;
        }
        // For example, an exact limit of 10^30, target limit 5000 and 2000 moved give 3000; 5000
        // or more moved gives zero.
        if (transferred != null && transferred.compareTo(limit) >= 0) {
            return new BigNumber(0L);
        }
        if (transferred == null || transferred.isEmpty()) {
            return limit;
        }
        limit.subtract(transferred);
        return limit;
    }

    private void recordReceived(long amount) {
        if (amount <= 0) {
            return;
        }
        // The long counter clamps at Long.MAX_VALUE while the exact counter keeps the true total
        // for budget checks.
        received = saturatingAdd(received, amount);
        exactReceived.addEnergy(amount);
    }

    private void recordReceived(BigNumber amount) {
        if (amount == null || amount.isEmpty()) {
            return;
        }
        // The long counter gets only the long view of the amount; budgets are checked against the
        // exact counter.
        received = saturatingAdd(received, amount.getEnergyStoredLong());
        exactReceived.addEnergy(amount);
    }

    private void recordRemoved(long amount) {
        if (amount <= 0) {
            return;
        }
        removed = saturatingAdd(removed, amount);
        exactRemoved.addEnergy(amount);
    }

    private void recordRemoved(BigNumber amount) {
        if (amount == null || amount.isEmpty()) {
            return;
        }
        removed = saturatingAdd(removed, amount.getEnergyStoredLong());
        exactRemoved.addEnergy(amount);
    }

    private static long saturatingAdd(long current, long amount) {
        // Only positive overflow is clamped. For example, Long.MAX_VALUE - 5 plus 10 gives
        // Long.MAX_VALUE.
        return amount > 0 && current > Long.MAX_VALUE - amount ? Long.MAX_VALUE : current + amount;
    }

    private static long saturatingDifference(long positive, long negative) {
        // Clamps to Long.MIN_VALUE where subtraction would wrap past it.
        if (negative > 0 && positive < Long.MIN_VALUE + negative) {
            return Long.MIN_VALUE;
        }
        return positive - negative;
    }

    @Nullable
    public String getWidePointOutput() {
        return widePointOutput;
    }

    public String getFiniteLimitText() {
        // Shows the exact text when there is one, otherwise the long limit as stored.
        return exactLimit == null ? Long.toString(getRawLimit()) : exactLimit.text();
    }

    public Optional<String> getSavedLimitText() {
        return exactLimit == null ? Optional.empty() : Optional.of(exactLimit.text());
    }

    @Override
    public void setLimit(long limit) {
        super.setLimit(limit);
        // A long limit set from anywhere replaces the exact limit, so the two can never disagree.
        exactLimit = null;
    }

    private void readExactLimit(String value) {
        // Text that does not parse, or parses with no amount, changes nothing, so the current
        // limit stays.
        UltimateTransferLimit parsed = UltimateTransferLimit.parse(value);
        // A missing amount means unlimited; keep the disable-limit toggle state intact.
        if (parsed == null || parsed.amount() == null) {
            return;
        }
        storeExactLimit(parsed);
    }

    private void storeExactLimit(UltimateTransferLimit parsed) {
        // Keep the long limit in step as an approximation of the exact one.
        super.setLimit(parsed.amount().getEnergyStoredLong());
        exactLimit = parsed;
    }

    @Override
    public boolean changeSettings(@Nonnull CompoundTag tag) {
        // Without exact limit text, the usual long-limit handling applies unchanged.
        if (!tag.contains("ultimate_transfer_limit")) {
            return super.changeSettings(tag);
        }
        UltimateTransferLimit parsed = UltimateTransferLimit.parse(tag.getString("ultimate_transfer_limit"));
        // Apply the other settings without the long limit fields.
        CompoundTag settings = tag.copy();
        settings.remove("limit");
        settings.remove("disable_limit");
        boolean sort = super.changeSettings(settings);
        if (parsed != null) {
            if (parsed.amount() != null) {
                storeExactLimit(parsed);
            }
            // Text parsed with no amount means unlimited and turns the disable toggle on;
            // otherwise an explicit toggle in the tag is followed. Text that does not parse
            // changes neither.
            if (parsed.amount() == null) {
                setDisableLimit(true);
            } else if (tag.contains("disable_limit")) {
                setDisableLimit(tag.getBoolean("disable_limit"));
            }
        }
        // Passes on the superclass's result for the other settings.
        return sort;
    }

    @Override
    public void applyConfiguration(FluxDeviceConfigComponent cfg, long energy) {
        super.applyConfiguration(cfg, energy);
        if (cfg.limit().isPresent()) {
            // Only one finite value owns the saved limit; a changed long must not leave the prior text authoritative.
            exactLimit = null;
        }
        // Any exact limit text in the configuration is applied after the long value, so it wins
        // when both are present.
        cfg.ultimateLimit().ifPresent(this::readExactLimit);
    }

    private static String formatSymbolicOutput(BigNumber amount) {
        try {
            String exponent = amount.toBigIntegerExponent().toString();
            // The coefficient is rounded to seven significant digits, and exponents longer than 64
            // characters are cut to 60 plus an ellipsis.
            String prefix = "-" + amount.getCoefficient().round(MathContext.DECIMAL32).stripTrailingZeros() + "e";
            return prefix + (exponent.length() <= 64 ? exponent : exponent.substring(0, 60) + "…");
        } catch (ArithmeticException ignored) {
            return "≤-1e(2^4096)";
        }
    }

    private static long getExactTargetLimit(@Nullable BlockEntity target) {
        long defaultLimit = FluxConfig.defaultTransferLimit;
        // A default of Long.MAX_VALUE - 1 becomes Long.MAX_VALUE, which the exact budget and offer
        // code treat as no target cap.
        return getTargetLimit(target, defaultLimit == Long.MAX_VALUE - 1 ? Long.MAX_VALUE : defaultLimit);
    }

    private static long getTargetLimit(@Nullable BlockEntity target, long defaultLimit) {
        if (target == null) {
            return defaultLimit;
        }
        // Matching is by case-insensitive substring of the target's class name; the first matching
        // entry in map order wins.
        String className = target.getClass().getName().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Long> entry : FluxConfig.modTransferLimits.entrySet()) {
            if (className.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                // -2 marks an unlimited target.
                return entry.getValue() == -2L ? Long.MAX_VALUE : entry.getValue();
            }
        }
        return defaultLimit;
    }

    private static BigNumber limitExactTargetOffer(SideTransfer transfer, BigNumber available) {
        long limit = getExactTargetLimit(transfer.getTarget());
        // Offers are quoted down only when the target has a finite cap.
        return limit == Long.MAX_VALUE ? available : available.quote(BigNumber.valueOf(limit));
    }

    /** Enforces the same whole-connector cap across native and external sinks in the current direction. */
    private long remainingCycleBudget(BigNumber exactTransferred, long transferred, long targetLimit) {
        // With the limit disabled, or no exact limit, plain long arithmetic is enough.
        if (getDisableLimit() || exactLimit == null) {
            long cycleLimit = getDisableLimit() ? targetLimit : Math.min(getLimit(), targetLimit);
            return transferred >= cycleLimit ? 0 : cycleLimit - transferred;
        }
        BigNumber remaining = remainingExactCycleBudget(exactTransferred);
        // The exact remainder is never null here, because the limit is on. For example, an exact
        // limit of 10^25, 100 moved and target limit 1000 give min(that remainder's long view,
        // 900) = 900.
        return Math.min(remaining.getEnergyStoredLong(), Math.max(0, targetLimit - Math.min(transferred, targetLimit)));
    }

    /** Computes the balance after a debit, exactly in decimal when the operands are small enough. */
    private static BigNumber pylonBalanceAfter(BigNumber balance, BigNumber debit,
            @Nullable BigDecimal concreteBalance, @Nullable BigDecimal concreteDebit) {
        // Two shortcuts: an empty debit leaves the balance as it is, and an exact match gives
        // zero.
        if (debit.isEmpty()) {
            return balance;
        }
        if (balance.compareTo(debit) == 0) {
            return BigNumber.ZERO;
        }
        if (concreteBalance != null && concreteDebit != null) {
            // Counts integer and fraction digits across both operands. For example, 12.5 and 2.25
            // give largest 2, span 2 + 2 = 4, so decimal subtraction is used.
            long largest = Math.max((long) concreteBalance.precision() - concreteBalance.scale(),
                    (long) concreteDebit.precision() - concreteDebit.scale());
            long span = largest + Math.max(concreteBalance.scale(), concreteDebit.scale());
            if (span <= 65000) {
                return BigNumber.fromBigDecimal(concreteBalance.subtract(concreteDebit));
            }
        }
        // Beyond the span cap, or without decimal forms, BigNumber subtraction on a copy is used.
        return balance.deepCopy().subtract(debit);
    }

    public void addExternalEnergyContainer(BigNumber energy) {
        if (energy == null || energy.isEmpty()) {
            return;
        }
        // Unlike addToBufferContainer, this also adds to externalReceived, so it shows in a plug's
        // displayed change.
        BigNumber accepted = energy.deepCopy();
        ultimateHandler.addEnergyContainer(accepted);
        recordReceived(accepted);
        externalReceived = saturatingAdd(externalReceived, accepted.getEnergyStoredLong());
    }

    /** This method allows plug to receive an arbitrary-range external energy payload. */
    public BigNumber receive(BigNumber maximum, @Nonnull Direction side, boolean simulate, long bufferLimiter) {
        if (deviceType == FluxDeviceType.POINT || maximum == null || maximum.signum() <= 0) {
            return new BigNumber(0L);
        }
        SideTransfer transfer = mTransfers[side.get3DDataValue()];
        // The exact target limit applies to this side, so a matching configured target can cap a
        // plug's input.
        long targetLimit = getExactTargetLimit(transfer == null ? null : transfer.getTarget());
        BigNumber amount = maximum.deepCopy();
        BigNumber budget = remainingExactCycleBudget(exactReceived, targetLimit);
        if (budget != null) {
            if (budget.isEmpty()) {
                return new BigNumber(0L);
            }
            amount = amount.quote(budget);
        }
        // Long.MAX_VALUE means no network cap; any smaller limiter caps what the buffer may hold,
        // and a full buffer gets zero.
        if (bufferLimiter < Long.MAX_VALUE) {
            BigNumber buffered = getBufferContainer();
            BigNumber networkBudget = BigNumber.valueOf(bufferLimiter);
            if (buffered.compareTo(networkBudget) >= 0) {
                return new BigNumber(0L);
            }
            networkBudget.subtract(buffered);
            amount = amount.quote(networkBudget);
        }
        if (amount.isEmpty()) {
            return new BigNumber(0L);
        }
        if (!simulate) {
            addExternalEnergyContainer(amount);
            if (transfer != null) {
                // The side only learns the long view of the amount.
                transfer.receive(amount.getEnergyStoredLong());
            }
        }
        return amount;
    }

    /**
     * Sends a batch to a Draconic Pylon, debiting the buffer up front and restoring the part that was not accepted.
     */
    private void sendToPylon(SideTransfer transfer, BigNumber available) {
        if (available.isEmpty()) {
            return;
        }
        BigNumber buffer = ultimateHandler.getContainer().deepCopy();
        // A null decimal form means the value has no exact decimal, and the offer is then not sent
        // at all.
        BigDecimal finiteBalance = buffer.toExactTransferDecimal();
        BigDecimal exactOffer = available.toExactTransferDecimal();
        if (exactOffer == null) {
            return;
        }
        // The balance check is skipped when the balance has no exact decimal form.
        if (finiteBalance != null && finiteBalance.compareTo(exactOffer) < 0) {
            return; // never offer more than the buffer holds
        }
        // The whole buffer is replaced by its balance after the full offer before the send, so the
        // offer is already paid for during the batch.
        ultimateHandler.extractContainer(buffer.deepCopy());
        ultimateHandler.addEnergyContainer(pylonBalanceAfter(buffer, available, finiteBalance, exactOffer));
        BigNumber sent = transfer.sendPylonBatch(available);
        if (sent.compareTo(available) < 0) {
            // Rebuild the balance from the amount actually sent.
            ultimateHandler.extractContainer(ultimateHandler.getContainer().deepCopy());
            ultimateHandler.addEnergyContainer(pylonBalanceAfter(buffer, sent, finiteBalance,
                    sent.toExactTransferDecimal()));
        }
        if (!sent.isEmpty()) {
            recordRemoved(sent);
            externalOutputContainer.addEnergy(sent);
            // A rate label, when one is given, sets widePointOutput; onCycleEnd then relabels it
            // from the cycle total.
            String rateLabel = DraconicPylonConnector.getTenExaRateLabel(sent);
            if (rateLabel != null) {
                widePointOutput = rateLabel;
            }
        }
    }
}
