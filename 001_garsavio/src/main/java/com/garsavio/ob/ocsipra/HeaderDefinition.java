/*
 * Declares what a header kind exposes: full and compact names, singleton and list-encoding flags,
 * a parser and an index.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderParser;

import java.io.Serializable;

public interface HeaderDefinition extends Serializable {
    String getName();

    String getCompactName();

    boolean isCompact();

    boolean isSingleton();

    boolean isEncodeableAsList();

    HeaderParser getParser();

    int getIndex();
}
