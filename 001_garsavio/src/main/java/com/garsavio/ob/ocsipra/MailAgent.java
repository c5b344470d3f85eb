package com.garsavio.ob.ocsipra;

/**
 * DNS record that names a mail agent.
 */
public class MailAgent extends DnsRecordBase {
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

    public MailAgent(DnsName name, int priority, long ttl, DnsName obsolete) {
        super(name, 3, priority, ttl, obsolete, "mail agent");
    }

    public DnsName getAddress() {
        return getName();
    }

    public DnsName getAlternateAddress() {
        return getName();
    }
}
