/*
 * Declares the operations a header object offers over its ordered list of values: parsed and
 * unparsed reads, replacing all values, adding at the front or back, removing an end value,
 * compact-name output, equality and cloning. Subclasses such as MultiValueHeader hold the values
 * and decide how they are parsed and encoded.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.util.ListIterator;

/**
 * Common base of the header implementations.
 */
abstract class AbstractHeader extends AbstractSipObject {
    abstract HeaderObject getValue();

    // iterate over the current values
    abstract ListIterator getValues();

    abstract String getUnparsedValue();
    abstract String[] getUnparsedValues();

    // replace all values
    abstract void setValue(HeaderValue headerValue);

    abstract void addValue(HeaderValue headerValue, boolean prepend);

    abstract String getName();

    abstract boolean isEmpty();

    abstract boolean isUnknownHeader();

    // compact output
    abstract void setCompact(boolean compact);
    abstract boolean isCompact();

    abstract boolean removeFirstValue();
    abstract boolean removeLastValue();

    @Override
    public abstract boolean equals(Object o);
    @Override
    public abstract AbstractHeader clone();

}
