package com.garsavio.ob.ocsipra;

/**
 * Mailbox Record  - contains a {@code DnsName} specifying a host
 * containing a mailbox.
 * @see DnsName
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
	public MailboxRecord(DnsName mailbox, int dclass, long ttl, DnsName mailboxHost) {
		super(mailbox, 8, dclass, ttl, mailboxHost, "mailbox");
	}

	/** Gets the name of the mailbox. */
	public DnsName getMailbox() {
		// This returns the name supplied as mailboxHost in the constructor, not the owner name.
		return getSingleName();
	}

}
