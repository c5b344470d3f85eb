/*
 * Singleton table of header definitions keyed case-insensitively by full name and, when given,
 * compact name. Both keys map to the same HeaderEntry. Lookups return that entry's compact view
 * when the key matched the compact name. Each entry takes the next index from headerCount when
 * created. The byte-buffer lookup returns null for unknown names. The CharSequence lookup returns
 * a fresh definition with index -1 and no parser. Deserialized definitions resolve through
 * readResolve back to the live registry object for their name.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderParser;

import java.io.ObjectStreamException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Header registry and dispatch table.
 */
public class HeaderRegistry {

    private HeaderRegistry() {
    }

    public static HeaderRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String name, boolean singleton, boolean encodeAsList, HeaderParser headerParser) {
        this.register(name, null, singleton, encodeAsList, headerParser);
    }

    /**
     * Re-registering a name replaces its table mapping, but headerCount still advances, so the
     * replaced entry's index is not reused. A compact name equal to another header's full name
     * overwrites that mapping too.
     */
    public void register(String name, String compactName, boolean singleton, boolean encodeAsList, HeaderParser headerParser) {
        HeaderEntry entry = new HeaderEntry(name, compactName, singleton, encodeAsList, headerParser);
        headerTable.put(name, entry);
        if (compactName != null) { headerTable.put(compactName, entry); }
    }


    /**
     * Reads length bytes starting at buffer.position() + offset. Unlike the CharSequence lookup,
     * an unknown name yields null here.
     */
    HeaderDefinition lookup(ByteBuffer buffer, int offset, int length) {
        Map.Entry e = headerTable.getEntry(buffer, offset, length);
        if (e == null) { return null; }

        final HeaderEntry entry = (HeaderEntry) e.getValue();

        final String compactName = entry.getCompactName();
        // With compact name "v" for "Via", the single byte "V" passes the case-insensitive compare
        // and returns the compact view. "VIA" fails the length check and returns the full entry.
        if (compactName != null && matchesBuffer(compactName, buffer, offset, length, true))
            return entry.getCompactEntry();

        return entry;
    }

    /**
     *
     * @param name the header name to look up
     * @return a definition for the specified name. This will never return null, if the name was not
     * recognised a HeaderDefinition implementation with a -1 index will be returned.
     *
     */
    public HeaderDefinition lookup(CharSequence name) {
        Map.Entry e = headerTable.getEntry(name, 0, name.length());
        if (e == null) { return createUnknown(name.toString()); }

        HeaderEntry entry = (HeaderEntry) e.getValue();

        // The compact view is chosen only when the whole name equals the compact name ignoring
        // case; any other key found in the table returns the full entry.
        if (entry.getCompactName() != null && entry.getCompactName().equalsIgnoreCase(name.toString())) {
            return entry.getCompactEntry();
        }

        return entry;
    }

    public int getHeaderCount() {
        return headerCount;
    }


    /**
     * Uses absolute get, so the buffer's position is unchanged. Each byte is cast straight to char
     * and compared either exactly or by upper-casing both sides.
     */
    private boolean matchesBuffer(final String name, final ByteBuffer buffer, final int offset, final int length, final boolean ignoreCase) {
        if (name.length() != length) { return false; }
        int bufpos = buffer.position() + offset;
        for (int pos = 0; pos < length; pos++) {
            char c1 = name.charAt(pos);
            char c2 = (char) buffer.get(bufpos + pos);
            if (ignoreCase) {
                if (c1 != c2 && Character.toUpperCase(c1) != Character.toUpperCase(c2))
                    return false;
            } else if (c1 != c2) {
                return false;
            }
        }
        return true;
    }

    private HeaderDefinition createUnknown(String name) {
        return new UnknownHeaderName(name);
    }

    /**
     * Never stored in the table, so each unknown lookup builds a new one. readResolve looks the
     * name up again, and yields the real entry if that name has been registered since.
     */
    private static final class UnknownHeaderName implements HeaderDefinition {
        private final String name;

        private UnknownHeaderName(String name) {
            this.name = name;
        }

        public String getName() { return name; }

        public boolean isCompact() { return false; }

        public String getCompactName() { return null; }

        public boolean isSingleton() { return false; }

        public boolean isEncodeableAsList() { return false; }

        public HeaderParser getParser() { return null; }

        public int getIndex() { return -1; }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE.lookup(name);
        }
    }

    private static class HeaderEntry implements HeaderDefinition {
        private String name;
        private String compactName;
        /**
         * readResolve swaps a deserialized copy for the registry's entry by name, so the transient
         * index, flags, parser and compact view are taken from the live entry, not the stream.
         */
        private transient int index;
        private transient boolean singleton;
        private transient boolean encodeAsList;
        private transient HeaderParser parser;
        private transient HeaderDefinition compactEntry;

        HeaderEntry(String name, String compactName, boolean singleton, boolean encodeAsList, HeaderParser parser) {
            this.name = name;
            this.compactName = compactName;
            this.singleton = singleton;
            this.encodeAsList = encodeAsList;
            this.parser = parser;
            // Indexes come from the singleton's counter, so entries can be built only after
            // INSTANCE is assigned; registrations in order get 0, 1, 2 and so on.
            this.index = INSTANCE.headerCount++;
            this.compactEntry = (compactName == null) ? null : new CompactEntry();
        }

        public String getName() { return name; }

        public String getCompactName() { return compactName; }

        public boolean isCompact() { return false; }

        public boolean isSingleton() { return singleton; }

        public boolean isEncodeableAsList() { return encodeAsList; }

        public HeaderParser getParser() { return parser; }

        public int getIndex() { return index; }

        private HeaderDefinition getCompactEntry() {
            return compactEntry;
        }

        /**
         * Shares every property with its outer entry except isCompact. Its readResolve looks up
         * the compact name, so deserialization returns the compact view again.
         */
        private final class CompactEntry implements HeaderDefinition {
            public String getName() { return HeaderEntry.this.name; }

            public String getCompactName() { return HeaderEntry.this.compactName; }

            public boolean isCompact() { return true; }

            public boolean isSingleton() { return HeaderEntry.this.singleton; }

            public boolean isEncodeableAsList() { return HeaderEntry.this.encodeAsList; }

            public HeaderParser getParser() { return HeaderEntry.this.parser; }

            public int getIndex() { return HeaderEntry.this.index; }

            private Object readResolve() throws ObjectStreamException {
                return INSTANCE.lookup(HeaderEntry.this.compactName);
            }
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE.lookup(name);
        }
    }

    private final CaseInsensitiveMap<HeaderEntry> headerTable = new CaseInsensitiveMap<HeaderEntry>(true);
    private int headerCount = 0;

    /**
     * INSTANCE is assigned before the static block below runs, so SipMessageParser's registrations
     * find a non-null registry.
     */
    private static final HeaderRegistry INSTANCE = new HeaderRegistry();

    /*
     * The standard headers are registered by SipMessageParser's static block. It is loaded with the
     * registry, so that no lookup or header table sees the registry before they are in it.
     */
    static {
        try {
            Class.forName(SipMessageParser.class.getName(), true, HeaderRegistry.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // A missing parser class makes HeaderRegistry's initialization fail, so the class
            // cannot be used.
            throw new ExceptionInInitializerError(e);
        }
    }
}
