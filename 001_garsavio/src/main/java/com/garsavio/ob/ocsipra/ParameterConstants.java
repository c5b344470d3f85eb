package com.garsavio.ob.ocsipra;

/**
 * Shared constants for parameter containers.
 */
final class ParameterConstants {
    private ParameterConstants() {
    }

    /**
     * The empty container that headers and URIs start on. Writers swap in their own container
     * before the first insert; a clone of it is itself, so a copy starts on it too.
     */
    static final NameValueParameters EMPTY_PARAMETERS = new Empty();

    private static final class Empty extends NameValueList {
        @Override
        public NameValueList clone() {
            return this;
        }

        private Object readResolve() {
            return EMPTY_PARAMETERS;
        }
    }
}
