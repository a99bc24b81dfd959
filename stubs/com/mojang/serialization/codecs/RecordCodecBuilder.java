// Stand-in for Mojang's RecordCodecBuilder: builds a compound-tag codec for a record of seven fields.
package com.mojang.serialization.codecs;

import java.util.List;
import java.util.function.Function;

import com.mojang.datafixers.util.Function7;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;

public final class RecordCodecBuilder<O, F> {

    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec.codec();
    }

    public static final class Instance<O> {

        /**
         * Only a seven-field group exists in this stub; DFU's Instance has group overloads for one
         * to sixteen fields.
         */
        public <T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7) {
            return new P7<>(List.of(t1, t2, t3, t4, t5, t6, t7));
        }
    }

    public record P7<O, T1, T2, T3, T4, T5, T6, T7>(List<RecordCodecBuilder<O, ?>> fields) {

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> function) {
            return new RecordCodecBuilder<>(new MapCodec<>() {
                @Override
                public DataResult<CompoundTag> encode(O value, CompoundTag prefix) {
                    for (RecordCodecBuilder<O, ?> field : fields) {
                        DataResult<CompoundTag> result = field.encodeFrom(value, prefix);
                        if (result.isError()) {
                            return result;
                        }
                    }
                    return DataResult.success(prefix);
                }

                @Override
                public DataResult<O> decode(CompoundTag input) {
                    Object[] v = new Object[fields.size()];
                    for (int i = 0; i < v.length; i++) {
                        DataResult<?> result = fields.get(i).codec.decode(input);
                        if (result.isError()) {
                            return result.map(ignored -> null);
                        }
                        v[i] = result.getOrThrow();
                    }
                    return DataResult.success(function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3],
                            (T5) v[4], (T6) v[5], (T7) v[6]));
                }
            }, Function.identity());
        }
    }

    private DataResult<CompoundTag> encodeFrom(O value, CompoundTag prefix) {
        return codec.encode(getter.apply(value), prefix);
    }
}
