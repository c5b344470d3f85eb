/*
 * Declares accessors for a code, flags, label, description and summary.
 */
package com.garsavio.ob.ocsipra;

interface Described {
    int getCode();

    int getFlags();

    String getLabel();

    String getDescription();

    String getSummary();
}
