/*
 * Holds the data of a DNS resource record of type 26: a 16-bit preference followed by two domain
 * names. The wire reader and writer, the text parser and the text form all use this same field
 * order, so the four methods must change together.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

/**
 * Resource record of type 26 holding a preference and the map822 and mapX400 names.
 */
public class PxRecord extends DnsRecord {
    private int preference;
    private Name map822;
    private Name mapX400;

    PxRecord() {
    }

    /**
     * Returns an unfilled instance whose fields stay zero and null until rrFromWire or
     * rdataFromString sets them.
     */
    DnsRecord newEmptyRecord() {
        return new PxRecord();
    }

    public PxRecord(Name name, int dclass, long ttl, int preference, Name map822, Name mapX400) {
        super(name, 26, dclass, ttl);

        // The public constructor validates its arguments through checkU16 and checkName, whereas
        // the wire and text readers assign what they parse directly.
        this.preference = checkU16("preference", preference);
        this.map822 = checkName("map822", map822);
        this.mapX400 = checkName("mapX400", mapX400);
    }

    protected void rrFromWire(DNSInput in) throws IOException {
        this.preference = in.readU16();
        this.map822 = new Name(in);
        this.mapX400 = new Name(in);
    }

    protected void rdataFromString(Tokenizer st, Name origin)
            throws IOException {
        this.preference = st.getUInt16();
        this.map822 = st.getName(origin);
        this.mapX400 = st.getName(origin);
    }

    protected String rrToString()
    {
        // Produces the three fields separated by single spaces, for example 10 x. y.
        StringBuffer sb = new StringBuffer();
        sb.append(preference);
        sb.append(" ");
        sb.append(map822);
        sb.append(" ");
        sb.append(mapX400);
        return sb.toString();
    }

    protected void rrToWire(DNSOutput out, Compression table, boolean canonical) {
        out.writeU16(preference);
        // Passing null as the compression table writes both names uncompressed, and the canonical
        // flag is forwarded unchanged.
        map822.toWire(out, null, canonical);
        mapX400.toWire(out, null, canonical);
    }

    public int getPreference() {
        return preference;
    }

    public Name getMap822() {
        return map822;
    }

    public Name getMapX400() {
        return mapX400;
    }
}
