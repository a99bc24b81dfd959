// Stand-in for Mojang's MapCodec: reads and writes a value as entries of a compound tag.
package com.mojang.serialization;

import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public abstract class MapCodec<A> {

    public abstract DataResult<CompoundTag> encode(A value, CompoundTag prefix);

    public abstract DataResult<A> decode(CompoundTag input);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    /**
     * Only a CompoundTag decodes here; DFU map codecs read any map-like value of the given ops.
     */
    public Codec<A> codec() {
        return new Codec<>() {
            @Override
            public DataResult<Tag> encodeStart(NbtOps ops, A value) {
                return encode(value, new CompoundTag()).map(tag -> tag);
            }

            @Override
            public DataResult<A> parse(NbtOps ops, Tag tag) {
                return tag instanceof CompoundTag compound ? decode(compound)
                        : DataResult.error(() -> "Not a compound tag: " + tag);
            }
        };
    }
}
