package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.net.InetAddress;

import org.xbill.DNS.Tokenizer;

public class AaaaRecord extends DnsRecord
{
    AaaaRecord() {}

    DnsRecord newInstance()
    {
        return new AaaaRecord();
    }

    public AaaaRecord(DnsName name, int dclass, long ttl, InetAddress address)
    {
        // 28: AAAA record type
        super(name, 28, dclass, ttl);
        // Only IPv6 addresses are accepted, the same family value rdataFromString uses.
        if(AddressUtil.getAddressFamily(address) != 2)
            throw new IllegalArgumentException("invalid IPv6 address");

        this.address = address;
    }

    void rdataFromWire(DnsByteReader in) throws IOException
    {
        // AAAA rdata is the 16 raw address bytes.
        address = InetAddress.getByAddress(in.readBytes(16));
    }

    void rdataFromString(Tokenizer st, DnsName origin) throws IOException
    {
        // 2: IPv6 address family
        address = st.getAddress(2);
    }

    String getAddressString()
    {
        return address.getHostAddress();
    }

    public InetAddress getAddress()
    {
        return address;
    }

    void rrToWire(WireWriter out, HeaderIndexTable c, boolean canonical)
    {
        // Writes the raw address bytes, 16 for an IPv6 address.
        out.writeBytes(address.getAddress());
    }

    private InetAddress address;
}
