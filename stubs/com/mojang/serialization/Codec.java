/* Stand-in for DataFixerUpper's codec, reduced to decoding. */
package com.mojang.serialization;

@FunctionalInterface
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
