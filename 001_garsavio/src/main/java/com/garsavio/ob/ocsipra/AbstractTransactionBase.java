package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;

abstract class AbstractTransactionBase extends SingleNameRecord
{
    protected AbstractTransactionBase()
    {
    }

    protected AbstractTransactionBase(Name transport,
                                      int transportPort,
                                      int nextSWBHop,
                                      long swbId,
                                      Name swbGroup,
                                      String swbSource)

    {
        super(transport, transportPort, nextSWBHop, swbId, swbGroup, swbSource);
    }
    
    /**
     * This writes the inherited single name with the compression table it is given, and the
     * canonical flag unchanged.
     */
    protected void rrToWire(DNSOutput request, Compression derivedFrom, boolean resend)
    {
        singleName.toWire(request, derivedFrom, resend);
    }    
}
