package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * DNS record that names a mail agent.
 */
public class MailAgent extends SingleNameRecord {
    MailAgent() {
        /*
         * This constructor is only used internally.
         */
    }

    /**
     * Gives the base class a blank record of this same type, built through the internal
     * constructor.
     */
    DnsRecord createInstance() {
        return new MailAgent();
    }

    public MailAgent(Name name, int priority, long ttl, Name obsolete) {
        super(name, 3, priority, ttl, obsolete, "mail agent");
    }

    public Name getAddress() {
        return getSingleName();
    }

    public Name getAlternateAddress() {
        return getSingleName();
    }
}
