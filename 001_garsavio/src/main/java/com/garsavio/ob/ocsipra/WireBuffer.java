package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xbill.DNS.WireParseException;

/**
 * A DNS message, made up of a header, four record sections and a message
 * size.
 */

public class WireBuffer implements Cloneable {

	/**
	 * These are indices into both sections and the header counts, and they must stay below
	 * SECTION_COUNT.
	 */
	static final int SECTION_QUESTION = 0;
	static final int SECTION_ANSWER = 1;
	static final int SECTION_AUTHORITY = 2;
	static final int SECTION_ADDITIONAL = 3;
	static final int SECTION_COUNT = 4;

	private DnsHeader header;
	/**
	 * A section stays null until a record is added or parsed into it, and every reader checks for
	 * null.
	 */
	private List[] sections;
	private int size;
	private TSIG tsig;
	int tsigState;
	private int tsigError;
	private TSIGRecord queryTSIG;
	int tsigStart;

	/** The maximum length of a message. */
	public static final int MAX_SIZE = 65535;

	/**
	 * The same empty arrays are returned for every absent section.
	 */
	private static DnsRecord[] EMPTY_RECORDS = new DnsRecord[0];
	private static DnsResponse[] EMPTY_RRSETS = new DnsResponse[0];

	private WireBuffer(DnsHeader header) {
		this.sections = new List[SECTION_COUNT];
		this.header = header;
	}

	/**
	 * Create a new message with the specified id.
	 * 
	 * @param id
	 *            The message's id
	 */
	public WireBuffer(int id) {
		this(new DnsHeader(id));
	}

	/**
	 * Creates a new empty message.
	 */
	public WireBuffer() {
		this(new DnsHeader());
	}

	/**
	 * Creates a new message with the given question. This is most useful for
	 * creating concrete query messages.
	 */
	public static WireBuffer newQuery(DnsRecord r) {
		WireBuffer m = new WireBuffer();
		m.header.setOpcode(0);
		m.header.setFlag(7);
		// addRecord also raises the header count, so the new query's question count becomes 1.
		m.addRecord(r, SECTION_QUESTION);
		return m;
	}

	/**
	 * Creates a new message to perform a dynamic update of the given zone.
	 */
	public static WireBuffer newUpdate(DnsName zone) {
		return new DnsUpdateBuilder(zone);
	}

	WireBuffer(DnsByteReader in) throws IOException {
		this(new DnsHeader(in));
		// The header is read first because its four counts decide how many records each section
		// reads.
		boolean isUpdate = (header.getOpcode() == 5);
		boolean truncated = header.getFlag(6);
		try {
			for (int i = 0; i < SECTION_COUNT; i++) {
				int count = header.getCount(i);
				// Sections with a count of 0 stay null, which matches messages built in code.
				if (count > 0)
					sections[i] = new ArrayList(count);
				for (int j = 0; j < count; j++) {
					// The position is taken before the read, so tsigStart marks where the TSIG
					// record begins.
					int pos = in.getPosition();
					DnsRecord rec = DnsRecord.fromWire(in, i, isUpdate);
					sections[i].add(rec);
					// 250 is the TSIG record type
					if (rec.getType() == 250) {
						tsigStart = pos;
					}
				}
			}
		} catch (WireParseException e) {
			// A truncated message may end in the middle of a record
			if (!truncated)
				throw e;
		}
		// For a truncated message that stopped mid-record, this reflects only what was actually
		// read.
		size = in.getPosition();
	}

	/**
	 * Creates a new WireBuffer from its DNS wire format representation
	 * 
	 * @param b
	 *            A byte array containing the DNS message.
	 */
	public WireBuffer(byte[] b) throws IOException {
		this(new DnsByteReader(b));
	}

	/**
	 * Replaces the current Header.
	 */
	public void setHeader(DnsHeader h) {
		this.header = h;
	}

	/**
	 * Retrieves the Header from this message
	 */
	public DnsHeader getHeader() {
		return header;
	}

	/**
	 * Adds a record to a section of the message, and adjusts the header
	 * 
	 * @param r
	 *            The record to be added
	 * @param section
	 *            The section to add it to.
	 * @see DnsRecord
	 */
	public void addRecord(DnsRecord r, int section) {
		if (sections[section] == null)
			sections[section] = new LinkedList();
		// The header count and list size move together, so any other change to sections must
		// adjust the header as well.
		header.incCount(section);
		sections[section].add(r);
	}

	/**
	 * Removes a record from a section of the message, and adjusts the header
	 * 
	 * @param r
	 *            The record to be removed
	 * @param section
	 *            The section to remove it from.
	 * @see DnsRecord
	 */
	public boolean removeRecord(DnsRecord r, int section) {
		// The count is lowered only when a record was really removed, so a miss leaves the header
		// unchanged.
		if (sections[section] != null && sections[section].remove(r)) {
			this.header.decCount(section);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes all records from a section of the message, and adjusts the
	 * header
	 * 
	 * @param section
	 *            The section to remove.
	 * @see DnsRecord
	 */
	public void removeAllRecords(int section) {
		// The list is dropped rather than cleared, so the section reads as absent, like one never
		// filled.
		sections[section] = null;
		header.setCount(section, 0);
	}

	/**
	 * Determines if the given record is already present in the given section.
	 * 
	 * @param r
	 *            The record to look for
	 * @param section
	 *            The section to look in
	 * @return true if it is present
	 * @see DnsRecord
	 */
	public boolean hasRecord(DnsRecord r, int section) {
		return (sections[section] != null && sections[section].contains(r));
	}

	/**
	 * Determines if the given record is already present in any section other
	 * than the question section.
	 * 
	 * @param r
	 *            The record to look for
	 * @return true if it is present
	 * @see DnsRecord
	 */
	public boolean hasNonQuestionRecord(DnsRecord r) {
		// Indices 1 to 3 are answer, authority and additional; the question section is skipped.
		for (int i = 1; i <= 3; i++) {
			if (sections[i] != null && sections[i].contains(r))
				return true;
		}
		return false;
	}

	/**
	 * Determines if a record with the given name and type is present in the
	 * given section.
	 * 
	 * @param name
	 *            The name to look for
	 * @param type
	 *            The record type to look for
	 * @param section
	 *            The section to look in
	 * @see DnsRecord
	 */
	public boolean findRecord(DnsName name, int type, int section) {
		if (sections[section] == null) {
			return false;
		}
		for (int i = 0; i < sections[section].size(); i++) {
			DnsRecord r = (DnsRecord) sections[section].get(i);
			if (r.getType() == type && name.equals(r.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check for existence of a record in the answer, authority or additional
	 * sections.
	 * 
	 * @param name
	 *            DnsName to lookup
	 * @param type
	 *            Record type
	 * @return True if a record is found, false if not
	 */
	public boolean findRecord(DnsName name, int type) {
		return findRecord(name, type, SECTION_ANSWER) || findRecord(name, type, SECTION_AUTHORITY) || findRecord(name, type, SECTION_ADDITIONAL);
	}

	/**
	 * Returns the first record of the question section, or null if there is
	 * none.
	 */
	public DnsRecord getQuestion() {
		List l = sections[SECTION_QUESTION];
		if (l == null || l.size() == 0)
			return null;
		return (DnsRecord) l.get(0);
	}

	/**
	 * Returns the TSIG record from this message, if present.
	 * 
	 * @see TSIGRecord
	 */
	public TSIGRecord getTSIG() {
		// The list size, not the header count, picks the last record, and TSIG is only looked for
		// in last position.
		List l = sections[SECTION_ADDITIONAL];
		int count = (l == null) ? 0 : l.size();
		if (count == 0)
			return null;
		DnsRecord rec = (DnsRecord) l.get(count - 1);
		if (rec.type != 250)
			return null;
		return (TSIGRecord) rec;
	}

	/** Was this message signed by a TSIG? */
	public boolean hasTSIG() {
		// State 1 is the verified case, as in isTSIGVerified; states 3 and 4 count as signed but
		// not verified.
		return (tsigState == 3 || tsigState == 1 || tsigState == 4);
	}

	/**
	 * If this message was signed by a TSIG, was the TSIG verified?
	 */
	public boolean isTSIGVerified() {
		return (tsigState == 1);
	}

	/**
	 * Returns the OPT record from the additional section of this message, or
	 * null if there is none.
	 * 
	 * @see OPTRecord
	 */
	public OPTRecord getOPT() {
		DnsRecord[] records = getSectionArray(SECTION_ADDITIONAL);
		for (int i = 0; i < records.length; i++) {
			if (records[i] instanceof OPTRecord) {
				return (OPTRecord) records[i];
			}
		}
		return null;
	}

	/**
	 * Returns the message's rcode (error code). This incorporates the EDNS
	 * extended rcode.
	 */
	public int getRcode() {
		int rcode = header.getRcode();
		OPTRecord opt = getOPT();
		if (opt != null) {
			// The extended rcode supplies the bits above the header's low four; header rcode 2
			// with extended rcode 1 gives 2 + (1 << 4) = 18.
			rcode += (opt.getExtendedRcode() << 4);
		}
		return rcode;
	}

	/**
	 * Returns an array containing all records in the given section, or an empty
	 * array if the section is empty.
	 */
	public DnsRecord[] getSectionArray(int section) {
		if (sections[section] == null)
			return EMPTY_RECORDS;
		List l = sections[section];
		return (DnsRecord[]) l.toArray(new DnsRecord[l.size()]);
	}

	/**
	 * Two records share an RRset when name, class and RRset type all match, and truncateSection
	 * relies on this to keep an RRset whole.
	 */
	private static boolean sameRRset(DnsRecord rec, DnsRecord IDnsResponse) {
		return (rec.getRRsetType() == IDnsResponse.getRRsetType() && rec.getDClass() == IDnsResponse.getDClass() && rec.getName().equals(IDnsResponse.getName()));
	}

	/**
	 * Returns an array containing all records in the given section grouped into
	 * RRsets.
	 */
	public DnsResponse[] getSectionRRsets(int section) {
		if (sections[section] == null)
			return EMPTY_RRSETS;
		List sets = new LinkedList();
		DnsRecord[] recs = getSectionArray(section);
		// A name not yet seen cannot match any existing set, which skips the inner search.
		Set hash = new HashSet();
		for (int i = 0; i < recs.length; i++) {
			DnsName name = recs[i].getName();
			boolean newset = true;
			if (hash.contains(name)) {
				// The search runs from the newest set backwards, so records of one RRset that are
				// not adjacent still join the set started by the first of them.
				for (int j = sets.size() - 1; j >= 0; j--) {
					DnsResponse set = (DnsResponse) sets.get(j);
					if (set.getType() == recs[i].getRRsetType() && set.getDClass() == recs[i].getDClass() && set.getName().equals(name)) {
						set.add(recs[i]);
						newset = false;
						break;
					}
				}
			}
			if (newset) {
				sets.add(new DnsResponse(recs[i]));
				hash.add(name);
			}
		}
		return (DnsResponse[]) sets.toArray(new DnsResponse[sets.size()]);
	}

	void writeTo(WireWriter out) {
		header.toWire(out);
		HeaderIndexTable c = new HeaderIndexTable();
		for (int i = 0; i < SECTION_COUNT; i++) {
			if (sections[i] == null)
				continue;
			for (int j = 0; j < sections[i].size(); j++) {
				DnsRecord rec = (DnsRecord) sections[i].get(j);
				rec.toWire(out, i, c);
			}
		}
	}

	/* Returns the number of records not successfully rendered. */
	private int truncateSection(WireWriter out, int sectionId, HeaderIndexTable c, int maxLength) {
		// Writes records until the output passes maxLength, then rewinds to the start of the
		// overflowing RRset so that no RRset is split. For RRsets [A,A][B,B,B] overflowing on the
		// fourth record, it rewinds before B and returns 5 - 2 = 3. An overflow inside the first
		// RRset drops the whole section and returns n.
		int n = sections[sectionId].size();
		int skipped;
		int start = out.current();
		int savedMarker = start;
		int savedRRsetStart = 0;
		DnsRecord previous = null;
		for (skipped = 0; skipped < n; skipped++) {
			DnsRecord currentRecord = (DnsRecord) sections[sectionId].get(skipped);
			// A new RRset starts here, so its start is recorded both in the output and in the
			// list.
			if (previous != null && !sameRRset(currentRecord, previous)) {
				savedMarker = out.current();
				savedRRsetStart = skipped;
			}
			previous = currentRecord;
			currentRecord.toWire(out, sectionId, c);
			if (out.current() > maxLength) {
				out.jump(savedMarker);
				return n - savedRRsetStart;
			}
		}
		return 0;
	}

	/* Returns true if the message could be rendered. */
	private boolean truncateToWire(WireWriter out, int maxLength) {
		/*
		 * The header alone takes 12 bytes.
		 */
		if (maxLength < 12) {
			// toWireLimited ignores this result and returns whatever was written, which here is
			// nothing.
			return false;
		}

		DnsHeader truncatedHeader = null;
		int newLength = maxLength;
		if (tsig != null) {
			// Room for the TSIG record is reserved up front because it is appended after every
			// section.
			newLength -= tsig.recordLength();
		}
		// The header is rewritten at this position once the final counts are known.
		int savedMarker = out.current();

		header.toWire(out);

		HeaderIndexTable c = new HeaderIndexTable();
		for (int i = 0; i < SECTION_COUNT; i++) {
			if (sections[i] == null)
				continue;
			int skipped = truncateSection(out, i, c, newLength);
			if (skipped != 0) {
				if (truncatedHeader == null) {
					// The truncated flag and counts go into a copy, so this message's own header
					// stays unchanged.
					truncatedHeader = (DnsHeader) header.clone();
				}
				// Records dropped from the additional section do not set the truncated flag
				if (i != WireBuffer.SECTION_ADDITIONAL) {
					truncatedHeader.setFlag(6);
				}
				truncatedHeader.setCount(i, truncatedHeader.getCount(i) - skipped);
				// Later sections were never written, so their counts are zeroed and the loop
				// stops.
				for (int j = i + 1; j < SECTION_COUNT; j++) {
					truncatedHeader.setCount(j, 0);
				}

				// This rewrites the header in place, then returns to the end so later writes still
				// append.
				out.save();
				out.jump(savedMarker);
				truncatedHeader.toWire(out);
				out.restore();
				break;
			}
		}
		if (tsig != null) {
			// Signing must follow all other records because it covers the bytes written so far,
			// header included.
			TSIGRecord tsigRec = tsig.generate(this, out.toByteArray(), tsigError, queryTSIG);
			if (truncatedHeader == null) {
				truncatedHeader = (DnsHeader) header.clone();
			}
			tsigRec.toWire(out, WireBuffer.SECTION_ADDITIONAL, c);
			// The TSIG record is counted only in the written header, never in this message's
			// header.
			truncatedHeader.incCount(WireBuffer.SECTION_ADDITIONAL);

			out.save();
			out.jump(savedMarker);
			truncatedHeader.toWire(out);
			out.restore();
		}
		return true;
	}

	/**
	 * Returns an array containing the wire format representation of the
	 * message.
	 */
	public byte[] toWire() {
		WireWriter out = new WireWriter();
		writeTo(out);
		// size changes only here, in toWireLimited and in parsing, so getSize goes stale after
		// later edits.
		this.size = out.current();
		byte[] newBytes = out.toByteArray();
		return newBytes;
	}

	/**
	 * Returns an array containing the wire format representation of the
	 * message. However, this may be less than the full message because it
	 * will have single RRsets truncated, etc. No more than maxLength bytes will
	 * be returned.
	 * 
	 * @param maxLength
	 *            The maximum number of bytes to return
	 */
	public byte[] toWireLimited(int maxLength) {
		WireWriter out = new WireWriter();
		truncateToWire(out, maxLength);
		this.size = out.current();
		byte[] newBytes = out.toByteArray();
		return newBytes;
	}

	/**
	 * Sets the TSIG key and other necessary information to sign a message.
	 * 
	 * @see TSIG
	 */
	public void setTSIG(TSIG key, int error, TSIGRecord querytsig) {
		this.tsig = key;
		this.tsigError = error;
		this.queryTSIG = querytsig;
	}

	/**
	 * Returns the size of the message. This is only valid if there is an
	 * associated byte array representation, either if it was retrieved from the
	 * wire or if toWire() was called.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Converts the given section of the message to a String.
	 * 
	 * @see Section
	 */
	public String sectionToString(int i) {
		// Indices above 3 return null rather than a string.
		if (i > 3)
			return null;

		StringBuffer sb = new StringBuffer();

		DnsRecord[] records = getSectionArray(i);
		for (int j = 0; j < records.length; j++) {
			DnsRecord tmp = records[j];
			if (i == WireBuffer.SECTION_QUESTION) {
				sb.append(";;\t" + tmp.name);
				sb.append(", type = " + DnsType.string(tmp.type));
				sb.append(", class = " + DClass.string(tmp.dclass));
			} else {
				sb.append(tmp);
			}
			sb.append("\n");

		}
		return sb.toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (getOPT() != null) {
			sb.append(header.toStringWithRcode(getRcode()) + "\n");
		} else {
			sb.append(header + "\n");
		}

		if (hasTSIG()) {
			sb.append(";; TSIG ");
			if (isTSIGVerified())
				sb.append("ok");
			else
				sb.append("invalid");
			sb.append('\n');
		}
		for (int i = 0; i < 4; i++) {
			// Update messages, opcode 5, use different section names.
			if (header.getOpcode() != 5)
				sb.append(";; " + Section.longString(i) + ":\n");
			else
				sb.append(";; " + Section.updateString(i) + ":\n");
			sb.append(sectionToString(i) + "\n");
		}
		sb.append(";; Message size: " + getSize() + " bytes");
		return sb.toString();
	}

	public Object clone() {
		WireBuffer m = new WireBuffer();
		for (int i = 0; i < sections.length; i++) {
			if (sections[i] != null) {
				// Each copy gets its own lists and header, but the record objects are shared, so
				// editing a record affects both.
				m.sections[i] = new LinkedList(sections[i]);
			}
		}
		m.header = (DnsHeader) header.clone();
		m.size = this.size;
		return m;
	}

}
