package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.BitSet;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;
import org.xbill.DNS.Type;

/**
 * Record holding a next name and a set of record types.
 */
public class NxtRecord extends DnsRecord {

    /**
     * The owner is set only by the public constructor or by the rrFrom methods; the package
     * constructor leaves both fields null.
     */
    private Name next;
    private BitSet types;

    NxtRecord() {
    }

    DnsRecord emptyRecord() {
        return new NxtRecord();
    }


    /**
     * Creates a record from the given data.
     *
     * @param name   The owner name
     * @param dclass The class
     * @param ttl    The TTL
     * @param next   The next name
     * @param types  The set of types
     */
    public NxtRecord(Name name, int dclass, long ttl, Name next, BitSet types) {
        super(name, 30, dclass, ttl);
        this.next = checkName("next", next);
        // The caller's BitSet is stored as is, so later changes to it show in this record.
        this.types = types;
    }

    protected void rrFromWire(DNSInput in) throws IOException {
        this.next = new Name(in);
        this.types = new BitSet();

        // Every byte left after the next name is bitmap. The most significant bit of byte i stands
        // for type i*8, so 0x40 in byte 0 sets type 1.
        int remaining = in.remaining();
        for (int i = 0; i < remaining; i++) {
            int t = in.readU8();
            for (int j = 0; j < 8; j++) {
                if ((t & (1 << (7 - j))) != 0) {
                    types.set(i * 8 + j);
                }
            }
        }
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        this.next = st.getName(origin);
        this.types = new BitSet();
        while (true) {
            Tokenizer.Token t = st.get();
            if (!t.isString()) {
                st.unget();
                return;
            }
            int typecode = Type.value(t.value, true);
            // Only type codes 1 to 128 are accepted from text.
            if (typecode <= 0 || typecode > 128) {
                throw st.exception("Invalid type: " + t.value);
            }
            types.set(typecode);
        }
    }

    protected String rrToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(next);
        int length = types.length();
        // Types are listed in ascending code order.
        for (short i = 0; i < length; i++) {
            if (types.get(i)) {
                sb.append(" ");
                sb.append(Type.string(i));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the next name
     */
    public Name getNext() {
        return next;
    }

    /**
     * Returns the set of types defined for this name
     */
    public BitSet getTypes() {
        // This is the stored set itself, so changes to it alter the record.
        return types;
    }

    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        next.toWire(out, null, canonical);

        // Writes ceil(length/8) bytes and no bytes for an empty set. Example: {1, 9} has length 10
        // and gives two bytes, 0x40 0x40.
        int length = types.length();
        int t = 0;

        for (int i = 0; i < length; i++) {
            t |= (types.get(i) ? (1 << (7 - i % 8)) : 0);
            if (i % 8 == 7 || i == length - 1) {
                out.writeU8(t);
                t = 0;
            }
        }
    }

}
