/*
 * A single-name DNS record, stored through SingleNameRecord with type code 4 and the label "mail
 * agent"; createEmpty supplies a blank MfRecord.
 */
package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

public class MfRecord extends SingleNameRecord {

    MfRecord() {
    }

    /**
     * Both getters return getSingleName().
     */
    public Name getAgent() {
        return getSingleName();
    }

    public Name getAgentAddress() {
        return getSingleName();
    }

    public MfRecord(
                       Name                    name,
                       int dclass,
                       long ttl,
                       Name mailAgent) {
        super(name, 4, dclass, ttl, mailAgent, "mail agent");
    }

    /**
     * Returns a new instance of the same class, built with the no-argument constructor.
     */
    DnsRecord createEmpty() {
        return new MfRecord();
    }
}
