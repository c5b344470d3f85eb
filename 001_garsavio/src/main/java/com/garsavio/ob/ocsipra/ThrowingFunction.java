package com.garsavio.ob.ocsipra;

/**
 * A function from S to T that may throw an Exception. The converters in {@link Converters} are
 * of this type.
 */
public interface ThrowingFunction<S, T> {
    T apply(S value) throws Exception;
}
