package com.garsavio.ob.ocsipra;

/**
 * Converts a configuration value, with the configuration at hand to read other values.
 */
public interface ContextConverter<S, T> {
    T apply(ConfigLookup context, S value) throws Exception;
}
