/*
 * Holds a DNS type-1 (A) record whose data is one IPv4 address, kept as a single packed int. The
 * wire reader, text parser and address constructor all fold four address bytes into that int
 * through bytesToInt. The wire writer, text form and getAddress unpack it again, the latter two
 * through intToBytes.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

public class ARecord extends DnsRecord {

    private int address;

    ARecord() {
    }

    DnsRecord createEmpty() {
        return new ARecord();
    }

    /**
     * Packs four bytes big-endian; masking with 0xff stops sign extension, so {192,168,0,1} gives
     * 0xC0A80001, which reads as a negative int.
     */
    private final static int bytesToInt( byte[] bytes ) {
        return ( ( bytes[ 0 ] & 0xff ) << 24 )
            | ( ( bytes[ 1 ] & 0xff ) << 16 )
            | ( ( bytes[ 2 ] & 0xff ) << 8 )
            | ( bytes[ 3 ] & 0xff );
    }

    /**
     * Reverses bytesToInt; the unsigned shift plus mask gives each byte regardless of the int's
     * sign.
     */
    private final static byte[] intToBytes( int address ) {
        byte bytes[] = new byte[]{ 0, 0, 0, 0 };
        bytes[ 0 ] = ( byte )( ( address >>> 24 ) & 0xff );
        bytes[ 1 ] = ( byte )( ( address >>> 16 ) & 0xff );
        bytes[ 2 ] = ( byte )( ( address >>> 8 ) & 0xff );
        bytes[ 3 ] = ( byte )( address & 0xff );
        return bytes;
    }

    public ARecord( Name name, int dclass, long ttl, InetAddress address ) {
        super( name, 1, dclass, ttl );
        // Only IPv4 addresses are accepted, so the four-byte unpacking elsewhere holds.
        if( IpAddressUtil.addressFamilyOf( address ) != 1 )
            throw new IllegalArgumentException( "invalid IPv4 address" );

        this.address = bytesToInt( address.getAddress() );
    }

    protected void rrFromWire( DNSInput reader ) throws IOException {
        this.address = bytesToInt( reader.readByteArray( 4 ) );
    }

    protected void rdataFromString( Tokenizer tok, Name origin ) throws IOException {
        InetAddress address = tok.getAddress( 1 );
        this.address = bytesToInt( address.getAddress() );
    }

    protected String rrToString() {
        return IpAddressUtil.bytesToIpv4String( intToBytes( address ) );
    }

    /**
     * Returns null only if getByAddress throws, because the catch leaves addr unset.
     */
    public InetAddress getAddress() {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByAddress( intToBytes( address ) );
        } catch( UnknownHostException e ) {
        }
        return addr;
    }

    protected void rrToWire( DNSOutput out, Compression c, boolean canonical ) {
        // Widening with the mask writes the address as unsigned, so 0xC0A80001 goes out as
        // 3232235521 and not as a negative value.
        out.writeU32( address & 0xFFFFFFFFL );
    }

}
