/*
 * Activity handle for one SIP transaction: its transaction id, whether it is server-side, and
 * whether its request is an ACK. Each ACK handle takes a distinct sequence from a static counter,
 * so two ACK handles over equal transaction ids are unequal. The serialized form starts with a
 * flag naming which TransactionId class follows.
 */
package com.garsavio.ob.ocsipra;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ServerTransaction;
import javax.sip.Transaction;
import javax.sip.message.Request;
import javax.slee.resource.ActivityHandle;

class SipActivityHandle implements ActivityHandle {

    private final TransactionId transactionId;
    private final boolean serverSide;
    private final boolean ackRequest;
    private final int ackSequence;

    SipActivityHandle(Transaction transaction) {
        // Casts to TransactionBase to read the id, so any other Transaction implementation throws
        // ClassCastException.
        transactionId = ((TransactionBase)transaction).getTransactionID();
        serverSide = (transaction instanceof ServerTransaction);

        ackRequest = transaction.getRequest().getMethod().equals(Request.ACK);
        // The first ACK handle in this JVM gets 0, the next 1, and so on; non-ACK handles store
        // -1. Handles read back from a stream keep the sequence they were written with.
        ackSequence = ackRequest ? ackCounter.getAndIncrement() : -1;
    }

    SipActivityHandle(DataInput in) throws IOException {
        if (in.readBoolean() == true) {
            this.transactionId = new RFC3261TransactionId(in);
        } else {
            this.transactionId = new ClientTransactionId(in);
        }
        this.serverSide = in.readBoolean();
        this.ackRequest = in.readBoolean();
        this.ackSequence = in.readInt();
    }

    void write(DataOutput out) throws IOException {
        // true means RFC3261TransactionId, false means ClientTransactionId; the DataInput
        // constructor decodes with the same choice and field order.
        out.writeBoolean(transactionId instanceof RFC3261TransactionId);
        transactionId.write(out);
        out.writeBoolean(serverSide);
        out.writeBoolean(ackRequest);
        out.writeInt(ackSequence);
    }
    
    public TransactionId getTransactionId() {
        return transactionId;
    }

    public boolean isServerSide() {
        return serverSide;
    }

    public boolean isAckRequest() { return ackRequest; }

    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof SipActivityHandle) {
            return this.transactionId.equals(((SipActivityHandle) o).transactionId) && 
            (this.serverSide == ((SipActivityHandle) o).serverSide) &&
            (this.ackRequest == ((SipActivityHandle) o).ackRequest) &&
            (this.ackSequence == ((SipActivityHandle) o).ackSequence);
        }
        return false;
    }

    public int hashCode() {
        // Uses only the transaction id, which equal handles always share, so ACK handles that
        // differ only by sequence fall in the same bucket.
        return transactionId.hashCode();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SIPTransactionAH[");
        sb.append(serverSide ? "server," : "client,");
        if (ackRequest) sb.append("ACK,").append(ackSequence).append(',');
        sb.append(transactionId).append(']');
        return sb.toString();
    }

    private static final AtomicInteger ackCounter = new AtomicInteger(0);
}
