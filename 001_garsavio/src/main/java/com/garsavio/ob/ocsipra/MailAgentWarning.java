package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

public class MailAgentWarning extends SingleNameRecord {

    MailAgentWarning() {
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

    public MailAgentWarning(
                       Name                    agent,
                       int code,
                       long dateSeconds,
                       Name agentAddress) {
        // Passes the fixed type value 4 and the label "mail agent" to the base class.
        super(agent, 4, code, dateSeconds, agentAddress, "mail agent");
    }

    /**
     * Returns an empty instance for the base class to fill.
     */
    DnsRecord createEmpty() {
        return new MailAgentWarning();
    }
}
