/*
 * Routes network energy into energy pylon blocks. It prefers a long-valued OP receive capability
 * found by reflection, and falls back to the Forge-energy connector otherwise and for all
 * extraction. Single transfers go through sendTo. Batches are sized by quoteBatch, trimmed by
 * BatchQuote.offer, then delivered by sendBatch, which splits the amount into OP calls or, above
 * Long.MAX_VALUE, writes straight into an unlimited core's storage. Reflective handles are
 * resolved once in two holder classes; a null handle turns its path off, and reflective failures
 * during transfer count as nothing moved.
 */
package sonar.fluxnetworks.common.integration.energy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.FluxConfig;
import sonar.fluxnetworks.FluxNetworks;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;
import sonar.fluxnetworks.common.data.DraconicPylonSettings;

public final class DraconicPylonConnector implements IBlockEnergyConnector {

    /**
     * Shared stateless instance; the private constructor keeps it the only one.
     */
    public static final DraconicPylonConnector INSTANCE = new DraconicPylonConnector();
    /// Values handed to one pylon arrive after up to 64 receiveOP calls.
    public static final int MAX_BATCH_CALLS = 64;
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigNumber LONG_MAX_AMOUNT = BigNumber.valueOf(Long.MAX_VALUE);
    /**
     * Largest amount one batch may carry: MAX_BATCH_CALLS calls of Long.MAX_VALUE each.
     */
    private static final BigNumber MAX_BATCH = BigNumber.valueOf(
            LONG_MAX.multiply(BigInteger.valueOf(MAX_BATCH_CALLS)));
    /**
     * Half-open band [MIN, MAX) that getTenExaRateLabel marks as approximate.
     */
    private static final BigNumber ROUNDED_RATE_MIN = BigNumber.valueOf(9215000000000000000L);
    private static final BigNumber ROUNDED_RATE_MAX = BigNumber.valueOf(
            new BigInteger("9225000000000000000"));
    private static final BigNumber TEN_EXA = BigNumber.scientific("1", 19);
    private static final ResourceLocation PYLON = ResourceLocation.fromNamespaceAndPath(
            "draconicevolution", "energy_pylon");
    private static final ResourceLocation OP = ResourceLocation.fromNamespaceAndPath("brandonscore", "op");
    private static final ForgeEnergyConnector FE = ForgeEnergyConnector.INSTANCE;

    private DraconicPylonConnector() {}

    /**
     * Exactly 10^19 gives the exact label, amounts inside the band give the approximate one, and
     * all others give null; Long.MAX_VALUE, for example, lies inside the band.
     */
    @Nullable
    public static String getTenExaRateLabel(BigNumber amount) {
        if (amount.compareTo(TEN_EXA) == 0) return "-10 E";
        if (amount.compareTo(ROUNDED_RATE_MIN) >= 0 && amount.compareTo(ROUNDED_RATE_MAX) < 0) {
            return "≈-10 E";
        }
        return null;
    }

    /**
     * Matches on the block's registry key, so the block entity's class plays no part here.
     */
    public static boolean matches(@Nullable BlockEntity target) {
        return target != null && PYLON.equals(BuiltInRegistries.BLOCK.getKey(target.getBlockState().getBlock()));
    }

    @Override
    public boolean hasCapability(BlockEntity target, Direction side) {
        return FE.hasCapability(target, side);
    }

    /**
     * When an OP storage exists only its canReceive decides; the FE check runs only without one.
     */
    @Override
    public boolean canSendTo(BlockEntity target, Direction side) {
        var op = getOpStorage(target, side);
        return op instanceof IEnergyStorage s ? s.canReceive() : FE.canSendTo(target, side);
    }

    @Override
    public long sendTo(long amount, BlockEntity target, Direction side, boolean simulate) {
        var op = getOpStorage(target, side);
        return op == null ? FE.sendTo(amount, target, side, simulate) : receiveOp(op, amount, simulate);
    }

    /**
     * Returns null when batching is not allowed or there is no OP storage. A simulated
     * Long.MAX_VALUE receive below the maximum becomes the limit, e.g. 500 gives a limit of 500
     * and a non-receiving storage gives 0. A full Long.MAX_VALUE means no limit when a direct core
     * is reachable, otherwise MAX_BATCH.
     */
    @Nullable
    public BatchQuote quoteBatch(BlockEntity target, Direction side) {
        if (!allowsBatching(target)) return null;
        var op = getOpStorage(target, side);
        if (op instanceof IEnergyStorage s) {
            long single = s.canReceive() ? receiveOp(op, Long.MAX_VALUE, true) : 0;
            if (single != Long.MAX_VALUE) return new BatchQuote(BigNumber.valueOf(single));
            return new BatchQuote(getDirectCore(target, op) != null ? null : MAX_BATCH);
        }
        return null;
    }

    /**
     * A null limit means no cap besides the amount offered.
     */
    public record BatchQuote(@Nullable BigNumber limit) {
        public BigNumber offer(BigNumber available) {
            var quantity = limit == null ? available : available.quote(limit);
            if (quantity.isEmpty()) return BigNumber.ZERO;
            // Quantities with no exact transfer decimal give zero; a fractional decimal has its
            // fraction dropped, so 2.7 becomes 2, while whole values pass through unchanged.
            var decimal = quantity.toExactTransferDecimal();
            if (decimal == null) return BigNumber.ZERO;
            return decimal.scale() > 0 ? BigNumber.valueOf(decimal.toBigInteger()) : quantity;
        }

        public long asLong() {
            // A null limit reads as Long.MAX_VALUE.
            return limit == null ? Long.MAX_VALUE : limit.getEnergyStoredLong();
        }
    }

    /// Batching is allowed only when the first matching mod transfer limit is -2, or,
    /// without a match, when the default transfer limit is at least Long.MAX_VALUE - 1.
    private static boolean allowsBatching(BlockEntity target) {
        if (!FluxConfig.modTransferLimits.isEmpty()) {
            // Keys are matched as case-insensitive substrings of the block entity's class name,
            // and the map's iteration order decides which entry is met first.
            var className = target.getClass().getName().toLowerCase(Locale.ROOT);
            for (var entry : FluxConfig.modTransferLimits.entrySet()) {
                if (className.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                    return entry.getValue() == -2L;
                }
            }
        }
        return FluxConfig.defaultTransferLimit >= Long.MAX_VALUE - 1;
    }

    /// Delivers a batch to one pylon in up to 64 OP calls of at most Long.MAX_VALUE each.
    /// Amounts above Long.MAX_VALUE go straight to an unlimited Draconic Energy Core when
    /// one is reachable through the pylon.
    public BigNumber sendBatch(BigNumber offered, BlockEntity target, Direction side) {
        var op = getOpStorage(target, side);
        if (op instanceof IEnergyStorage s && s.canReceive()) {
            // Only amounts above Long.MAX_VALUE try the direct core path; smaller amounts, or
            // pylons without a usable core, fall through to the OP loop.
            if (offered.compareTo(LONG_MAX_AMOUNT) > 0) {
                var core = getDirectCore(target, op);
                if (core != null) {
                    var decimal = offered.toExactTransferDecimal();
                    if (decimal == null) return BigNumber.ZERO;
                    var exact = decimal.toBigInteger();
                    return sendDirect(op, core, target.getLevel().registryAccess(), exact, offered);
                }
            }

            // Quoting against MAX_BATCH keeps the remainder within what the loop's call count can
            // deliver.
            var remaining = offered.quote(MAX_BATCH).toBigIntegerTransferValue();
            var accepted = BigInteger.ZERO;
            // For 2.5 × Long.MAX_VALUE: two full calls are accepted, then the third asks for half
            // of Long.MAX_VALUE and the loop stops once remaining reaches zero.
            for (int i = 0; i < MAX_BATCH_CALLS && remaining.signum() > 0; i++) {
                long quantity = remaining.min(LONG_MAX).longValueExact();
                long received = receiveOp(op, quantity, false);
                if (received <= 0) break;
                var converted = BigInteger.valueOf(received);
                accepted = accepted.add(converted);
                remaining = remaining.subtract(converted);
                // A partial acceptance means the pylon took all it would, so further calls are
                // skipped.
                if (received < quantity) break;
            }
            return BigNumber.valueOf(accepted);
        }
        return BigNumber.ZERO;
    }

    /// Returns the unlimited Draconic Energy Core storage behind this pylon's OP adapter,
    /// or null when the adapter doesn't match or the Core is missing or capped.
    @Nullable
    private static Object getDirectCore(BlockEntity target, Object op) {
        var api = DirectApi.ACCESS;
        // The exact-class check ensures the reflective field reads apply to this object;
        // subclasses and other block entities are rejected.
        if (api == null || target.getClass() != api.pylonAdapter().getDeclaringClass()) return null;
        try {
            // The capability result must be the pylon's own adapter object, or the core write is
            // not unlocked.
            if (api.pylonAdapter().get(target) != op) return null;
            if (!(api.getCore().invoke(target) instanceof BlockEntity core)
                    || core.isRemoved() || core.getLevel() != target.getLevel()) return null;
            var storage = api.energy().get(core);
            // The storage must be of exactly the field's declared class and report itself
            // unlimited.
            return storage != null && storage.getClass() == api.energy().getType()
                    && (boolean) api.isUnlimited().invoke(storage)
                    ? storage : null;
        } catch (ReflectiveOperationException e) {
            DirectApi.reportFailure(e);
            return null;
        }
    }

    private static BigNumber sendDirect(Object op,
                                        Object core,
                                        HolderLookup.Provider registries,
                                        BigInteger amount,
                                        BigNumber offered) {
        // Up to Long.MAX_VALUE a single OP call is enough.
        if (amount.compareTo(LONG_MAX) <= 0) {
            return BigNumber.valueOf(receiveOp(op, amount.longValueExact(), false));
        }

        // The first Long.MAX_VALUE goes through the normal OP path; if the pylon takes less, only
        // that counts and nothing is written directly.
        long fill = receiveOp(op, Long.MAX_VALUE, false);
        if (fill != Long.MAX_VALUE) return BigNumber.valueOf(fill);

        try {
            var api = DirectApi.ACCESS;
            var stored = (BigInteger) api.getStoredBig().invoke(core);
            // If the stored total is still below Long.MAX_VALUE after the fill, the direct write
            // is skipped and only the filled amount is reported.
            if (stored.compareTo(LONG_MAX) < 0) return LONG_MAX_AMOUNT.deepCopy();

            // Adds the part beyond the OP fill. With M = Long.MAX_VALUE, stored = M and amount =
            // 3M: total = 3M - 1, quotient 2, remainder M - 1, so the tag holds storage M and
            // overflow 2, i.e. 2M + M = 3M.
            var total = stored
                    .add(amount.subtract(LONG_MAX))
                    .subtract(BigInteger.ONE);
            var result = total.divideAndRemainder(LONG_MAX);
            var saved = new CompoundTag();
            // The minus one here and plus one keep storage within 1..Long.MAX_VALUE instead of
            // 0..Long.MAX_VALUE - 1.
            saved.putLong("storage", result[1].longValueExact() + 1);
            saved.putByteArray("overflow", result[0].toByteArray());
            api.loadStorage().invoke(core, registries, saved);
        } catch (ReflectiveOperationException e) {
            DirectApi.reportFailure(e);
            return LONG_MAX_AMOUNT.deepCopy();
        }

        // Once the tag is loaded the whole offer is reported as accepted.
        return offered.deepCopy();
    }

    private static long receiveOp(Object op, long amount, boolean simulate) {
        try {
            var result = (long) OpApi.ACCESS.receive().invoke(op, amount, simulate);
            // Clamping to 0..amount stops a negative or oversized result from corrupting the
            // caller's totals.
            return Math.clamp(result, 0, amount);
        } catch (ReflectiveOperationException e) {
            // Only the first failure is logged; later failures just return 0.
            if (!OpApi.reportedFailure) {
                OpApi.reportedFailure = true;
                FluxNetworks.LOGGER.warn("Draconic Energy Pylon OP transfer failed", e);
            }
            return 0;
        }
    }

    public boolean canReceiveFrom(BlockEntity target, Direction side) {
        return FE.canReceiveFrom(target, side);
    }

    public long receiveFrom(long amount, BlockEntity target, Direction side, boolean simulate) {
        return FE.receiveFrom(amount, target, side, simulate);
    }

    @Nullable
    private static Object getOpStorage(BlockEntity target, Direction side) {
        // Removed entities and non-server levels yield null, which sends callers to the FE
        // fallback.
        if (!target.isRemoved() && target.getLevel() instanceof ServerLevel level) {
            // A per-server setting can switch the OP path off entirely.
            if (!DraconicPylonSettings.get(level.getServer()).isEnabled()) return null;
            var access = OpApi.ACCESS;
            return access == null ? null : level.getCapability(
                    access.capability(), target.getBlockPos(), target.getBlockState(), target, side);
        }
        return null;
    }

    private record OpAccess(
            BlockCapability<?, Direction> capability,
            Method receive
    ) {}

    private record CoreAccess(
            Method getCore,
            Field pylonAdapter,
            Field energy,
            Method isUnlimited,
            Method getStoredBig,
            Method loadStorage
    ) {}

    /**
     * Holder class, so discovery runs on first access to ACCESS, not when the outer class loads.
     */
    private static final class DirectApi {
        /// Direct Core access is only resolved for specific Draconic Evolution versions.
        private static final CoreAccess ACCESS = discover();
        private static boolean reportedFailure;

        @Nullable
        private static CoreAccess discover() {
            var brandon = ModList.get()
                    .getModContainerById("draconicevolution")
                    .map(mod -> mod.getModInfo().getVersion().toString())
                    .orElse("");
            // Any version other than these two leaves ACCESS null and batching uses OP calls only.
            if (!brandon.equals("3.1.4.632") && !brandon.equals("3.1.4.633")) return null;
            try {
                var root = "com.brandon3055.draconicevolution.";
                var loader = DraconicPylonConnector.class.getClassLoader();
                // Loads the pylon class without initializing it.
                var pylon = Class.forName(root + "blocks.tileentity.TileEnergyPylon", false, loader);
                var getCore = pylon.getMethod("getCore");
                // The energy field comes from getCore's declared return type, and that field's
                // type supplies the storage methods.
                var energy = getCore.getReturnType().getField("energy");
                var storage = energy.getType();
                return new CoreAccess(
                        getCore,
                        pylon.getField("opAdapter"),
                        energy,
                        storage.getMethod("isUnlimited"),
                        storage.getMethod("getStoredBig"),
                        storage.getMethod("deserializeNBT", HolderLookup.Provider.class, CompoundTag.class));
            } catch (ReflectiveOperationException | LinkageError e) {
                // Missing classes or members only disable the direct path.
                FluxNetworks.LOGGER.warn("Draconic Energy Core direct input unavailable. Using batched OP input.", e);
                return null;
            }
        }

        private static void reportFailure(ReflectiveOperationException e) {
            if (!reportedFailure) {
                reportedFailure = true;
                FluxNetworks.LOGGER.warn("Draconic Energy Core direct input failed", e);
            }
        }
    }

    private static final class OpApi {
        /**
         * Resolved once when OpApi is first used; a null result makes getOpStorage return null
         * everywhere.
         */
        private static final OpAccess ACCESS = discover();
        private static boolean reportedFailure;

        @Nullable
        private static OpAccess discover() {
            // A candidate must be named OP, take a Direction context and expose an IEnergyStorage
            // type.
            for (var candidate : BlockCapability.getAll()) {
                if (!OP.equals(candidate.name()) || candidate.contextClass() != Direction.class
                        || !IEnergyStorage.class.isAssignableFrom(candidate.typeClass())) continue;
                try {
                    var receive = candidate.typeClass().getMethod("receiveOP", long.class, boolean.class);
                    // Capabilities whose receiveOP does not return long are skipped, as are those
                    // lacking it.
                    if (receive.getReturnType() == long.class) {
                        @SuppressWarnings("unchecked")
                        var capability = (BlockCapability<?, Direction>) candidate;
                        return new OpAccess(capability, receive);
                    }
                } catch (NoSuchMethodException ignored) {}
            }
            return null;
        }
    }
}
