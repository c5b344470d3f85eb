/*
 * A DNS resource record of type 22 whose data is a raw byte array. The text form is a "0x" hex
 * string, optionally with dots, which parseHex reads for both the public constructor and the
 * tokenizer path. The wire form is read and written as the bare bytes. rrToString turns them back
 * into "0x" plus hex.
 */
package com.garsavio.ob.ocsipra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

public class NsapRecord
        extends DnsRecord
{

    /**
     * Stays null until the public constructor, rrFromWire or rdataFromString fills it.
     */
    private byte[] address;

    NsapRecord()
    {
    }

    DnsRecord newRecord()
    {
        return new NsapRecord();
    }

    // Parses a "0x"-prefixed hex string, ignoring dots; returns null if malformed.
    private static final byte[] parseHex(String s)
    {
        // Without the "0x" prefix the string is rejected outright, so "4A0B" returns null.
        if (s.length() < 2 || !s.substring(0, 2).equalsIgnoreCase("0x"))
        {
            return null;
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        int num = 0;
        int num2 = 0;
        for (int i = 2; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c != '.')
            {
                int j = Character.digit(c, 16);
                if (j == -1)
                {
                    return null;
                }
                // num marks a pending high nibble, so "0x4A.0B" yields 0x40 then writes 0x4A,
                // skips the dot, and writes 0x0B.
                if (num == 0)
                {
                    num = 1;
                    num2 = j << 4;
                }
                else
                {
                    num2 += j;
                    bytearrayoutputstream.write(num2);
                    num = 0;
                }
            }
        }

        // An odd digit count leaves a nibble pending, so "0x4A0" gives null, while "0x" alone
        // gives an empty array.
        if (num != 0)
        {
            return null;
        }
        else
        {
            return bytearrayoutputstream.toByteArray();
        }
    }

    public NsapRecord(Name name, int dclass, long ttl, String s)
    {
        super(name, 22, dclass, ttl);
        address = parseHex(s);
        if (address == null)
        {
            throw new IllegalArgumentException(
                    (new StringBuffer()).append("invalid NSAP address ").append(s).toString());
        }
        else
        {
            return;
        }
    }

    protected void rrFromWire(DNSInput dnsbytereader)
            throws IOException
    {
        address = dnsbytereader.readByteArray();
    }

    protected void rdataFromString(Tokenizer tokenizer, Name origin)
            throws IOException
    {
        String token = tokenizer.getString();
        address = parseHex(token);
        if (address == null)
        {
            // The tokenizer builds the exception, so a malformed token is reported in the context
            // of the text being read.
            throw tokenizer.exception(new StringBuffer().append("invalid NSAP address ").append(token).toString());
        }
        else
        {
            return;
        }
    }

    protected String rrToString()
    {
        return hexString();
    }

    protected void rrToWire(DNSOutput wiredata, Compression ht, boolean canonical)
    {
        wiredata.writeByteArray(address);
    }

    String hexString()
    {
        return (new StringBuffer()).append("0x").append(HexUtil.toHex(address)).toString();
    }
}
