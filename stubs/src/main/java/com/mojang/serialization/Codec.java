// Stand-in for DataFixerUpper's Codec: encodes a value through DynamicOps.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** Decodes a value from its serialized form; a codec that can't decode says so. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return DataResult.error("This codec does not decode");
    }
}
