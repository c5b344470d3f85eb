/*
 * Stores one SIP message's headers and keeps them in the order they were first added. Names with a
 * slot in the shared HeaderRegistry go into a fixed array, and any other name goes into a
 * case-insensitive map that is only created when first needed. Every entry is also linked into one
 * insertion-ordered list. Iteration, encoding, equality and serialization all walk that list.
 * Removing a header only nulls the entry's value, so the entry keeps its place and the iterator
 * skips it.
 */
package com.garsavio.ob.ocsipra;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

class HeaderTable extends AbstractSipObject implements Externalizable, Iterable<AbstractHeader> {
    public HeaderTable() {
    }

    /**
     * Clones each live header in list order, so the copy keeps the same order. Passing true to put
     * means replaced flags are not carried over.
     */
    protected HeaderTable(HeaderTable source) {
        for (AbstractHeader header : source) {
            this.put(header.getName(), (AbstractHeader) header.clone(), true);
        }
    }

    /**
     * Returns null both for a name never added and for a removed header, because a removed entry
     * holds a null value.
     */
    AbstractHeader get(String name) {
        HeaderEntry entry = findEntry(name);
        return entry == null ? null : entry.getValue();
    }

    // When options is false, an existing entry is marked as replaced.
    void put(String name, AbstractHeader value, boolean options) {
        // An index of -1 means the registry has no slot for this name, so the entry is looked up
        // in, or added to, the map instead.
        int index = indexOf(name);
        HeaderEntry entry = index != -1 ? commonHeaders[index] : findOtherEntry(name);
        if (entry != null) {
            // Putting a header that was removed reuses its old entry, so it comes back at its
            // original list position rather than at the end.
            entry.setValue(value);
            if (!options) {
                entry.markReplaced();
            }
        } else {
            // The HeaderEntry constructor appends itself to the list, so the new header is ordered
            // last.
            entry = new HeaderEntry(value);
            if (index != -1) {
                commonHeaders[index] = entry;
            } else {
                addOtherEntry(name, entry);
            }
        }
    }

    /**
     * Returns false for unknown names. The flag stays set after remove, because clearValue does
     * not reset it.
     */
    boolean isReplaced(String name) {
        int index = indexOf(name);
        HeaderEntry entry = index != -1 ? commonHeaders[index] : findOtherEntry(name);
        return entry != null && entry.isMarkedReplaced();
    }

    void remove(String name) {
        HeaderEntry entry = findEntry(name);
        if (entry != null) {
            // The entry stays in its array slot or map and in the list. Only its value is dropped.
            entry.clearValue();
        }

    }

    void removeFirst(String name) {
        HeaderEntry entry = findEntry(name);
        if (entry != null && !entry.isRemoved()) {
            AbstractHeader value = entry.getValue();
            // The entry is cleared only when removeFirstValue returns true. Otherwise the header
            // keeps its remaining values.
            if (value.removeFirstValue()) {
                entry.clearValue();
            }

        }
    }

    void removeLast(String name) {
        HeaderEntry entry = findEntry(name);
        if (entry != null && !entry.isRemoved()) {
            AbstractHeader value = entry.getValue();
            if (value.removeLastValue()) {
                entry.clearValue();
            }

        }
    }

    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {

        // The iterator already skips removed entries. Headers reporting isEmpty are also left out,
        // and each written header is followed by CRLF.
        for (AbstractHeader header : this) {
            if (!header.isEmpty()) {
                header.encode(buffer);
                buffer.append("\r\n");
            }
        }

        return buffer;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other == null) {
            return false;
        } else if (other instanceof HeaderTable) {
            HeaderTable table = (HeaderTable) other;
            // Live headers compare by value only, so equal tables need not have equal list order.
            int count = 0;
            for (AbstractHeader header : this) {
                if (!header.equals(table.get(header.getName()))) {
                    return false;
                }
                count++;
            }
            for (AbstractHeader header : table) {
                count--;
            }
            return count == 0;
        } else {
            return false;
        }
    }

    @Override
    public HeaderTable clone() {
        return new HeaderTable(this);
    }

    private static int indexOf(String headerName) {
        // Both the registry and the slot array are static or sized from it, so every table uses
        // the same slot numbers.
        return headerIndex.lookup(headerName).getIndex();
    }

    @Override
    public Iterator<AbstractHeader> iterator() {
        return new HeaderIterator();
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads headers until it sees a false marker. Each header is stored under its own name, so
        // a repeated name overwrites the earlier one.
        while (input.readBoolean()) {
            AbstractHeader header = (AbstractHeader) input.readObject();
            put(header.getName(), header, true);
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes each live header preceded by true, then a final false, which is the format
        // readExternal expects.
        for (AbstractHeader header : this) {
            output.writeBoolean(true);
            output.writeObject(header);
        }
        output.writeBoolean(false);
    }

    // Entries form a linked list in insertion order; a removed entry keeps its place with a null value.
    private class HeaderEntry {
        private AbstractHeader value;
        private HeaderTable.HeaderEntry next;
        private boolean replaced;

        /**
         * Constructing an entry links it into the owning table's list as a side effect, so an
         * entry must only be created when it will also be stored.
         */
        HeaderEntry(AbstractHeader theHeader) {
            this.value = theHeader;
            if (HeaderTable.this.firstHeader == null) {
                HeaderTable.this.firstHeader = this;
                HeaderTable.this.lastHeader = this;
            } else {
                HeaderTable.this.lastHeader.next = this;
                HeaderTable.this.lastHeader = this;
            }

        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else {
                // A removed entry holds null, and equals only another removed entry.
                return other instanceof HeaderEntry && Objects.equals(this.value, ((HeaderEntry) other).value);
            }
        }

        AbstractHeader getValue() {
            return this.value;
        }

        void setValue(AbstractHeader theValue) {
            // Null is rejected here. clearValue is the only way to mark an entry removed.
            if (theValue == null) {
                throw new NullPointerException();
            } else {
                this.value = theValue;
            }
        }

        void clearValue() {
            this.value = null;
        }

        boolean isRemoved() {
            return this.value == null;
        }

        void markReplaced() {
            this.replaced = true;
        }

        boolean isMarkedReplaced() {
            return this.replaced;
        }
    }

    private HeaderEntry findEntry(String name) {
        int index = indexOf(name);
        return index != -1 ? commonHeaders[index] : findOtherEntry(name);
    }

    private HeaderEntry findOtherEntry(String name) {
        // Skips the lookup while the shared empty map is still in place.
        return otherHeaders == EMPTY_OTHER ? null : (HeaderTable.HeaderEntry) otherHeaders.get(name);
    }

    private void addOtherEntry(String header, HeaderTable.HeaderEntry entry) {
        // Swaps in a map owned by this table before the first write, so the shared static empty
        // map is never modified.
        if (otherHeaders == EMPTY_OTHER) {
            otherHeaders = new CaseInsensitiveMap<>(true);
        }

        otherHeaders.put(header, entry);
    }

    private class HeaderIterator implements Iterator<AbstractHeader> {
        private HeaderEntry next;

        HeaderIterator() {
            this.next = HeaderTable.this.firstHeader;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            // Does not move the cursor. next calls skipRemoved again and does the advancing.
            return this.skipRemoved() != null;
        }

        @Override
        public AbstractHeader next() {
            HeaderEntry entry = this.skipRemoved();
            if (entry == null) {
                throw new NoSuchElementException();
            } else {
                // Moves the cursor past the returned entry. Any removed entries after it are
                // skipped on the next call.
                this.next = entry.next;
                return entry.getValue();
            }
        }

        private HeaderEntry skipRemoved() {

            HeaderEntry entry;
            // The loop body is empty. It stops at the first entry that still holds a value, or at
            // the end of the list.
            for (entry = this.next; entry != null && entry.isRemoved(); entry = entry.next) {
            }

            return entry;
        }

    }

    /**
     * One slot per registry header, with null until that header is first put.
     */
    private HeaderEntry[] commonHeaders = new HeaderEntry[headerIndex.getHeaderCount()];
    // Shared empty map, replaced by a table-owned map on the first uncommon header.
    private CaseInsensitiveMap<HeaderEntry> otherHeaders = EMPTY_OTHER;
    private HeaderEntry firstHeader = null;
    private HeaderEntry lastHeader = null;
    private static final HeaderRegistry headerIndex = HeaderRegistry.getInstance();
    private static final CaseInsensitiveMap<HeaderTable.HeaderEntry> EMPTY_OTHER = new CaseInsensitiveMap<>();
}
