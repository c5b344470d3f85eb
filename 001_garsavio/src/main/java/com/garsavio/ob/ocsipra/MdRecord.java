package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * DNS record that names a mail agent.
 */
public class MdRecord extends SingleNameRecord {
    MdRecord() {
        /*
         * This constructor is only used internally.
         */
    }

    /**
     * Gives the base class a blank record of this same type, built through the internal
     * constructor.
     */
    DnsRecord createInstance() {
        return new MdRecord();
    }

    public MdRecord(Name name, int dclass, long ttl, Name mailAgent) {
        super(name, 3, dclass, ttl, mailAgent, "mail agent");
    }

    public Name getMailAgent() {
        return getSingleName();
    }

    public Name getAlternateAddress() {
        return getSingleName();
    }
}
