package com.garsavio.ob.ocsipra;

public class MailAgentWarning extends WarningHeaderBase {

    MailAgentWarning() {
    }

    /**
     * Both getters return getAddress().
     */
    public DnsName getAgent() {
        return getAddress();
    }

    public DnsName getAgentAddress() {
        return getAddress();
    }

    public MailAgentWarning(
                       DnsName                    agent,
                       int code,
                       long dateSeconds,
                       DnsName agentAddress) {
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
