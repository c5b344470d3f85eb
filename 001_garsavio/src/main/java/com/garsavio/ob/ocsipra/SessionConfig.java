package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * Single-name record created with type code 9.
 */
public class SessionConfig extends SingleNameRecord {
    /**
     * Construct an empty SessionConfig.
     */
    SessionConfig() {
    }

    /**
     * Factory method for use by super class.
     * 
     * @return an empty instance
     */
    DnsRecord create() {
        // Returns an empty instance for the base class to fill in.
        return new SessionConfig();
    }

    /**
     * Construct a new SessionConfig.
     */
    public SessionConfig(Name id, int timeout, long ttl, Name field) {
        // Passes type code 9 and the "new name" label to the base constructor.
        super(id, 9, timeout, ttl, field, "new name");
    }

    /**
     * Get the settings data.
     * 
     * @return settings data
     */
    public Name getSettings() {
        // The settings are the name held by the base class.
        return getSingleName();
    }
}
