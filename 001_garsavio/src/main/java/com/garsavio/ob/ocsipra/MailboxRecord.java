package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * Mailbox Record  - contains a {@code Name} specifying a host
 * containing a mailbox.
 * @see Name
 */

public class MailboxRecord extends SingleNameRecord {

	MailboxRecord() {}

	/**
	 * Returns an empty record of the same type. No fields are copied here.
	 */
	DnsRecord createCopy() {
		return new MailboxRecord();
	}

	/**
	 * Creates an MailboxRecord from the given data
	 * @param mailbox The owner name of the record.
	 * @param dclass The class of the record.
	 * @param ttl The TTL of the record.
	 * @param mailboxHost The name of the mailbox.
	 */
	public MailboxRecord(Name mailbox, int dclass, long ttl, Name mailboxHost) {
		super(mailbox, 7, dclass, ttl, mailboxHost, "mailbox");
	}

	/** Gets the name of the mailbox. */
	public Name getMailbox() {
		// This returns the name supplied as mailboxHost in the constructor, not the owner name.
		return getSingleName();
	}

}
