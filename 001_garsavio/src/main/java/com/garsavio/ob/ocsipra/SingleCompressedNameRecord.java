package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;

abstract class SingleCompressedNameRecord extends SingleNameRecord
{
    protected SingleCompressedNameRecord()
    {
    }

    protected SingleCompressedNameRecord(Name name,
                                      int type,
                                      int dclass,
                                      long ttl,
                                      Name singleName,
                                      String description)

    {
        super(name, type, dclass, ttl, singleName, description);
    }
    
    /**
     * This writes the inherited single name with the compression table it is given, and the
     * canonical flag unchanged.
     */
    protected void rrToWire(DNSOutput out, Compression c, boolean canonical)
    {
        singleName.toWire(out, c, canonical);
    }    
}
