/*
 * Identifies one SIP dialog activity by three int parts and serves both as a SLEE activity handle
 * and as a replicated-storage key. Equality uses the three parts, the hash is computed once from
 * them, and write and getData produce the same twelve-byte layout for streams and for the storage
 * key.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.slee.resource.ActivityHandle;

/**
 * Dialog-Activity Handle, which is the identifier for a particular SIP Dialog Activity object.
 */
class DialogActivityHandle implements ReplicatedStorage.Key, ActivityHandle {
    private final int firstPart;

    private final int secondPart;

    private final int thirdPart;

    /**
     * Computed once in each constructor with JenkinsHash.mix over the three parts and seed 0, so
     * hashCode returns it without recomputing.
     */
    private final int hash;

    /**
     * Constructs a new Dialog-Activity Handle with the given three parts.
     */
    DialogActivityHandle(int firstPart, int secondPart, int thirdPart) {
        this.firstPart = firstPart;
        this.secondPart = secondPart;
        this.thirdPart = thirdPart;
        hash = JenkinsHash.mix(0, firstPart, secondPart, thirdPart);
    }

    /**
     * Constructs a new Dialog-Activity Handle from an on-the-wire format.
     */
    DialogActivityHandle(DataInput in) throws IOException {
        // Must read in the order write uses (first, second, third), or a round-tripped handle
        // would not equal the original.
        firstPart = in.readInt();
        secondPart = in.readInt();
        thirdPart = in.readInt();
        hash = JenkinsHash.mix(0, firstPart, secondPart, thirdPart);
    }

    /** Writes the on-the-wire format. */
    void write(DataOutput out) throws IOException {
        out.writeInt(firstPart);
        out.writeInt(secondPart);
        out.writeInt(thirdPart);
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getData() {
        // Three ints in twelve bytes; ByteBuffer defaults to big-endian like DataOutput.writeInt,
        // so this array matches the bytes that write produces.
        ByteBuffer b = ByteBuffer.allocate(3 * 4);
        b.putInt(firstPart);
        b.putInt(secondPart);
        b.putInt(thirdPart);
        return b.array();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // Compares all three parts, the same ones the hash is built from, so equal handles always
        // hash alike.
        return other instanceof DialogActivityHandle && firstPart == ((DialogActivityHandle) other).firstPart &&
            secondPart == ((DialogActivityHandle) other).secondPart &&
            thirdPart == ((DialogActivityHandle) other).thirdPart;

    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "SIPDialogAH[" + firstPart + "," + secondPart + "," + thirdPart + "]";
    }

    private transient SipDialogActivity cache = null;
}
