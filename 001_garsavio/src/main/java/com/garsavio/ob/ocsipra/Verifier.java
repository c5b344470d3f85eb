package com.garsavio.ob.ocsipra;

/**
 * Checks a configuration value and throws when it is not acceptable, usually an
 * InvalidConfigurationException. {@link Verifiers} holds the common ones.
 */
public interface Verifier<T> {
    void verify(T value) throws Exception;
}
