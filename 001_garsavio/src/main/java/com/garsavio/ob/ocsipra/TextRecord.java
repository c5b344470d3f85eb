/*
 * Holds the rdata as a list of byte arrays, one for each DNS character string, and moves it
 * between three forms: Java strings given to the constructors, zone-file tokens read by
 * rdataFromString and printed by rrToString, and wire data read by rrFromWire and written by
 * rrToWire. Subclasses pass the record type to the constructors.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Tokenizer;

/**
 * Base of the text records: the rdata is a list of character strings. A DNS record class, not a
 * SIP header.
 */
abstract class TextRecord extends DnsRecord {

    protected List<byte[]> strings;

    /**
     * Leaves strings null, so rrFromWire or rdataFromString has to fill it before rrToString or
     * rrToWire is called.
     */
    protected TextRecord() {
    }

    protected TextRecord(Name name, int type, int dclass, long ttl, List<String> strings) {
        super(name, type, dclass, ttl);
        this.strings = new ArrayList<byte[]>(strings.size());
        try {
            for (String s : strings)
                this.strings.add(byteArrayFromString(s));
        } catch (TextParseException e) {
            // A string that byteArrayFromString rejects surfaces as an IllegalArgumentException
            // with the same message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    protected TextRecord(Name name, int type, int dclass, long ttl, String string) {
        this(name, type, dclass, ttl, Collections.singletonList(string));
    }

    protected void rrFromWire(DNSInput in) throws IOException {
        strings = new ArrayList<byte[]>(2);
        // Reads length-prefixed strings until the rdata is used up; empty rdata gives an empty
        // list.
        while (in.remaining() > 0)
            strings.add(in.readCountedString());
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        strings = new ArrayList<byte[]>(2);
        while (true) {
            Tokenizer.Token t = st.get();
            // Stops at the first token that is not a string, and the unget below hands that token
            // back to the tokenizer for the next reader.
            if (!t.isString())
                break;
            try {
                strings.add(byteArrayFromString(t.value));
            } catch (TextParseException e) {
                throw st.exception(e.getMessage());
            }
        }
        st.unget();
    }

    protected String rrToString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator<byte[]> it = strings.iterator(); it.hasNext();) {
            // The true argument prints each string quoted, and the strings are separated by single
            // spaces.
            sb.append(byteArrayToString(it.next(), true));
            if (it.hasNext())
                sb.append(" ");
        }
        return sb.toString();
    }

    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        for (byte[] s : strings)
            out.writeCountedString(s);
    }
}
