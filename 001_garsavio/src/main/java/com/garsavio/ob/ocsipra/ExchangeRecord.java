/*
 * Holds DNS rdata made of an unsigned 16-bit value followed by a domain name, and converts it
 * between wire form, text form and fields; subclasses give the record type and the field
 * descriptions used in error messages.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

/**
 * Base of the records whose rdata is a 16-bit value followed by a domain name.
 */
abstract class ExchangeRecord extends DnsRecord {

    protected int u16Field;
    protected Name nameField;

    protected ExchangeRecord() {
    }

    protected ExchangeRecord(Name name, int type, int dclass, long ttl, int u16Field,
            String u16Description, Name nameField, String nameDescription) {
        super(name, type, dclass, ttl);
        // Rejects values outside 0..65535 and relative names, so the encoders can assume an
        // in-range value and an absolute name.
        this.u16Field = checkU16(u16Description, u16Field);
        this.nameField = checkName(nameDescription, nameField);
    }

    /**
     * Wire order is value then name, matching rrToWire.
     */
    protected void rrFromWire(DNSInput in) throws IOException {
        u16Field = in.readU16();
        nameField = new Name(in);
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        u16Field = st.getUInt16();
        nameField = st.getName(origin);
    }

    protected String rrToString() {
        return u16Field + " " + nameField;
    }

    protected int getU16Field() {
        return u16Field;
    }

    protected Name getNameField() {
        return nameField;
    }

    /**
     * Null is passed instead of c, so the name is written without compression.
     */
    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        out.writeU16(u16Field);
        nameField.toWire(out, null, canonical);
    }
}
