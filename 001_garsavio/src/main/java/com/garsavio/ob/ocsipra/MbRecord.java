package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * Mailbox Record  - contains a {@code Name} specifying a host
 * containing a mailbox.
 * @see Name
 */

public class MbRecord extends SingleNameRecord {

	MbRecord() {}

	/**
	 * Returns an empty record of the same type. No fields are copied here.
	 */
	DnsRecord createEmpty() {
		return new MbRecord();
	}

	/**
	 * Creates an MbRecord from the given data
	 * @param name The owner name of the record.
	 * @param dclass The class of the record.
	 * @param ttl The TTL of the record.
	 * @param mailbox The name of the mailbox.
	 */
	public MbRecord(Name name, int dclass, long ttl, Name mailbox) {
		super(name, 7, dclass, ttl, mailbox, "mailbox");
	}

	/** Gets the name of the mailbox. */
	public Name getMailbox() {
		// This returns the name supplied as mailbox in the constructor, not the owner name.
		return getSingleName();
	}

}
