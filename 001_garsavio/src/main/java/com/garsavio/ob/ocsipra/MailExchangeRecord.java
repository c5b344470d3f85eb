package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Tokenizer;

/**
 * Resource record of type 26 holding a preference and the map822 and mapX400 names.
 */
public class MailExchangeRecord extends DnsRecord {
    private int preference;
    private DnsName map822;
    private DnsName mapX400;

    MailExchangeRecord() {
    }

    /**
     * Returns an instance with all fields unset.
     */
    DnsRecord newEmptyRecord() {
        return new MailExchangeRecord();
    }

    public MailExchangeRecord(DnsName name, int dclass, long ttl, int preference, DnsName map822, DnsName mapX400) {
        super(name, 26, dclass, ttl);

        this.preference = checkInt("preference", preference);
        this.map822 = checkName("map822", map822);
        this.mapX400 = checkName("mapX400", mapX400);
    }

    /**
     * Wire order is a 16-bit preference, then the map822 name, then the mapX400 name. writeRdata
     * must use the same order.
     */
    void readRdata(DnsByteReader in) throws IOException {
        this.preference = in.readU16();
        this.map822 = new DnsName(in);
        this.mapX400 = new DnsName(in);
    }

    void readTextRdata(Tokenizer st, DnsName origin)
            throws IOException {
        this.preference = st.a_7();
        this.map822 = st.a(origin);
        this.mapX400 = st.a(origin);
    }

    /**
     * The text form is the three fields separated by single spaces, e.g. "10 <map822> <mapX400>".
     */
    String rdataToString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(preference);
        sb.append(" ");
        sb.append(map822);
        sb.append(" ");
        sb.append(mapX400);
        return sb.toString();
    }

    void writeRdata(WireWriter out, HeaderIndexTable table, boolean canonical) {
        out.writeU16(preference);
        // The compression table is not passed on. Both names are written with null in its place.
        map822.toWire(out, null, canonical);
        mapX400.toWire(out, null, canonical);
    }

    public int getPreference() {
        return preference;
    }

    public DnsName getMap822() {
        return map822;
    }

    public DnsName getMapX400() {
        return mapX400;
    }
}
