/*
 * Immutable record of one flux device's configuration: a network id plus optional name, priority,
 * surge mode, transfer limit, limit-disable flag and ultimate-limit string. CODEC is the keyed
 * form, with only the network id required. STREAM_CODEC is the byte form: it writes the six older
 * fields first and the ultimate limit last, and reads them back in that order. An absent optional
 * means "not set"; getLimit and getPriority read it as 0, and the with* methods return copies with
 * only the network id, or the id and name, replaced.
 */
package sonar.fluxnetworks.common.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import sonar.fluxnetworks.common.device.UltimateTransferLimit;
import sonar.fluxnetworks.common.util.CodecsExtras;

public record FluxDeviceConfigComponent(
        int networkId,
        Optional<String> customName,
        Optional<Integer> priority,
        Optional<Boolean> surgeMode,
        Optional<Long> limit,
        Optional<Boolean> disableLimit,
        Optional<String> ultimateLimit) {

    /**
     * Network id -1 with every optional empty; it goes through the six-argument constructor, so
     * ultimateLimit is empty as well.
     */
    public static final FluxDeviceConfigComponent EMPTY = new FluxDeviceConfigComponent(
            -1,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty());

    /**
     * Only network_id must be present; any other missing key decodes to Optional.empty(), and
     * ultimate_transfer_limit is accepted only with 0 to UltimateTransferLimit.MAX_LENGTH
     * characters.
     */
    public static final Codec<FluxDeviceConfigComponent> CODEC =
            RecordCodecBuilder.create(instance -> instance
                    .group(
                            CodecsExtras.NETWORK_ID.fieldOf("network_id")
                                    .forGetter(FluxDeviceConfigComponent::networkId),
                            Codec.STRING.optionalFieldOf("custom_name")
                                    .forGetter(FluxDeviceConfigComponent::customName),
                            Codec.INT.optionalFieldOf("priority")
                                    .forGetter(FluxDeviceConfigComponent::priority),
                            Codec.BOOL.optionalFieldOf("surge_mode")
                                    .forGetter(FluxDeviceConfigComponent::surgeMode),
                            CodecsExtras.NON_NEGATIVE_LONG.optionalFieldOf("limit")
                                    .forGetter(FluxDeviceConfigComponent::limit),
                            Codec.BOOL.optionalFieldOf("disable_limit")
                                    .forGetter(FluxDeviceConfigComponent::disableLimit),
                            Codec.string(0, UltimateTransferLimit.MAX_LENGTH).optionalFieldOf("ultimate_transfer_limit")
                                    .forGetter(FluxDeviceConfigComponent::ultimateLimit))
                    .apply(
                            instance,
                            (netId,
                             name,
                             priority,
                             surge,
                             limit,
                             disableLimit,
                             ultimateLimit) -> new FluxDeviceConfigComponent(
                                    netId,
                                    name,
                                    priority,
                                    surge,
                                    limit,
                                    disableLimit,
                                    ultimateLimit)));

    /**
     * Covers every field except ultimateLimit, in record order, and rebuilds through the
     * six-argument constructor, so on its own it always yields an empty ultimateLimit.
     */
    private static final StreamCodec<ByteBuf,
            FluxDeviceConfigComponent> LEGACY_STREAM = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            FluxDeviceConfigComponent::networkId,
            ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8),
            FluxDeviceConfigComponent::customName,
            ByteBufCodecs.optional(ByteBufCodecs.VAR_INT),
            FluxDeviceConfigComponent::priority,
            ByteBufCodecs.optional(ByteBufCodecs.BOOL),
            FluxDeviceConfigComponent::surgeMode,
            ByteBufCodecs.optional(ByteBufCodecs.VAR_LONG),
            FluxDeviceConfigComponent::limit,
            ByteBufCodecs.optional(ByteBufCodecs.BOOL),
            FluxDeviceConfigComponent::disableLimit,
            FluxDeviceConfigComponent::new);

    /**
     * Writes a presence flag and then, if present, the string, limited to
     * UltimateTransferLimit.MAX_LENGTH.
     */
    private static final StreamCodec<ByteBuf, Optional<String>> ULTIMATE_LIMIT_STREAM =
            ByteBufCodecs.optional(ByteBufCodecs.stringUtf8(UltimateTransferLimit.MAX_LENGTH));

    public static final StreamCodec<ByteBuf,
            FluxDeviceConfigComponent> STREAM_CODEC = StreamCodec.of((buf, value) -> {
        // The ultimate limit goes after the six older fields; the decoder below reads in the same
        // order, and swapping either side would shift every field read after it.
        LEGACY_STREAM.encode(buf, value);
        ULTIMATE_LIMIT_STREAM.encode(buf, value.ultimateLimit);
    }, buf -> {
        // The legacy decode drops the ultimate limit, so its fields are copied into a new record
        // whose last field is read from the rest of the buffer.
        final var legacy = LEGACY_STREAM.decode(buf);
        return new FluxDeviceConfigComponent(
                legacy.networkId,
                legacy.customName,
                legacy.priority,
                legacy.surgeMode,
                legacy.limit,
                legacy.disableLimit,
                ULTIMATE_LIMIT_STREAM.decode(buf));
    });

    /**
     * For callers with no ultimate limit, such as EMPTY and LEGACY_STREAM; it always leaves
     * ultimateLimit empty.
     */
    public FluxDeviceConfigComponent(int networkId,
                                     Optional<String> customName,
                                     Optional<Integer> priority,
                                     Optional<Boolean> surgeMode,
                                     Optional<Long> limit,
                                     Optional<Boolean> disableLimit) {
        this(networkId,
                customName,
                priority,
                surgeMode,
                limit,
                disableLimit,
                Optional.empty());
    }

    /**
     * No limit set reads as 0, so callers can't tell "unset" from an explicit 0 here.
     */
    public long getLimit() {
        return limit.orElse(0L);
    }

    public int getPriority() {
        return priority.orElse(0);
    }

    /**
     * Every other setting, ultimateLimit included, carries over unchanged.
     */
    public FluxDeviceConfigComponent withNetwork(int networkId) {
        return new FluxDeviceConfigComponent(
                networkId,
                customName,
                priority,
                surgeMode,
                limit,
                disableLimit,
                ultimateLimit);
    }

    /**
     * The name always becomes present and replaces any earlier one; all other settings carry over.
     */
    public FluxDeviceConfigComponent withNetworkAndName(int networkId, @Nonnull String name) {
        return new FluxDeviceConfigComponent(
                networkId,
                Optional.of(name),
                priority,
                surgeMode,
                limit,
                disableLimit,
                ultimateLimit);
    }

}
