package com.garsavio.ob.ocsipra;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.TextParseException;

/**
 * Static helpers that parse literal IPv4 and IPv6 addresses and resolve names through Lookup.
 * The class holds no state and cannot be instantiated.
 */
public final class IpAddressUtil {

	/** Address family constant for IPv4 addresses. */
	public static final int FAMILY_IPV4 = 1;

	/** Address family constant for IPv6 addresses. */
	public static final int FAMILY_IPV6 = 2;

	private IpAddressUtil() {
		// never called
	}

	/**
	 * Convert a string containing an IPv4 address to a byte array.
	 *
	 * @param address
	 *            The address as a String.
	 * @return The address as a byte array, or null if the address is not valid.
	 */
	private static byte[] parseIpv4(final String address) {
		final byte[] dst = new byte[4];
		int length = address.length();
		int index = 0;
		int octet = 0;
		int count = 0;
		int x = 0;

		for (; x < length; x++) {
			final char ch = address.charAt(x);

			if ((ch >= '0') && (ch <= '9')) {
				// A fourth digit in one octet rejects the string, so "1234.0.0.1" returns null.
				if (count == 3) {
					return null;
				}
				if ((count > 0) && (octet == 0)) { // no leading zeros
					return null;
				}
				count++;
				octet *= 10;
				octet += ch - '0';
				// The value is checked after each digit, so "256" fails on its last digit.
				if (octet > 255) {
					return null;
				}
			} else if (ch == '.') {
				// A fourth dot would write past dst, so more than four octets fail here.
				if (index == 3) {
					return null;
				}
				// Empty octets, as in "1..2.3.4" or a leading dot, return null.
				if (count == 0) {
					return null;
				}
				dst[index++] = (byte)octet;
				octet = 0;
				count = 0;
			} else {
				return null;
			}
		}

		// Exactly three dots and a non-empty last octet are required, so "1.2.3" and "1.2.3." both
		// return null.
		if (index != 3) {
			return null;
		}
		if (count == 0) {
			return null;
		}

		dst[index] = (byte)octet;

		return dst;
	}

	/**
	 * Convert a string containing an IPv6 address to a byte array.
	 *
	 * @param address
	 *            The address as a String.
	 * @return The address as a byte array, or null if the address is not valid.
	 */
	private static byte[] parseIpv6(final String address) {
		new ArrayList<String>();
		int ipv6Gap = -1;
		final byte[] dst = new byte[16];

		int i, j;
		// The -1 limit keeps trailing empty strings. "::" splits into three empty groups and "1::"
		// ends in two, which the edge checks below rely on.
		final String[] groupings = address.split(":", -1);

		int start = 0;
		int end = groupings.length - 1;
		if (groupings[0].length() == 0) { // begins with ::
			// A lone leading colon, as in ":1::2", fails. For a leading "::" the two empty groups
			// collapse to one, so the gap is counted once.
			if (((end - start) > 0) && (groupings[1].length() == 0)) {
				start++;
			} else {
				return null;
			}
		}

		if (groupings[end].length() == 0) { // ends with ::
			// The same rule applies at the end: "1::2:" fails, while a trailing "::" collapses to
			// one empty group.
			if (((end - start) > 0) && (groupings[end - 1].length() == 0)) {
				end--;
			} else {
				return null;
			}
		}

		// More than eight groups after trimming cannot fit in 16 bytes.
		if (((end - start) + 1) > 8) {
			return null;
		}

		for (i = start, j = 0; i <= end; i++) {
			if (groupings[i].length() == 0) {
				// Only one "::" is allowed, so a second empty group returns null.
				if (ipv6Gap >= 0) {
					return null;
				}
				// The gap is recorded as a byte offset into dst; the zero run is inserted there
				// afterwards.
				ipv6Gap = j;
				continue;
			}
			if (groupings[i].indexOf('.') >= 0) {
				if (i < end) { // Must be at end of the string.
					return null;
				}
				if (i > 6) {
					return null; // IPv4 addresses only allowed as last 32 bits.
				}
				final byte[] ipv4 = parseAddress(groupings[i], FAMILY_IPV4);
				if (ipv4 == null) {
					return null;
				}
				for (int k = 0; k < 4; k++) {
					dst[j++] = ipv4[k];
				}
				break;
			} else {
				try {
					for (int k = 0; k < groupings[i].length(); k++) {
						// This digit check rejects signs such as "+1" or "-1", which
						// Integer.parseInt would accept.
						if (Character.digit(groupings[i].charAt(k), 16) < 0) {
							return null;
						}
					}
					final int v = Integer.parseInt(groupings[i], 16);
					// A group of more than four digits, such as "10000" (65536), is rejected here.
					// Longer groups that overflow int end in the catch.
					if (v > 65535 || v < 0) {
						return null;
					}
					dst[j++] = (byte)(v >>> 8); // Store most significant byte first
					dst[j++] = (byte)(v & 0xff); // Then store least significant byte
				} catch (final NumberFormatException err) {
					return null;
				}
			}
		}
		// Without "::" all 16 bytes must be filled, so "1:2:3" fails.
		if ((j < 16) && (ipv6Gap < 0)) {
			return null;
		}

		// Example: "1::2" gives j=4 and a gap at 2, so halfLength=12. The bytes after the gap move
		// from offset 2 to 14, and bytes 2..13 are zeroed.
		if (ipv6Gap >= 0) {
			final int halfLength = 16 - j;
			System.arraycopy(dst, ipv6Gap, dst, ipv6Gap + halfLength, j - ipv6Gap);
			for (int k = ipv6Gap; k < (ipv6Gap + halfLength); k++) {
				dst[k] = 0;
			}
		}

		return dst;
	}

	/**
	 * Convert an IP address to integers, e.g. 127.0.0.1 -> [127,0,0,1].
	 *
	 * @param address
	 *            the IP address.
	 * @param network
	 *            the ip network type
	 * @return an array of ints representing the IP address.
	 */
	public static int[] addressToInts(final String address, final int network) {
		final byte[] bytes = parseAddress(address, network);
		if (bytes == null) {
			return null;
		}

		final int[] ints = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The mask turns signed bytes back into 0..255, for example (byte)0xC0 becomes 192.
			ints[i] = (0xFF & bytes[i]);
		}

		return ints;
	}

	/**
	 * Convert an IPv4 address to integers, e.g. 127.0.0.1 -> [127,0,0,1].
	 *
	 * @param address
	 *            the IP v4 address.
	 * @return an array of ints representing the IP address.
	 */
	public static int[] ipv4ToInts(final String address) {
		return IpAddressUtil.addressToInts(address, FAMILY_IPV4);
	}

	/**
	 * Convert a string to a byte array.
	 *
	 * @param address
	 *            The address as a String.
	 * @param family
	 *            the ip network type.
	 * @return The address as a byte array, or null if the address is not valid.
	 */
	public static byte[] parseAddress(final String address, final int family) {
		if (family == FAMILY_IPV4) {
			return parseIpv4(address);
		} else if (family == FAMILY_IPV6) {
			return parseIpv6(address);
		}
		// Any family other than the two constants throws instead of returning null.
		throw new IllegalArgumentException("unknown address family");
	}

	/**
	 * Determines whether the provided address is an IPv4 address.
	 *
	 * @param host
	 *            the address to analyze
	 * @return true if the address looks like an IPv4 address, otherwise false
	 */
	public static boolean isIpv4Address(final String host) {
		return IpAddressUtil.parseAddress(host, FAMILY_IPV4) != null;
	}

	/**
	 * Convert a byte array of 4 bytes to string containing an IPv4 address.
	 *
	 * @param b
	 *            the address.
	 * @return the address as a string.
	 */
	public static String bytesToIpv4String(final byte[] b) {
		// b must hold at least four bytes. Each byte is masked as in addressToInts.
		return (0xFF & b[0]) + "." + (0xFF & b[1]) + "." + (0xFF & b[2]) + "." + (0xFF & b[3]);
	}

	/**
	 * Convert an array of 4 ints to a string containing an IPv4 address.
	 *
	 * @param ints
	 *            the address as an array of ints.
	 * @return the address as a string.
	 */
	public static String intsToIpv4String(final int[] ints) {
		return ints[0] + "." + ints[1] + "." + ints[2] + "." + ints[3];
	}
	
	private static Record[] lookupHostRecords(final String host) throws UnknownHostException {
		try {
			final Lookup lup = new Lookup(host);
			final Record[] answers = lup.run();
			// A null result from the lookup is reported as UnknownHostException, so callers never
			// get null.
			if (answers == null) {
				throw new UnknownHostException("unknown host");
			}
			return answers;
		} catch (final TextParseException tpe) {
			// A name rejected by TextParseException is reported as UnknownHostException, so
			// callers handle a single exception type.
			throw new UnknownHostException("invalid name");
		}
	}
	
	private static InetAddress toInetAddress(final String host, final Record answer) throws UnknownHostException  {
		// Every answer is cast to ARecord; any other record type throws ClassCastException.
		final ARecord aRecord = (ARecord)answer;
		final InetAddress address = InetAddress.getByAddress(host, aRecord.getAddress().getAddress());
		return address;
	}
    
    /**
     * Determines the given host's IP address.  If a literal address is
     * provided, that address is returned.  If multiple addresses are
     * available for the host, only one is returned.
     * @param host The host, in hostname or literal format.
     * @return The IP address of the host.
     * @throws UnknownHostException if the host cannot be resolved.
     * @see Lookup
     * @see #parseLiteralAddress
     * @see #reverseLookup
     * @see #getAllByName
     * @see java.net.InetAddress#getByName
     */
    public static InetAddress getByName(final String host) throws UnknownHostException {
    	// Literals are tried first, so no DNS query is made for them. The literal's
    	// UnknownHostException only triggers the fallback to lookup.
    	try {
    		return parseLiteralAddress(host);
    	} catch (final UnknownHostException x) {
    		// Only the first answer is used.
    		return toInetAddress(host, lookupHostRecords(host)[0]);
    	}
    }
    
    /**
     * Determines all of the given host's IP addresses, if multiple addresses
     * are available.  If a literal address is provided, that address is
     * returned.
     * @param host The host, in hostname or literal format.
     * @return The IP addresses of the host.
     * @throws UnknownHostException if the host cannot be resolved.
     * @see Lookup
     * @see #parseLiteralAddress
     * @see #reverseLookup
     * @see #getByName
     * @see java.net.InetAddress#getAllByName
     */
    public static InetAddress[] getAllByName(final String host) throws UnknownHostException {
    	try {
    		return new InetAddress[] {parseLiteralAddress(host)};
    	} catch (final UnknownHostException x) {
    		final Record[] answers = lookupHostRecords(host);
    		final InetAddress[] addresses = new InetAddress[answers.length];
    		for (int n = 0; n < answers.length; n++) {
    			addresses[n] = toInetAddress(host, answers[n]);
    		}
    		return addresses;
    	}
    }
    
    /**
     * Constructs a dotted decimal or hex string literal into an InetAddress.
     * @param literal A literal address in dotted decimal or hex format.
     * @return An InetAddress for the address.
     * @throws UnknownHostException if the literal is not a valid address.
     * @see InetAddress
     * @see #parseLiteralAddressOfFamily
     * @see #getByName
     * @see IpAddressUtil
     */
    public static InetAddress parseLiteralAddress(final String literal) throws UnknownHostException {
    	// IPv4 is tried before IPv6. A string that fails both parsers throws UnknownHostException.
    	byte[] bytes = parseAddress(literal, FAMILY_IPV4);
    	if (bytes != null) {
    		return InetAddress.getByAddress(bytes);
    	}

    	bytes = parseAddress(literal, FAMILY_IPV6);
        if (bytes != null) {
        	return InetAddress.getByAddress(bytes);
        }
        
        String msg = "Invalid address: " + literal;
        throw new UnknownHostException(msg);
    }

    public static InetAddress parseLiteralAddressOfFamily(final String literal, final int family) throws UnknownHostException {
    	// Unlike parseAddress, an unknown family fails before any parsing.
    	if ((family != FAMILY_IPV4) && (family != FAMILY_IPV6)) {
    		throw new IllegalArgumentException("unknown address family");
    	}

    	final byte[] bytes = parseAddress(literal, family);
        if (bytes != null) {
        	return InetAddress.getByAddress(bytes);
        }
        
        String msg = "Invalid address: " + literal;
        throw new UnknownHostException(msg);
    }
	
	/**
	 * Returns a host name that resolves to the given address.  Note
	 * that if your DNS configuration contains PTR records listing
	 * multiple names for a single address (technically a
	 * configuration error) then the name returned may not be
	 * canonical.
	 *
	 * @param addr
	 *            The IP or IPv6 address.
	 * @return A host name.
	 * @throws UnknownHostException if no mapping exists.
	 * @see #getByName
	 * @see ReverseMap#fromAddress(java.net.InetAddress)
	 */
	public static String reverseLookup(final InetAddress addr) throws UnknownHostException {
		final Name reverseName = ReverseMap.fromAddress(addr);
		// 12 is the PTR record type
		final Lookup lup = new Lookup(reverseName, 12);
		final Record[] answers = lup.run();
		if (answers == null) {
			throw new UnknownHostException("unknown address");
		}
		// Only the first PTR answer is returned.
		final PTRRecord ptr = (PTRRecord)answers[0];
		return ptr.getTarget().toString();
	}

	public static int addressFamilyOf(final InetAddress address) {
		if (address instanceof Inet4Address) {
			return FAMILY_IPV4;
		} else if (address instanceof Inet6Address) {
			return FAMILY_IPV6;
		}
		throw new IllegalArgumentException("unknown address family");
	}

	public static int addressLengthOf(final int addressFamily) {
		if (addressFamily == FAMILY_IPV4) {
			return 4;
		} else if (addressFamily == FAMILY_IPV6) {
			return 16;
		}
		throw new IllegalArgumentException("unknown address family");
	}
}
