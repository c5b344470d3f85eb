/*
 * Round-trips record classes of this package between presentation text and wire format and checks
 * that both directions agree. Each test parses text with rdataFromString, writes canonical wire
 * bytes, reads them back with rrFromWire, and compares the text or bytes that result. The RRSIG
 * case also compares its bytes with dnsjava's own record built from the same text.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Date;

import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Tokenizer;
import org.xbill.DNS.Type;

/**
 * Text to wire to text for the record classes whose rules were mended.
 */
public class DnsRecordTextTest {

    private static final Name OWNER = Name.fromConstantString("host.example.test.");
    private static final Name TARGET = Name.fromConstantString("target.example.test.");

    @Test
    public void nsapPrintsTheHexFormItParses() throws IOException {
        NsapRecord parsed = new NsapRecord();
        parsed.rdataFromString(new Tokenizer("0x47.0005.80.005a00"), Name.root);
        NsapRecord read = new NsapRecord();
        read.rrFromWire(new DNSInput(parsed.rdataToWireCanonical()));
        // Read back from the wire, the address prints as one upper-case hex string after 0x with
        // the dots gone. Parsing that string again must give the same bytes as the dotted form.
        assertEquals("0x47000580005A00", read.rdataToString());

        NsapRecord again = new NsapRecord();
        again.rdataFromString(new Tokenizer(read.rdataToString()), Name.root);
        assertArrayEquals(parsed.rdataToWireCanonical(), again.rdataToWireCanonical());
    }

    @Test
    public void rrsigKeepsItsOwnTypeBesideTheCoveredOne() throws IOException {
        // Type.A is passed as the covered type, so the record must still report RRSIG as its own
        // type.
        RrsigRecord rrsig = new RrsigRecord(OWNER, DClass.IN, 3600, Type.A, 5, 3600,
                new Date(1893456000000L), new Date(1577836800000L), 2642, TARGET, new byte[] {1, 2, 3, 4});
        assertEquals(Type.RRSIG, rrsig.getType());
        assertEquals(Type.A, rrsig.getTypeCovered());

        String text = rrsig.rdataToString();
        RrsigRecord parsed = new RrsigRecord();
        parsed.rdataFromString(new Tokenizer(text), Name.root);
        // The expiry must survive the trip through the text form from rdataToString.
        assertEquals(new Date(1893456000000L), parsed.getExpire());
        RrsigRecord read = new RrsigRecord();
        read.rrFromWire(new DNSInput(parsed.rdataToWireCanonical()));
        assertEquals(text, read.rdataToString());
        // the same rdata as dnsjava's own RRSIG record
        assertArrayEquals(Record.fromString(OWNER, Type.RRSIG, DClass.IN, 3600, text, Name.root)
                .rdataToWireCanonical(), rrsig.rdataToWireCanonical());
    }

    @Test
    public void singleNameRecordsGiveTheirNameNotTheOwner() throws IOException {
        // The getters must return the rdata name, TARGET, not the owner name passed first.
        assertEquals(TARGET, new MdRecord(OWNER, DClass.IN, 3600, TARGET).getMailAgent());
        assertEquals(Type.MB, new MbRecord(OWNER, DClass.IN, 3600, TARGET).getType());

        MrRecord parsed = new MrRecord();
        // The relative name "target" is completed with the origin OWNER, so it is stored as
        // target.host.example.test. and printed that way.
        parsed.rdataFromString(new Tokenizer("target"), OWNER);
        MrRecord read = new MrRecord();
        read.rrFromWire(new DNSInput(parsed.rdataToWireCanonical()));
        assertEquals(Name.fromConstantString("target.host.example.test."), read.getNewName());
        assertEquals("target.host.example.test.", read.rdataToString());
    }
}
