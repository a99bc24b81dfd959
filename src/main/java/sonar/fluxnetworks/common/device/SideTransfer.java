/*
 * Handles energy transfer from a flux device to the block entity on one of its sides, through
 * three routes: a long-valued adapter, a BigNumber capability, and BigInteger receivers found by
 * reflection. set binds the target and adapter. onCycleStart zeroes the mChange tally and drops
 * every cached capability lookup, so each cycle looks things up again. A static, shared registry
 * lists the BigInteger-capable capabilities with their reflected receive and canReceive methods;
 * it is rescanned every five seconds while empty and never again once it has found any. Each send
 * path uses the mSending flag to return zero when it is re-entered during its own transfer.
 */
package sonar.fluxnetworks.common.device;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;
import sonar.fluxnetworks.common.integration.energy.DraconicPylonConnector;

public class SideTransfer {

    /**
     * Guards the shared scan in discoverBigIntegerCapabilities so only one thread rebuilds the
     * registry at a time.
     */
    private static final Object BIG_INTEGER_DISCOVERY_LOCK = new Object();
    /**
     * Five seconds in nanoseconds: the wait before another scan after one that found nothing.
     */
    private static final long BIG_INTEGER_RESCAN_NANOS = 5_000_000_000L;
    /**
     * A receive method qualifies if it has any of these names and also the (BigInteger, boolean)
     * -> BigInteger signature checked in findBigIntegerReceiveMethod.
     */
    private static final String[] BIG_INTEGER_RECEIVE_NAMES = {
            "receiveEnergyBI",
            "receiveEnergyBigInteger",
            "receiveEnergy"
    };

    private static volatile List<BlockCapability<?, ?>> BIG_INTEGER_CAPABILITIES = List.of();
    /**
     * Each array holds {receive method, canReceive method or null} for one capability; it is
     * replaced together with BIG_INTEGER_CAPABILITIES, never changed in place.
     */
    private static volatile Map<BlockCapability<?, ?>, Method[]> BIG_INTEGER_METHODS = Map.of();
    /**
     * The System.nanoTime value before which no new scan runs; Long.MAX_VALUE once capabilities
     * have been found.
     */
    private static volatile long BIG_INTEGER_RESCAN_AT;

    /**
     * The face of the target that points back at the device, as given to capability lookups and
     * the adapter.
     */
    private final Direction mSide;

    @Nullable
    private BlockEntity mTarget;

    @Nullable
    private IBlockEnergyConnector mAdapter;

    @Nullable
    private ItemStack mDisplayStack;

    /**
     * Set during a transfer so a re-entrant call on this side returns zero instead of recursing.
     */
    private boolean mSending;

    @Nullable
    private IBigNumberEnergyStorage mCachedBigNumberStorage;

    @Nullable
    private Object mCachedBigIntegerStorage;

    @Nullable
    private Method[] mCachedBigIntegerMethods;

    /**
     * The resolved flags let a lookup that found nothing be cached too, so null results are not
     * re-queried until clearCapabilityCache.
     */
    private boolean mBigNumberCapabilityResolved;

    private boolean mBigIntegerCapabilityResolved;

    /**
     * Only a successful canSendTo check is cached; a refusal leaves this false, so the adapter is
     * asked again on the next send.
     */
    private boolean mCanSendResolved;

    private boolean mCanSend;

    @Nullable
    private DraconicPylonConnector.BatchQuote mPylonBatchQuote;

    // change (gain or loss) recorded in the current cycle.
    // a positive value means gaining energy, negative is losing energy.
    public long mChange;

    public SideTransfer(@Nonnull Direction direction) {
        // For example, a device sending out of its EAST side reaches the target's WEST face.
        this.mSide = direction.getOpposite();
    }

    public void set(@Nullable BlockEntity target, @Nullable IBlockEnergyConnector adapter) {
        // Cached lookups belong to the old target and adapter, so any identity change drops them;
        // rebinding the same pair keeps them.
        if (mTarget != target || mAdapter != adapter) {
            clearCapabilityCache();
        }
        mTarget = target;
        mAdapter = adapter;
        if (target != null) {
            mDisplayStack = new ItemStack(target.getBlockState()
                    .getBlock());
        } else {
            mDisplayStack = null;
        }
    }

    public long send(long amount, boolean simulate) {
        // Zero or negative amounts, a missing or removed target, no adapter, or a re-entrant call
        // all send nothing.
        if (amount <= 0 || mSending || mTarget == null || mTarget.isRemoved() || mAdapter == null) {
            return 0;
        }
        mSending = true;
        try {
            if (!mCanSendResolved) {
                if (!mAdapter.canSendTo(mTarget, mSide)) {
                    return 0;
                }
                mCanSend = true;
                mCanSendResolved = true;
            }
            if (!mCanSend) {
                return 0;
            }
            // The adapter's answer is limited to 0..amount, so a receiver reporting more than
            // offered or a negative value can't distort the tally.
            long op = clampTransferResult(mAdapter.sendTo(amount, mTarget, mSide, simulate), amount);
            // Only a real transfer counts against mChange; a simulation leaves the tally
            // untouched.
            if (!simulate) {
                mChange -= op;
            }
            return op;
        } finally {
            mSending = false;
        }
    }

    /** Lightweight discovery check for callers that only need to know whether a receiver exists. */
    public boolean hasBigNumberReceiver() {
        return getBigNumberStorage() != null;
    }

    @Nullable
    DraconicPylonConnector.BatchQuote probePylonBatch() {
        // Only the pylon connector adapter gets a fresh quote; otherwise the quote from earlier in
        // this cycle, or null after a cache clear, is returned.
        if (mAdapter == DraconicPylonConnector.INSTANCE && hasUsableTarget()) {
            mPylonBatchQuote = DraconicPylonConnector.INSTANCE.quoteBatch(mTarget, mSide);
        }
        return mPylonBatchQuote;
    }

    @Nullable
    DraconicPylonConnector.BatchQuote getPylonBatchQuote() {
        return mPylonBatchQuote;
    }

    BigNumber sendPylonBatch(BigNumber amount) {
        // A batch needs a quote from probePylonBatch since the last cache clear; without one,
        // nothing is sent.
        if (mPylonBatchQuote == null || mSending || !hasUsableTarget()) {
            return BigNumber.ZERO;
        }
        mSending = true;
        try {
            BigNumber accepted = DraconicPylonConnector.INSTANCE.sendBatch(amount, mTarget, mSide);
            // Unlike the BigNumber and BigInteger send paths, a batch transfer is recorded in
            // mChange, using the long form returned by getEnergyStoredLong.
            mChange -= accepted.getEnergyStoredLong();
            return accepted;
        } finally {
            mSending = false;
        }
    }

    /** True when this side exposes the BigNumber capability. */
    public boolean hasBigNumberCapability() {
        return getBigNumberStorage() != null;
    }

    /**
     * Does not touch mChange; callers that need the tally must record the transfer themselves.
     */
    public BigNumber send(BigNumber amount, boolean simulate) {
        if (amount == null || amount.signum() <= 0 || mSending) {
            return new BigNumber(0L);
        }
        IBigNumberEnergyStorage storage = getBigNumberStorage();
        if (storage == null) {
            return new BigNumber(0L);
        }
        mSending = true;
        try {
            if (!storage.canReceive()) {
                return new BigNumber(0L);
            }
            // The receiver gets the copy returned by deepCopy rather than the caller's amount
            // object, and its answer is limited to 0..amount.
            BigNumber accepted = storage.receiveEnergy(amount.deepCopy(), simulate);
            return clampTransferResult(accepted, amount);
        } catch (RuntimeException ignored) {
            return new BigNumber(0L);
        } finally {
            mSending = false;
        }
    }

    /** Invokes {@code receiveEnergyBI} / {@code receiveEnergy(BigInteger, …)} via reflection. */
    public BigInteger send(BigInteger amount, boolean simulate) {
        if (amount == null || amount.signum() <= 0 || mSending) {
            return BigInteger.ZERO;
        }
        // The flag is set before the storage lookup, so lookups caused by this call are also
        // covered by the re-entry guard.
        mSending = true;
        try {
            Object storage = getBigIntegerStorage();
            Method[] methods = mCachedBigIntegerMethods;
            if (storage == null || methods == null) {
                return BigInteger.ZERO;
            }
            // methods[1] is the reflected canReceive, which may be null; methods[0] is the receive
            // method.
            if (!canReceiveBigInteger(storage, methods[1])) {
                return BigInteger.ZERO;
            }
            Object accepted = methods[0].invoke(storage, amount, simulate);
            // A return value that isn't a BigInteger counts as zero; anything else is limited to
            // 0..amount.
            return clampTransferResult(accepted instanceof BigInteger value ? value : BigInteger.ZERO, amount);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return BigInteger.ZERO;
        } finally {
            mSending = false;
        }
    }

    /**
     * Offers a BigNumber amount through the legacy BigInteger receiver.
     */
    public BigNumber sendBigIntegerAsBigNumber(BigNumber amount, boolean simulate) {
        if (amount == null || amount.signum() <= 0) {
            return new BigNumber(0L);
        }
        // If conversion yields zero or less, for example from a positive amount too small to
        // express, nothing is offered.
        BigInteger offer = toLegacyBigIntegerOffer(amount);
        if (offer.signum() <= 0) {
            return new BigNumber(0L);
        }
        return BigNumber.valueOf(send(offer, simulate));
    }

    static BigInteger toLegacyBigIntegerOffer(BigNumber amount) {
        return amount.toBigIntegerTransferValue();
    }

    /** True when this side exposes a legacy BigInteger receiver found via reflection. */
    public boolean hasBigIntegerReceiver() {
        return getBigIntegerStorage() != null;
    }

    @Nullable
    private IBigNumberEnergyStorage getBigNumberStorage() {
        // Losing the target clears the whole cache, including the canSend result and the pylon
        // quote, not only this lookup.
        if (!hasUsableTarget()) {
            clearCapabilityCache();
            return null;
        }
        if (mBigNumberCapabilityResolved) {
            return mCachedBigNumberStorage;
        }
        try {
            mCachedBigNumberStorage = FluxCapabilities.BIG_NUMBER_BLOCK
                    .getCapability(mTarget.getLevel(), mTarget.getBlockPos(), mTarget.getBlockState(),
                            mTarget, mSide);
            mBigNumberCapabilityResolved = true;
            return mCachedBigNumberStorage;
        } catch (RuntimeException ignored) {
            mBigNumberCapabilityResolved = true;
            return null;
        }
    }

    @Nullable
    private Object getBigIntegerStorage() {
        if (!hasUsableTarget()) {
            clearCapabilityCache();
            return null;
        }
        if (mBigIntegerCapabilityResolved) {
            return mCachedBigIntegerStorage;
        }
        // A BigNumber capability takes precedence: when one exists, the reflected BigInteger route
        // reports no receiver.
        if (getBigNumberStorage() != null) {
            mBigIntegerCapabilityResolved = true;
            return null;
        }
        // The first discovered capability that yields a storage wins; its method pair is cached
        // with it so send needn't look it up again.
        for (BlockCapability<?, ?> capability : getBigIntegerCapabilities()) {
            if (BIG_INTEGER_METHODS.get(capability) == null) {
                continue;
            }
            Object storage = getBigIntegerStorage(capability);
            if (storage != null) {
                mCachedBigIntegerStorage = storage;
                mCachedBigIntegerMethods = BIG_INTEGER_METHODS.get(capability);
                mBigIntegerCapabilityResolved = true;
                return storage;
            }
        }
        mBigIntegerCapabilityResolved = true;
        return null;
    }

    private boolean hasUsableTarget() {
        return mTarget != null && !mTarget.isRemoved() && mTarget.getLevel() != null;
    }

    private void clearCapabilityCache() {
        mCachedBigNumberStorage = null;
        mCachedBigIntegerStorage = null;
        mCachedBigIntegerMethods = null;
        mBigNumberCapabilityResolved = false;
        mBigIntegerCapabilityResolved = false;
        mCanSendResolved = false;
        mCanSend = false;
        mPylonBatchQuote = null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private Object getBigIntegerStorage(BlockCapability<?, ?> capability) {
        // Same target check as hasUsableTarget, made again here because callers may reach this
        // overload directly.
        if (mTarget == null || mTarget.isRemoved() || mTarget.getLevel() == null) {
            return null;
        }
        try {
            var typed = (BlockCapability<Object, Direction>) capability;
            return typed.getCapability(mTarget.getLevel(), mTarget.getBlockPos(), mTarget.getBlockState(), mTarget, mSide);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Unlike the instance lookups, this uses the given side unchanged, does not check for the
     * BigNumber capability first, and caches nothing.
     */
    public static boolean hasBigIntegerCapability(@Nullable BlockEntity target, @Nonnull Direction side) {
        if (target == null || target.isRemoved() || target.getLevel() == null) {
            return false;
        }
        for (BlockCapability<?, ?> capability : getBigIntegerCapabilities()) {
            if (BIG_INTEGER_METHODS.get(capability) == null) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                var typed = (BlockCapability<Object, Direction>) capability;
                if (typed.getCapability(target.getLevel(), target.getBlockPos(), target.getBlockState(), target, side)
                        != null) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    private static boolean canReceiveBigInteger(Object storage, @Nullable Method canReceive)
            throws ReflectiveOperationException {
        if (canReceive == null) {
            return true;
        }
        Object value = canReceive.invoke(storage);
        // Only a Boolean false blocks; a null or non-Boolean return still allows the transfer.
        return !(value instanceof Boolean bool) || bool;
    }

    private static List<BlockCapability<?, ?>> getBigIntegerCapabilities() {
        long now = System.nanoTime();
        List<BlockCapability<?, ?>> current = BIG_INTEGER_CAPABILITIES;
        // The volatile field is read once; a scan is tried only while the registry is empty and
        // the rescan deadline has passed.
        if (current.isEmpty() && now >= BIG_INTEGER_RESCAN_AT) {
            discoverBigIntegerCapabilities(now);
            current = BIG_INTEGER_CAPABILITIES;
        }
        return current;
    }

    private static void discoverBigIntegerCapabilities(long now) {
        synchronized (BIG_INTEGER_DISCOVERY_LOCK) {
            // Re-checked under the lock: if another thread has just scanned and pushed the
            // deadline past now, this call returns without scanning.
            if (!BIG_INTEGER_CAPABILITIES.isEmpty() && now < BIG_INTEGER_RESCAN_AT) {
                return;
            }
            if (BIG_INTEGER_CAPABILITIES.isEmpty() && now < BIG_INTEGER_RESCAN_AT) {
                return;
            }
            List<BlockCapability<?, ?>> capabilities = new ArrayList<>();
            Map<BlockCapability<?, ?>, Method[]> methods = new HashMap<>();
            try {
                for (BlockCapability<?, ?> capability : BlockCapability.getAll()) {
                    // Only side-keyed capabilities qualify, since the lookups pass a Direction as
                    // context.
                    if (capability.contextClass() != Direction.class) {
                        continue;
                    }
                    Method receive = findBigIntegerReceiveMethod(capability.typeClass());
                    if (receive == null) {
                        continue;
                    }
                    Method canReceive = findCanReceiveMethod(capability.typeClass());
                    capabilities.add(capability);
                    methods.put(capability, new Method[] {receive, canReceive});
                }
            } catch (RuntimeException ignored) {
            }
            // The methods map is assigned before the capability list, so a thread that sees a
            // capability in the new list also finds its methods.
            BIG_INTEGER_METHODS = methods.isEmpty() ? Map.of() : Collections.unmodifiableMap(methods);
            BIG_INTEGER_CAPABILITIES = capabilities.isEmpty() ? List.of() : List.copyOf(capabilities);
            // For example, an empty scan at time t allows the next one at t + 5,000,000,000 ns; a
            // successful scan ends rescanning for good.
            BIG_INTEGER_RESCAN_AT = capabilities.isEmpty() ? now + BIG_INTEGER_RESCAN_NANOS : Long.MAX_VALUE;
        }
    }

    @Nullable
    private static Method findBigIntegerReceiveMethod(Class<?> type) {
        // getMethods lists only public methods, inherited ones included, in no fixed order, so
        // when several match, which one is chosen is not defined.
        for (Method method : type.getMethods()) {
            if (!isNamed(method.getName(), BIG_INTEGER_RECEIVE_NAMES) || method.getParameterCount() != 2) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[0] == BigInteger.class
                    && parameters[1] == boolean.class
                    && method.getReturnType() == BigInteger.class) {
                return method;
            }
        }
        return null;
    }

    @Nullable
    private static Method findCanReceiveMethod(Class<?> type) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals("canReceive") || method.getParameterCount() != 0) {
                continue;
            }
            // Both primitive and boxed boolean returns qualify; canReceiveBigInteger handles
            // either.
            if (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class) {
                return method;
            }
        }
        return null;
    }

    private static boolean isNamed(String value, String[] names) {
        for (String name : names) {
            if (name.equals(value)) {
                return true;
            }
        }
        return false;
    }

    static long clampTransferResult(long result, long offered) {
        // For example, result 150 with 100 offered gives 100; a negative result or non-positive
        // offer gives 0.
        return result <= 0 || offered <= 0 ? 0 : Math.min(result, offered);
    }

    static BigNumber clampTransferResult(@Nullable BigNumber result, BigNumber offered) {
        if (result == null || result.signum() <= 0 || offered == null || offered.signum() <= 0) {
            return new BigNumber(0L);
        }
        // Returns a copy from deepCopy of whichever is smaller, so the caller never gets back the
        // receiver's or its own offered object.
        return result.compareTo(offered) > 0 ? offered.deepCopy() : result.deepCopy();
    }

    static BigInteger clampTransferResult(@Nullable BigInteger result, BigInteger offered) {
        if (result == null || result.signum() <= 0 || offered == null || offered.signum() <= 0) {
            return BigInteger.ZERO;
        }
        // BigInteger is immutable, so returning either object itself is enough.
        return result.compareTo(offered) > 0 ? offered : result;
    }

    public void receive(long amount) {
        // Received energy adds to mChange while send subtracts, so a positive total means net gain
        // for the cycle.
        mChange += amount;
    }

    public void onCycleStart() {
        // Clearing the cache each cycle means capability lookups, the canSendTo result and any
        // pylon quote are found afresh every cycle.
        mChange = 0;
        clearCapabilityCache();
    }

    @Nullable
    public BlockEntity getTarget() {
        return mTarget;
    }

    @Nonnull
    public ItemStack getDisplayStack() {
        // Never null: ItemStack.EMPTY stands in when no target is bound.
        return mDisplayStack == null ? ItemStack.EMPTY : mDisplayStack;
    }
}
