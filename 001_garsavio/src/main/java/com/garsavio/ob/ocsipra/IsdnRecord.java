/*
 * Holds a DNS record with a required address string and an optional sub-address, both kept as raw
 * byte arrays. The record converts them to and from wire format and zone-file text. A null
 * sub-address marks it absent, and the wire and text writers then leave it out.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Tokenizer;

/**
 * ISDN Record - maps a domain name to an ISDN phone number,
 * followed by a subaddress (optional).
 *
 * address ::= &lt;character-string&gt;
 * subAddress ::= &lt;character-string&gt;
 */

public class IsdnRecord extends DnsRecord {

    private byte [] address;
    /**
     * Null when absent; rrToWire, rrToString and getSubAddress each test for null before using it.
     */
    private byte [] subAddress;

    IsdnRecord() {}

    DnsRecord emptyRecord() {
        return new IsdnRecord();
    }

    public IsdnRecord(Name name, int dclass, long ttl, String address,
              String subAddress)
    {
        super(name, 20, dclass, ttl);
        // A text parse failure becomes an IllegalArgumentException carrying the same message,
        // since this constructor declares no checked exceptions.
        try {
            this.address = byteArrayFromString(address);
            if (subAddress != null)
                this.subAddress = byteArrayFromString(subAddress);
        }
        catch (TextParseException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    protected void rrFromWire(DNSInput in) throws IOException {
        address = in.readCountedString();
        // The sub-address has no marker of its own on the wire; it is read only when bytes remain
        // after the address.
        if (in.remaining() > 0) {
            subAddress = in.readCountedString();
        }
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        try {
            address = byteArrayFromString(st.getString());
            Tokenizer.Token t = st.get();
            // A non-string token, such as an end of line, is not a sub-address. It is pushed back
            // so the caller's tokenizer still sees it.
            if (t.isString()) {
                subAddress = byteArrayFromString(t.value);
            }
            else
                st.unget();
        }
        catch (TextParseException e) {
            // The parse error is rethrown through the tokenizer's exception method instead of as a
            // TextParseException.
            throw st.exception(e.getMessage()); 
        }
    }

    /** Gets the string corresponding to the address field */
    public String getAddress() {
        return byteArrayToString(address, false);
    }

    /** Gets the string corresponding to the subAddress field,
     *  null if the record is carrying no subAddress
     */
    public String getSubAddress() {
        if (subAddress == null) {
            return null;
        }
        return byteArrayToString(subAddress, false);
    }

    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        out.writeCountedString(address);
        if (subAddress != null) {
            out.writeCountedString(subAddress);
        }
    }

    protected String rrToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(byteArrayToString(address, true));
        if (subAddress != null) {
            sb.append(" ");
            sb.append(byteArrayToString(subAddress, true));
        }
        return sb.toString();
    }
}
