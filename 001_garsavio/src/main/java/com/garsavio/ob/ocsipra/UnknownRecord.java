/*
 * Keeps a DNS record's data as uninterpreted bytes: read whole from the wire, written back
 * unchanged and printed through unknownToString; text parsing is refused.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

public class UnknownRecord extends DnsRecord {
    private byte[] data;
    UnknownRecord() {
    }
    /**
     * Gives the record base a fresh empty instance of this type to fill.
     */
    DnsRecord newRecord() {
        return new UnknownRecord();
    }
    protected void rrFromWire(DNSInput in) throws IOException {
        // Reads all remaining rdata bytes.
        data = in.readByteArray();
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        throw st.exception("invalid unknown RR encoding");
    }
    protected String rrToString() {
        return unknownToString(data);
    }
    public byte[] getData() {
        return data;
    }
    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        out.writeByteArray(data);
    }
}
