/*
 * Assembles an update message: the constructor checks that the zone is absolute, sets opcode 5 and
 * puts one zone record in section 0; prerequisite methods add records to section 1 and change
 * methods to section 2. Records parsed from a string or tokenizer take the builder's class and
 * resolve names against the zone, while the name-only forms use fixed type and class codes with
 * TTL 0. Replace methods put the RRset deletion before the new records in section 2.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.Iterator;

import org.xbill.DNS.RelativeNameException;
import org.xbill.DNS.Tokenizer;

public class DnsUpdateBuilder extends Message2 {

    private DnsName zone;
    private int dclass;

    public
    DnsUpdateBuilder(DnsName zone, int dclass) {
        // Rejects a relative zone before the header or any record is written.
        if (!zone.isAbsolute())
            throw new RelativeNameException(zone);
        DClass.check(dclass);
        // opcode 5 marks an update; section 0 names the zone
        getHeader().setOpcode(5);
        addRecord(DnsRecord.newRecord(zone, 6, dclass), 0);
        this.zone = zone;
        this.dclass = dclass;
    }

    public
    DnsUpdateBuilder(DnsName zone) {
        this(zone, 1);
    }

    private void
    addPrereq(DnsRecord r) {
        addRecord(r, 1);
    }

    private void
    addUpdate(DnsRecord r) {
        addRecord(r, 2);
    }

    public void
    requireNameInUse(DnsName name) {
        // The name form uses type 255 where requireRRsetExists takes a given type; both use class
        // 255, and the not-in-use forms below use 254 instead.
        addPrereq(DnsRecord.newRecord(name, 255, 255, 0));
    }

    public void
    requireRRsetExists(DnsName name, int type) {
        addPrereq(DnsRecord.newRecord(name, type, 255, 0));
    }

    public void
    requireRecord(DnsName name, int type, String s) throws IOException {
        addPrereq(DnsRecord.newRecord(name, type, dclass, 0, s, zone));
    }

    public void
    requireRecord(DnsName name, int type, Tokenizer st) throws IOException {
        addPrereq(DnsRecord.newRecord(name, type, dclass, 0, st, zone));
    }

    public void
    requireRecord(DnsRecord r) {
        addPrereq(r);
    }

    public void
    requireNameNotInUse(DnsName name) {
        addPrereq(DnsRecord.newRecord(name, 255, 254, 0));
    }

    public void
    requireRRsetNotExists(DnsName name, int type) {
        addPrereq(DnsRecord.newRecord(name, type, 254, 0));
    }

    public void
    addRecord(DnsName name, int type, long ttl, String s) throws IOException {
        addUpdate(DnsRecord.newRecord(name, type, dclass, ttl, s, zone));
    }

    public void
    addRecord(DnsName name, int type, long ttl, Tokenizer st) throws IOException {
        addUpdate(DnsRecord.newRecord(name, type, dclass, ttl, st, zone));
    }

    public void
    addRecord(DnsRecord r) {
        addUpdate(r);
    }

    public void
    addRecords(DnsRecord r[]) {
        for (int i = 0; i < r.length; i++)
            addRecord(r[i]);
    }

    public void
    addRecords(DnsResponse r) {
        // iterator() rotates, so records are added in a varying order and RrsigRecord entries are
        // left out.
        Iterator it = r.iterator();
        while (it.hasNext())
            addRecord((DnsRecord) it.next());
    }

    public void
    deleteRRsets(DnsName name) {
        addUpdate(DnsRecord.newRecord(name, 255, 255, 0));
    }

    public void
    deleteRRset(DnsName name, int type) {
        addUpdate(DnsRecord.newRecord(name, type, 255, 0));
    }

    public void
    deleteRecord(DnsName name, int type, String s) throws IOException {
        addUpdate(DnsRecord.newRecord(name, type, 254, 0, s, zone));
    }

    public void
    deleteRecord(DnsName name, int type, Tokenizer st) throws IOException {
        addUpdate(DnsRecord.newRecord(name, type, 254, 0, st, zone));
    }

    public void
    deleteRecord(DnsRecord r) {
        // Rewrites the record through withClassTtl with class 254 and TTL 0, the same values the
        // parsed deleteRecord forms pass.
        addUpdate(r.withClassTtl(254, 0));
    }

    public void
    deleteRecords(DnsRecord r[]) {
        for (int i = 0; i < r.length; i++)
            deleteRecord(r[i]);
    }

    public void
    deleteRecords(DnsResponse r) {
        // Like addRecords(DnsResponse), this walks the rotating iterator, so RrsigRecord entries
        // get no delete record.
        Iterator it = r.iterator();
        while (it.hasNext())
            deleteRecord((DnsRecord) it.next());
    }

    public void
    replaceRRset(DnsName name, int type, long ttl, String s) throws IOException {
        deleteRRset(name, type);
        addRecord(name, type, ttl, s);
    }

    public void
    replaceRRset(DnsName name, int type, long ttl, Tokenizer st) throws IOException {
        deleteRRset(name, type);
        addRecord(name, type, ttl, st);
    }

    public void
    replaceRecords(DnsRecord r[]) {
        for (int i = 0; i < r.length; i++)
            replaceRecord(r[i]);
    }

    public void
    replaceRecord(DnsRecord r) {
        // Removes the whole RRset of r's name and type, not only a matching record, then adds r
        // after it in section 2.
        deleteRRset(r.getName(), r.getRRType());
        addRecord(r);
    }

    public void
    replaceRRset(DnsResponse r) {
        // getName and getType read the first record, so an empty r throws IllegalStateException
        // before anything is added.
        deleteRRset(r.getName(), r.getType());
        Iterator it = r.iterator();
        while (it.hasNext())
            addRecord((DnsRecord) it.next());
    }

}
