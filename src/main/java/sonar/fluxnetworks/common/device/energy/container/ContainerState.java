package sonar.fluxnetworks.common.device.energy.container;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;
import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * A snapshot of a container's {@link BigNumber} with a summary that tells screens when to redraw.
 *
 * @param version           the number's change counter when the snapshot was taken
 * @param stateMaxK         the highest used index of the exponent's K layer, -1 if none
 * @param M                 non-zero limbs in the exponent's m layer
 * @param K                 non-zero limbs in the K layer
 * @param maxCounter        non-zero limbs in the maxCounter layer
 * @param towerHeight       the energy level, clamped to an int
 * @param digitsFingerprint a hash of the digits layer
 */
public record ContainerState(long version, int stateMaxK, int M, int K, int maxCounter, int towerHeight,
                             long digitsFingerprint, BigNumber number) {

    public static final StreamCodec<ByteBuf, ContainerState> STREAM_CODEC =
            ByteBufCodecs.COMPOUND_TAG.map(ContainerState::fromTag, ContainerState::toTag);

    /** A state of this number, with every summary field derived from it. */
    public static ContainerState of(long version, BigNumber number) {
        int stateMaxK = AbsoluteInteger.LAYER_SIZE - 1;
        while (stateMaxK >= 0 && number.getK(stateMaxK) == 0) {
            stateMaxK--;
        }
        long fingerprint = 1;
        for (int i = 0; i < AbsoluteInteger.LAYER_SIZE; i++) {
            fingerprint = 31 * fingerprint + number.getDigits(i);
        }
        AbsoluteInteger level = number.getEnergyLevel();
        int towerHeight = level.bitLength() < 32 ? (int) level.limb(0) : Integer.MAX_VALUE;
        BigNumber.ExponentLayerUsage usage = number.getExponentLayerUsage();
        return new ContainerState(version, stateMaxK, usage.m(), usage.k(), usage.maxCounter(), towerHeight,
                fingerprint, number);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.put("big_number", number.toTag());
        tag.putLong("version", version);
        return tag;
    }

    /** The summary fields are derived from the number again; a tag without "big_number" is zero. */
    public static ContainerState fromTag(CompoundTag tag) {
        if (!tag.contains("big_number")) {
            return of(0L, new BigNumber(0L));
        }
        return of(tag.getLong("version"), BigNumber.fromTag(tag.getCompound("big_number")));
    }
}
