/*
 * Signature record that fixes the record type code to 24 and passes every other field to
 * SignatureRecord; createEmpty supplies a blank instance.
 */
package com.garsavio.ob.ocsipra;

import java.util.Date;

import org.xbill.DNS.Name;

public class SigRecord extends SignatureRecord
{

    SigRecord()
    {

    }

    DnsRecord createEmpty()
    {
        return new SigRecord();
    }


    public SigRecord(Name name, int dclass, long ttl, int alg, int labels,
            long origttl, Date expire, Date timeSigned, int footprint,
            Name signer, byte[] signature)
    {
        super(name, 24, dclass, ttl, alg, labels, origttl, expire, timeSigned,
                footprint, signer, signature);
    }
}
