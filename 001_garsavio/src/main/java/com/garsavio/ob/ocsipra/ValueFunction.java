package com.garsavio.ob.ocsipra;

/**
 * Computes a configuration value from the other configuration values, e.g. a default.
 *
 * @param <T> the type of the value.
 */
public interface ValueFunction<T> {
    T get(ConfigLookup context) throws Exception;
}
