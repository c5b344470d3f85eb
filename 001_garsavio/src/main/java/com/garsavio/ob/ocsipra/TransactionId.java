/*
 * Key for transactions: implementations supply value equality, hashing and a binary form written
 * to DataOutput.
 */
package com.garsavio.ob.ocsipra;

import java.io.DataOutput;
import java.io.IOException;

public interface TransactionId {
    @Override
    boolean equals( Object other );

    @Override
    int hashCode();

    void write( DataOutput out ) throws IOException;
}
