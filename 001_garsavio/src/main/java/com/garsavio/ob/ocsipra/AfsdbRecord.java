package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * AFSDB record: a subtype and the host offering the service.
 */

public class AfsdbRecord extends ExchangeRecord {

    AfsdbRecord() {
    }

    /**
     * Returns a new blank instance of this subclass.
     */
    DnsRecord emptyRecord() {
        return new AfsdbRecord();
    }

    public AfsdbRecord(Name name, int dclass, long ttl, int subtype,
            Name host) {
        // The subtype and host are stored in the shared 16-bit and name fields that the getters
        // below read back.
        super(name, 18, dclass, ttl, subtype, "subtype", host, "host");
    }

    /**
     * Gets the subtype indicating the service provided by this host.
     */
    public int getSubtype() {
        return getU16Field();
    }

    /**
     * Gets the host offering this service.
     */
    public Name getHost() {
        return getNameField();
    }

}
