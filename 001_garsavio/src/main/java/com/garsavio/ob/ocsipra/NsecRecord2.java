package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.BitSet;

import org.xbill.DNS.Tokenizer;

/**
 * Record holding a next name and a set of record types.
 */
public class NsecRecord2 extends DnsRecord {

    /**
     * The owner is set only by the public constructor or by the rrFrom methods; the package
     * constructor leaves both fields null.
     */
    private DnsName next;
    private BitSet types;

    NsecRecord2() {
    }

    DnsRecord emptyRecord() {
        return new NsecRecord2();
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
    public NsecRecord2(DnsName name, int dclass, long ttl, DnsName next, BitSet types) {
        super(name, 30, dclass, ttl);
        this.next = checkName("next", next);
        // The caller's BitSet is stored as is, so later changes to it show in this record.
        this.types = types;
    }

    void rrFromWire(DnsByteReader in) throws IOException {
        this.next = new DnsName(in);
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

    void rrFromString(Tokenizer st, DnsName origin) throws IOException {
        this.next = st.a(origin);
        this.types = new BitSet();
        while (true) {
            Tokenizer.a t = st.a();
            if (!t.a()) {
                st.a_4();
                return;
            }
            int typecode = DnsType.fromString(t.a_4, true);
            // Only type codes 1 to 128 are accepted from text.
            if (typecode <= 0 || typecode > 128) {
                throw st.a_10("Invalid type: " + t.a_4);
            }
            types.set(typecode);
        }
    }

    String rrToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(next);
        int length = types.length();
        // Types are listed in ascending code order.
        for (short i = 0; i < length; i++) {
            if (types.get(i)) {
                sb.append(" ");
                sb.append(DnsType.typeToString(i));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the next name
     */
    public DnsName getNext() {
        return next;
    }

    /**
     * Returns the set of types defined for this name
     */
    public BitSet getTypes() {
        // This is the stored set itself, so changes to it alter the record.
        return types;
    }

    void rrToWire(WireWriter out, HeaderIndexTable c, boolean canonical) {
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
