package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * An RT Record.  This maps a domain name to an intermediate host and
 * preference.
 * @see ExchangeRecord
 */
public class RtRecord extends ExchangeRecord {
    /**
     * A blank instance whose preference and host are unset; createEmpty returns one of these.
     */
    RtRecord() {}

    DnsRecord createEmpty() {
        return new RtRecord();
    }

    /**
     * Creates an RT Record from the given data
     * @param name The ownername of the record.
     * @param dclass The class of the record.
     * @param ttl The ttl of the record.
     * @param preference The preference of this route.
     * @param intermediateHost The hostname of the intermediate destination.
     */
    public RtRecord(Name name, int dclass, long ttl,
            int preference, Name intermediateHost) {
        super(name, 21, dclass, ttl, preference, "preference", intermediateHost, "intermediateHost");
    }

    /**
     * Returns the preference of this route.
     */
    public int getPreference() {
        // Preference and intermediate host are held by ExchangeRecord; these getters read them
        // back.
        return getU16Field();
    }

    /**
     * Returns the intermediate destination host.
     */
    public Name getIntermediateHost() {
        return getNameField();
    }
}
