/*
 * Record data that is a single domain name: it is read from wire or zone-file text, printed as
 * text and written to wire.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

/**
 * Base of the records whose rdata is one domain name, written without compression.
 */
abstract class SingleNameRecord extends DnsRecord {

    protected Name singleName;

    protected SingleNameRecord() {
    }

    protected SingleNameRecord(Name name, int type, int dclass, long ttl, Name singleName,
            String description) {
        super(name, type, dclass, ttl);
        // The name goes through checkName with the description, so construction applies the base
        // class's name check.
        this.singleName = checkName(description, singleName);
    }

    protected void rrFromWire(DNSInput in) throws IOException {
        singleName = new Name(in);
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        singleName = st.getName(origin);
    }

    protected String rrToString() {
        return singleName.toString();
    }

    protected Name getSingleName() {
        return singleName;
    }

    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        // The compression table c is not used here; SingleCompressedNameRecord overrides this
        // method to pass it on.
        singleName.toWire(out, null, canonical);
    }
}
