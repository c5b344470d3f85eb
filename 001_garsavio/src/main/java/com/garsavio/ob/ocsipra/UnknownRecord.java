package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Tokenizer;

/**
 * Keeps the rdata as raw bytes. There is no text form, so rrFromString always throws.
 */
public class UnknownRecord extends DnsRecord {
    private byte[] data;
    UnknownRecord() {
    }
    DnsRecord newRecord() {
        return new UnknownRecord();
    }
    void readWire(DnsByteReader in) throws IOException {
        // Takes every byte left in the record.
        data = in.readRemaining();
    }

    void rrFromString(Tokenizer st, DnsName origin) throws IOException {
        throw st.exception("invalid unknown RR encoding");
    }
    String rdataToString() {
        return bytesToString(data);
    }
    public byte[] getData() {
        return data;
    }
    void rrToWire(WireWriter out, HeaderIndexTable c, boolean canonical) {
        out.writeBytes(data);
    }
}
