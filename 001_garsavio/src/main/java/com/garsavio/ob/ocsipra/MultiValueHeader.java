/*
 * Holds the values of one header name in order and encodes them as SIP header lines. Values may be
 * lazy: parseValueAt replaces a LazyHeader step by step with its parsed values, and getValue,
 * removal and ValueIterator.next call it, so those paths hand out parsed headers. Encoding either
 * joins parsed values into one comma-separated line or writes one line per value, as the header
 * definition chooses. The compact flag is only turned on through added values or setCompact, and
 * it selects the short header name when one is defined.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.LazyParsingException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Header implementation supporting multi-valued headers and list encoding.
 */
class MultiValueHeader extends AbstractHeader {

    /**
     * The header definition comes from the first value, which also sets the initial compact flag.
     */
    MultiValueHeader(final HeaderValue headerValue) {
        this.definition = headerValue.getHeaderDefinition();
        addValue(headerValue, false);
    }

    /**
     * Builds a new list holding a clone of each value, so adding or removing values on the copy
     * leaves the original list unchanged.
     */
    protected MultiValueHeader(final MultiValueHeader other) {
        this.definition = other.definition;
        this.compact = other.compact;
        this.values = new ArrayList<HeaderValue>(other.values.size());
        for(int i = 0; i < other.values.size(); i++) {
            final HeaderValue headerValue = other.values.get(i);
            values.add(headerValue.clone());
        }
    }

    @Override
    HeaderObject getValue() {
        // Parses the first value if it is lazy; an empty header gives null.
        return values.isEmpty() ? null : parseValueAt(0).getParsedHeader();
    }

    @Override
    ListIterator getValues() {
        return new ValueIterator();
    }

    @Override
    String getUnparsedValue() {
        // Encodes only the body of the first value, without the header name and without parsing
        // it.
        return values.isEmpty() ? null : values.get(0).encodeBody(new StringEncodeBuffer()).toString();
    }

    @Override
    String[] getUnparsedValues() {
        // An empty header returns null rather than an empty array.
        if (values.isEmpty()) {
            return null;
        }
        final ArrayList<String> list = new ArrayList<String>(values.size());
        for (int i = 0; i < values.size(); i++) {
            list.add(values.get(i).encodeBody(new StringEncodeBuffer()).toString());
        }

        return list.toArray(new String[list.size()]);
    }

    @Override
    void setValue(final HeaderValue headerValue) {
        // Compact is OR-ed in, so replacing all values never switches an already compact header
        // back to the full name.
        values.clear();
        updateCompact(headerValue);
        values.add(headerValue);
    }

    @Override
    void addValue(final HeaderValue headerValue, final boolean first) {
        updateCompact(headerValue);
        if (first) {
            values.add(0, headerValue);
        } else {
            values.add(headerValue);
        }
    }

    @Override
    boolean removeFirstValue() {
        // Parsing first splits a lazy first entry so that only its first parsed value is removed,
        // not the rest of its text. Returns true when the header is left empty; an empty list
        // throws IndexOutOfBoundsException.
        parseValueAt(0);
        values.remove(0);
        return values.isEmpty();
    }

    @Override
    boolean removeLastValue() {
        // Parsing the last entry until it is no longer lazy, so the entry removed is a parsed value.
        while (values.get(values.size() - 1) instanceof LazyHeader) {
            parseValueAt(values.size() - 1);
        }
        values.remove(values.size() - 1);
        return values.isEmpty();
    }

    @Override
    void setCompact(final boolean compact) {
        // Compact output is only possible when the definition has a compact name.
        this.compact = compact && definition.getCompactName() != null;
    }

    @Override
    boolean isCompact() {
        return compact;
    }

    @Override
    String getName() {
        return compact ? definition.getCompactName() : definition.getName();
    }

    @Override
    boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    boolean isUnknownHeader() {
        // A definition index of -1 marks an unknown header.
        return definition.getIndex() == -1;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof MultiValueHeader) {
            // Equal when the compact flag, the full name and the value lists all match.
            return (compact == ((MultiValueHeader)o).compact
                    && definition.getName().equals(((MultiValueHeader)o).definition.getName())
                    && values.equals(((MultiValueHeader)o).values));
        }
        return false;
    }

    /**
     * Example: values [L], where L yields [a] and has more, become [a, L] and a is returned; when
     * L then yields [b] and is exhausted, L is removed before insertion, giving [a, b]. A value
     * that is not lazy is returned as it is.
     */
    private HeaderValue parseValueAt(final int nextIndex) throws LazyParsingException {
        final HeaderValue value = values.get(nextIndex);
        if (value instanceof LazyHeader) {
            final HeaderValue[] headerValues = ((LazyHeader)value).parseNext();

            // insert the parsed values, dropping the lazy value once it has no more
            if (!((LazyHeader)value).hasMoreValues()) {
                values.remove(nextIndex);
            }
            for(int i = 0; i < headerValues.length; i++) {
                values.add(i + nextIndex, headerValues[i]);
            }

            return headerValues[0];
        }
        return value;
    }

    private void updateCompact(final HeaderValue headerValue) {
        // Sticky: once any added value is compact, the header stays compact until
        // setCompact(false).
        compact |= headerValue.isCompact();
    }

    @Override
    public EncodeBuffer encode(final EncodeBuffer buf) {
        if (values.isEmpty()) {
            // An empty header writes nothing, not even the name.
            return buf;
        }

        return definition.isEncodeableAsList() ? encodeAsList(buf) : encodeSeparately(buf);
    }

    @Override
    public MultiValueHeader clone() {
        return new MultiValueHeader(this);
    }

    HeaderDefinition getHeaderDef() {
        return definition;
    }

    private EncodeBuffer encodeAsList(final EncodeBuffer buf) {
        // Parsed values share one name and are joined with comma and space; each unparsed value
        // gets its own line with the name, and a parsed value after it starts a new line. Example:
        // [p1, p2, u1, p3] gives "Name: p1, p2", CRLF, "Name: u1", CRLF, "Name: p3"; no CRLF
        // follows the last line.
        boolean first = true;
        boolean unparsed = false;
        // Iterates a shallow copy, so changes to the values list during encoding do not disturb
        // the loop.
        final Iterator iterator = ((ArrayList)values.clone()).iterator();
        while (iterator.hasNext()) {
            final HeaderValue value = (HeaderValue)iterator.next();
            if (value.isParsed()) {
                if (first) {
                    encodeName(buf);
                    first = false;
                } else if (!unparsed) {
                    buf.append(',').append(' ');
                }
                value.encodeBody(buf);
                unparsed = false;
            } else {
                if (!unparsed && !first) {
                    buf.append("\r\n");
                }
                encodeName(buf);
                value.encodeBody(buf);
                if (iterator.hasNext()) {
                    buf.append("\r\n");
                }
                unparsed = true;
                first = true;
            }
        }
        return buf;
    }

    private EncodeBuffer encodeSeparately(final EncodeBuffer buf) {
        // One "Name: body" line per value, with CRLF between lines but not after the last.
        final Iterator i = ((ArrayList)values.clone()).iterator();
        while (i.hasNext()) {
            final HeaderValue headerValue = (HeaderValue)i.next();
            encodeName(buf);
            headerValue.encodeBody(buf);
            if (i.hasNext()) {
                buf.append("\r\n");
            }
        }
        return buf;
    }

    private EncodeBuffer encodeName(final EncodeBuffer buf) {
        // Uses the same compact choice as getName.
        buf.append(compact ? definition.getCompactName() : definition.getName());
        buf.append(':').append(' ');
        return buf;
    }

    /**
     * {@link ListIterator} over the values of this header, parsing lazy values as they are reached.
     */
    private class ValueIterator implements ListIterator {
        private int index = 0;
        /**
         * Index of the entry last returned by next or previous, or -1 after add or remove, when
         * set and remove throw IllegalStateException.
         */
        private int lastReturned = -1;

        ValueIterator() {
        }

        //-------------------------------------------------------------------------
        // ListIterator

        @Override
        public int nextIndex() {
            return index;
        }

        @Override
        public int previousIndex() {
            return index - 1;
        }

        @Override
        public boolean hasNext() {
            return index < values.size();
        }

        @Override
        public boolean hasPrevious() {
            return index != 0;
        }

        @Override
        public void add(final Object o) {
            try {
                final HeaderHolder headerHolder = new HeaderHolder((HeaderObject)o, definition);
                updateCompact(headerHolder);
                // Wraps the object in a HeaderHolder, inserts it at the cursor and moves past it,
                // so a following next returns the entry after it.
                values.add(index++, headerHolder);
                lastReturned = -1;
            } catch (IndexOutOfBoundsException indexoutofboundsexception) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public void remove() {
            if (lastReturned == -1) {
                throw new IllegalStateException();
            }
            values.remove(lastReturned);
            // After next the removed entry lies before the cursor, so the cursor moves back; after
            // previous it does not.
            if (lastReturned < index) {
                index--;
            }
            lastReturned = -1;
        }

        @Override
        public void set(final Object o) {
            if (lastReturned == -1) {
                throw new IllegalStateException();
            }
            try {
                final HeaderHolder headerHolder = new HeaderHolder((HeaderObject)o, definition);
                updateCompact(headerHolder);
                values.set(lastReturned, headerHolder);
            } catch (IndexOutOfBoundsException indexoutofboundsexception) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public Object next() {
            try {
                // Parses a lazy entry at the cursor before returning it; past the end values.get
                // throws, and NoSuchElementException is reported instead.
                final HeaderValue value = parseValueAt(index);
                lastReturned = index++;
                return value.getParsedHeader();
            } catch (IndexOutOfBoundsException indexoutofboundsexception) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public Object previous() {
            try {
                final int prev = index - 1;
                // Unlike next, reads the entry without calling parseValueAt.
                final HeaderValue value = values.get(prev);
                index = prev;
                lastReturned = prev;
                return value.getParsedHeader();
            } catch (IndexOutOfBoundsException indexoutofboundsexception) {
                throw new NoSuchElementException();
            }
        }

    }

    private boolean compact = false;

    private final HeaderDefinition definition;
    private ArrayList<HeaderValue> values = new ArrayList<HeaderValue>(3);

}
