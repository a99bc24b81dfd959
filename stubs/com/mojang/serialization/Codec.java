// Stand-in for Mojang's Codec: encodes a value to an NBT tag and parses it back, failing outside its bounds.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {

    Codec<String> STRING = of(value -> DataResult.success(StringTag.valueOf(value)),
            tag -> tag instanceof StringTag s ? DataResult.success(s.getAsString())
                    : DataResult.error(() -> "Not a string: " + tag));

    Codec<Integer> INT = of(value -> DataResult.success(IntTag.valueOf(value)),
            tag -> tag instanceof NumericTag n ? DataResult.success(n.getAsInt())
                    : DataResult.error(() -> "Not a number: " + tag));

    Codec<Boolean> BOOL = of(value -> DataResult.success(ByteTag.valueOf(value)),
            tag -> tag instanceof NumericTag n ? DataResult.success(n.getAsByte() != 0)
                    : DataResult.error(() -> "Not a boolean: " + tag));

    Codec<Long> LONG = of(value -> DataResult.success(LongTag.valueOf(value)),
            tag -> tag instanceof NumericTag n ? DataResult.success(n.getAsLong())
                    : DataResult.error(() -> "Not a number: " + tag));

    /**
     * The ops argument is ignored in this stub and every codec works on NBT tags, while a DFU
     * codec encodes through whatever DynamicOps it is given.
     */
    DataResult<Tag> encodeStart(NbtOps ops, A value);

    DataResult<A> parse(NbtOps ops, Tag tag);

    static Codec<String> string(int min, int max) {
        return STRING.validate(value -> value.length() >= min && value.length() <= max ? DataResult.success(value)
                : DataResult.error(() -> "String length " + value.length() + " outside [" + min + ", " + max + "]"));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return of(value -> check.apply(value).flatMap(checked -> encodeStart(NbtOps.INSTANCE, checked)),
                tag -> parse(NbtOps.INSTANCE, tag).flatMap(check));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(value -> encodeStart(NbtOps.INSTANCE, from.apply(value)),
                tag -> parse(NbtOps.INSTANCE, tag).map(to));
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public DataResult<CompoundTag> encode(A value, CompoundTag prefix) {
                return encodeStart(NbtOps.INSTANCE, value).map(tag -> {
                    prefix.put(name, tag);
                    return prefix;
                });
            }

            @Override
            public DataResult<A> decode(CompoundTag input) {
                Tag tag = input.get(name);
                return tag == null ? DataResult.error(() -> "No key " + name) : parse(NbtOps.INSTANCE, tag);
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            @Override
            public DataResult<CompoundTag> encode(Optional<A> value, CompoundTag prefix) {
                return value.isPresent() ? field.encode(value.get(), prefix) : DataResult.success(prefix);
            }

            @Override
            public DataResult<Optional<A>> decode(CompoundTag input) {
                return input.contains(name) ? field.decode(input).map(Optional::of)
                        : DataResult.success(Optional.empty());
            }
        };
    }

    private static <A> Codec<A> of(Function<A, DataResult<Tag>> encoder, Function<Tag, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public DataResult<Tag> encodeStart(NbtOps ops, A value) {
                return encoder.apply(value);
            }

            @Override
            public DataResult<A> parse(NbtOps ops, Tag tag) {
                return decoder.apply(tag);
            }
        };
    }
}
