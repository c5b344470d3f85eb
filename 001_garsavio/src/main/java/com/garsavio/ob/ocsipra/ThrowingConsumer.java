package com.garsavio.ob.ocsipra;

/**
 * An operation that accepts a context and an argument, may throw an Exception
 * and returns no result.
 *
 * @param <T> the type of the argument.
 */
public interface ThrowingConsumer<T> {
    /**
     * Performs this operation on the given arguments.
     *
     * @param env      The configuration context.
     * @param argument The argument.
     * @throws Exception If there is an error processing the item.
     */
    void accept(ConfigLookup env, T argument) throws Exception;
}
