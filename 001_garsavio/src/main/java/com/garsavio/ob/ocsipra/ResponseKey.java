package com.garsavio.ob.ocsipra;

import javax.sip.header.CSeqHeader;
import javax.sip.message.Message;

/**
 * A dialog activity and a CSeq number. An ACK's key equals the key of the 2xx it acknowledges,
 * whatever the method, so the ACK sent for a 2xx can be found again when the 2xx is repeated.
 */
final class ResponseKey
{
    private final DialogActivityHandle handle;
    private final long cseq;

    private ResponseKey(DialogActivityHandle handle, long cseq)
    {
        this.handle = handle;
        this.cseq = cseq;
    }

    static ResponseKey of(DialogActivityHandle handle, Message message)
    {
        return new ResponseKey(handle, ((CSeqHeader)message.getHeader(CSeqHeader.NAME)).getSeqNumber());
    }

    long getCSeq()
    {
        return cseq;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ResponseKey && ((ResponseKey)other).cseq == cseq && ((ResponseKey)other).handle.equals(handle);
    }

    @Override
    public int hashCode()
    {
        return handle.hashCode() * 31 + (int)cseq;
    }

    @Override
    public String toString()
    {
        return handle + "/" + cseq;
    }
}
