/*
 * Holds one IPv6 address as a DNS AAAA record and converts it between wire bytes, zone-file text
 * and a printable string. The package-level no-argument constructor and newInstance give an empty
 * record, which rrFromWire or rdataFromString then fills. The public constructor checks the
 * address family before storing the address.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.net.InetAddress;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

public class AaaaRecord extends DnsRecord
{
    AaaaRecord() {}

    DnsRecord newInstance()
    {
        return new AaaaRecord();
    }

    public AaaaRecord(Name name, int dclass, long ttl, InetAddress address)
    {
        // 28: AAAA record type
        super(name, 28, dclass, ttl);
        // Only family 2 (IPv6) is accepted, because rrToWire writes the raw bytes of getAddress(),
        // so a 4-byte IPv4 address would be written as short rdata.
        if(IpAddressUtil.addressFamilyOf(address) != 2)
            throw new IllegalArgumentException("invalid IPv6 address");

        this.address = address;
    }

    protected void rrFromWire(DNSInput in) throws IOException
    {
        // AAAA rdata has a fixed length, so exactly 16 bytes are read and turned into an address.
        address = InetAddress.getByAddress(in.readByteArray(16));
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException
    {
        // 2: IPv6 address family
        address = st.getAddress(2);
    }

    protected String rrToString()
    {
        return address.getHostAddress();
    }

    public InetAddress getAddress()
    {
        return address;
    }

    protected void rrToWire(DNSOutput out, Compression c, boolean canonical)
    {
        out.writeByteArray(address.getAddress());
    }

    private InetAddress address;
}
