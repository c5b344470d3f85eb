package com.garsavio.ob.ocsipra;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.sip.header.EventHeader;

/**
 * Names one subscription of a dialog (RFC 3265): the event package and its id. The implicit
 * subscription of a REFER is "refer" with the REFER's CSeq as id (RFC 3515).
 */
final class SubscriptionKey
{
    private static final String REFER = "refer";

    private final String eventType;
    private final String id;

    SubscriptionKey(EventHeader header)
    {
        this(header.getEventType(), header.getEventId());
    }

    SubscriptionKey(String eventType, String id)
    {
        this.eventType = eventType;
        this.id = id;
    }

    SubscriptionKey(DataInput in) throws IOException
    {
        this(in.readUTF(), in.readBoolean() ? in.readUTF() : null);
    }

    void write(DataOutput out) throws IOException
    {
        out.writeUTF(eventType);
        out.writeBoolean(id != null);
        if (id != null)
        {
            out.writeUTF(id);
        }
    }

    /**
     * A "refer" key without an id, as in the NOTIFYs of the first REFER of a dialog, which may
     * omit it: it stands for any REFER subscription.
     */
    boolean isAckable()
    {
        return id == null && REFER.equalsIgnoreCase(eventType);
    }

    /**
     * A key of a REFER subscription, which an id-less "refer" key may stand for.
     */
    boolean isAcked()
    {
        return REFER.equalsIgnoreCase(eventType);
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof SubscriptionKey))
        {
            return false;
        }
        SubscriptionKey key = (SubscriptionKey)other;
        return eventType.equalsIgnoreCase(key.eventType) && (id == null ? key.id == null : id.equals(key.id));
    }

    @Override
    public int hashCode()
    {
        return eventType.toLowerCase().hashCode() * 31 + (id == null ? 0 : id.hashCode());
    }

    @Override
    public String toString()
    {
        return id == null ? eventType : eventType + ";id=" + id;
    }
}
