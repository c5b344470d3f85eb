package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * Single-name record created with type code 9.
 */
public class MrRecord extends SingleNameRecord {
    /**
     * Construct an empty MrRecord.
     */
    MrRecord() {
    }

    /**
     * Factory method for use by super class.
     * 
     * @return an empty instance
     */
    DnsRecord create() {
        // Returns an empty instance for the base class to fill in.
        return new MrRecord();
    }

    /**
     * Construct a new MrRecord.
     */
    public MrRecord(Name name, int dclass, long ttl, Name newName) {
        // Passes type code 9 and the "new name" label to the base constructor.
        super(name, 9, dclass, ttl, newName, "new name");
    }

    /**
     * Get the new mailbox name.
     * 
     * @return the new mailbox name
     */
    public Name getNewName() {
        // The new name is the name held by the base class.
        return getSingleName();
    }
}
