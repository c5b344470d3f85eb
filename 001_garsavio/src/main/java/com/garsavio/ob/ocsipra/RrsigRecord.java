/*
 * RRSIG record built on SignatureRecord. The public constructor fixes the record type to 46 and
 * passes every other field on unchanged, and createEmpty returns a blank instance.
 */
package com.garsavio.ob.ocsipra;

import java.util.Date;

import org.xbill.DNS.Name;

public class RrsigRecord extends SignatureRecord
{
	RrsigRecord()
	{
	}

	DnsRecord createEmpty()
	{
		return (new RrsigRecord());
	}

	public RrsigRecord(Name name, int dclass, long ttl, int covered, int alg, long orig_ttl, Date expire, Date
		time_signed, int footprint, Name signer, byte[] signature)
	{
		super(name, 46, dclass, ttl, covered, alg, orig_ttl, expire, time_signed, footprint, signer, signature);
	}
}
