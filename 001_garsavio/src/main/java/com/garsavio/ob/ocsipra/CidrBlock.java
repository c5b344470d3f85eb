package com.garsavio.ob.ocsipra;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * An IP (v4 or v6) subnet represented in CIDR notation.
 *
 * Supports matching addresses against this block and listing the local addresses in it.
 */
public class CidrBlock {

//============================================================================
//  Members

    private final byte[] address;
    /**
     * Always in the range 0..32 for IPv4 and 0..128 for IPv6, as enforced by the constructor.
     */
    private final int prefixLength;

//============================================================================
//  Constructors

    /**
     * Create a new CIDR block with the given network address and implicit (full) prefix length.
     *
     * @param address an IPv4 or IPv6 address.
     */
    private CidrBlock(byte[] address) {
        this(address, address.length * 8);
    }

    /**
     * Create a new CIDR block with the given network address and prefix length.
     *
     * @param address an IPv4 or IPv6 address.
     * @param prefixLength the length of the network prefix (greater than or equal to 0 and less
     *      than or equal to the number of significant bits in {@code address}).
     */
    private CidrBlock(byte[] address, int prefixLength) {
        if (address == null) throw new NullPointerException("address is null");

        if (address.length != 4 && address.length != 16) {
            throw new IllegalArgumentException("address is not an IPv4 or IPv6 address");
        }

        if (prefixLength < 0) {
            throw new IllegalArgumentException("prefix length must be >= 0");
        }

        if (prefixLength > address.length * 8) {
            throw new IllegalArgumentException("prefix length must be <= address length (in bits)");
        }

        this.address = address;
        this.prefixLength = prefixLength;
    }

//============================================================================
//  Interface Methods

    /**
     * Parse a subnet in CIDR notation.
     *
     * @param cidr a IP subnet in CIDR notation.
     * @return the CIDR block represented by {@code cidr}.
     * @throws UnknownHostException
     * @throws NumberFormatException
     */
    public static CidrBlock parse(String cidr) throws UnknownHostException {
        String[] cidrParts = cidr.split("/", 2);

        if (cidrParts.length == 1) {
            // implicit prefix length equal to the size of the address.
            return new CidrBlock(resolveAddress(cidrParts[0]));
        } else {
            // explicit prefix length.
            return new CidrBlock(resolveAddress(cidrParts[0]), Integer.parseInt(cidrParts[1]));
        }
    }

    /**
     * Return whether this block contains {@code addr}.
     *
     * This method considers the prefix length of this CIDR when evaluating containment.
     *
     * @param addr an address to match.
     * @return true if {@code addr} is matched by this CIDR prefix block.
     */
    public boolean contains(InetAddress addr) {
        // An IPv4 address never matches an IPv6 block, or the reverse, because the byte lengths
        // differ. A /0 block contains every address of its family, since matchPrefix returns true
        // for a prefix length of 0.
        return matchPrefix(address, addr.getAddress(), prefixLength);
    }

    /**
     * Return whether this block contains the address with name {@code host}.
     *
     * This method considers the prefix length of this CIDR when evaluating containment.
     *
     * @param host a host name or IPv4 or IPv6 address.
     * @return true if {@code host} is matched by this CIDR prefix block.
     *
     * @throws UnknownHostException
     */
    public boolean contains(String host) throws UnknownHostException {
        return contains(InetAddress.getByName(host));
    }

    /**
     * Return all local interface addresses contained in this block.
     *
     * Takes all local interface addresses and returns those addresses that are considered
     * to belong to this block.
     *
     * The address matching algorithm checks that the address is structurally the same (IPv4 vs
     * IPv6) as this address and that the address (up to this block's prefix length) matches.
     *
     * @return an array of local inet addresses that fall into this block's address space.
     */
    public InetAddress[] localAddresses() {
        ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements()) {

                NetworkInterface ni = networkInterfaces.nextElement();
                Enumeration<InetAddress> networkAddresses = ni.getInetAddresses();

                while (networkAddresses.hasMoreElements()) {
                    InetAddress na = networkAddresses.nextElement();

                    if (contains(na)) {
                        addresses.add(na);
                    }
                }
            }

            // Interfaces are walked in the order the platform reports them. A SocketException
            // while listing them is rethrown unchecked.
            return addresses.toArray(new InetAddress[addresses.size()]);
        } catch (SocketException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The prefix-0 case is handled separately, so any two /0 blocks compare equal, whatever
        // their address bytes.
        return this == obj || (obj instanceof CidrBlock &&
                prefixLength == ((CidrBlock) obj).prefixLength &&
                (prefixLength == 0 || matchPrefix(address, ((CidrBlock) obj).address, prefixLength)));
    }

    @Override
    public int hashCode() {
        // Only the network bits take part, matching equals.
        int h = prefixLength;
        for (int i = 0; i < address.length && i * 8 < prefixLength; i++) {
            int bits = Math.min(8, prefixLength - i * 8);
            h = 31 * h + (address[i] & (0xFF << (8 - bits)) & 0xFF);
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        try {
            // The constructor guarantees 4 or 16 bytes, so getByAddress does not reach this catch
            // for a constructed block.
            buffer.append(InetAddress.getByAddress(address).getHostAddress());
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        buffer.append('/').append(prefixLength);

        return buffer.toString();
    }

//============================================================================
//  Implementation

    private static byte[] resolveAddress(String address) throws UnknownHostException {
        return InetAddress.getByName(address).getAddress();
    }

    /**
     * Compute whether two byte arrays match for a subset of their prefix.
     * @param a some address bytes.
     * @param b some address bytes.
     * @param prefixLength the prefix in bits.
     * @return true if a and b match for their first {@code prefixLength} bits
     *      (true for a prefix length of 0 when their lengths match).
     */
    private static boolean matchPrefix(byte[] a, byte[] b, int prefixLength) {
        // The address family is checked first, so an IPv4 and an IPv6 address never match.
        if (a.length != b.length) return false;

        if (prefixLength == 0) {
            return true;
        }

        // Whole bytes are compared while more than 8 bits remain. For example, prefix 20 compares
        // bytes 0 and 1, then the top 4 bits of byte 2. Prefix 32 compares bytes 0..2, then all 8
        // bits of byte 3.
        int p = prefixLength;
        int i = 0;
        for (; i < a.length && p > 8; p -= 8, i++) {
            if (a[i] != b[i]) return false;
        }

        // the remaining 1 to 8 bits are in byte i
        return matchByte(a[i], b[i], p);
    }

    /**
     * Match the {@code prefixLength} most significant bits in {@code a} and{@code b}.
     *
     * @param a
     * @param b
     * @param prefixLength
     * @return true if {@code a} and {@code b} match in their first {@code prefixLength} bits.
     */
    private static boolean matchByte(byte a, byte b, int prefixLength) {
        assert prefixLength >= 0 && prefixLength <= 8;

        if (prefixLength == 0) return true;

        // This masks off the less significant bits in a byte.
        final int mask = ~((1 << (8 - prefixLength)) - 1);

        // The bytes widen to int with sign extension, so the upper bits of a ^ b copy bit 7. The
        // mask keeps them, but they differ only when bit 7 differs, and bit 7 is already inside
        // every mask with prefixLength >= 1. For prefix 4 the mask is ~15, which is 0xF0 in the
        // low byte.
        return ((a ^ b) & mask) == 0;
    }
}
