/*
 * Read-only view of one named configuration entry, covering descriptive text, a value, network
 * location parts and retry settings. The numeric getters return Integer, so an unset number can be
 * null rather than zero.
 */
package com.garsavio.ob.ocsipra;

import java.util.List;

public interface ConfigView {
    /**
     * Null-object view: every getter, including the list and Integer ones, returns null. Code
     * reading it must check for null before unboxing or iterating.
     */
    ConfigView EMPTY = new ConfigView() {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getType() {
            return null;
        }

        @Override
        public String getValue() {
            return null;
        }

        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public String getHost() {
            return null;
        }

        @Override
        public String getPath() {
            return null;
        }

        @Override
        public Integer getPort() {
            return null;
        }

        @Override
        public Integer getTimeout() {
            return null;
        }

        @Override
        public Integer getRetryCount() {
            return null;
        }

        @Override
        public String getScheme() {
            return null;
        }

        @Override
        public List<String> getAliases() {
            return null;
        }
    };

    String getName();

    String getDescription();

    String getType();

    String getValue();

    String getLabel();

    String getHost();

    String getPath();

    Integer getPort();

    Integer getTimeout();

    Integer getRetryCount();

    String getScheme();

    List<String> getAliases();

}
