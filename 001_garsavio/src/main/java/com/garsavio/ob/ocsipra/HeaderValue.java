package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.HeaderParser;
import com.garsavio.javax.sip.LazyParsingException;

/**
 * Base class for all header values, this class and sub-classes are used to
 * represent the parsed value of the header located in a Message.
 */
public abstract class HeaderValue extends AbstractSipObject {

    /**
     * The compact flag starts from the definition and can later be changed through setCompact.
     */
    protected HeaderValue(HeaderDefinition def) {
        this.def = def;
        this.compact = def.isCompact();
    }

    /*
     * Copy constructor.
     */
    protected HeaderValue(HeaderValue copy) {
        // The definition object is shared with the copy, not duplicated.
        def = copy.def;
        compact = copy.compact;
    }

    abstract HeaderObject getParsedHeader();

    abstract boolean isParsed();

    /**
     * Parsing one stored value can yield more than one header value, so the result is an array.
     */
    abstract HeaderValue[] parse() throws LazyParsingException;
    
    @Override
    public boolean equals(Object value) {
        // Equality looks only at the header name, so two values of the same header compare equal
        // whatever they hold.
        return value == this || ((value instanceof HeaderValue) && def.getName().equals(((HeaderValue) value).def.getName()));
    }

    @Override
    public abstract HeaderValue clone();

    /**
     * Encodes this HeaderValue into the specified EncodeBuffer.
     */
    @Override
    public abstract EncodeBuffer encode(EncodeBuffer buffer);

    /**
     * Encodes only the body of this HeaderValue into the specified
     * EncodeBuffer.
     */
    public abstract EncodeBuffer encodeBody(EncodeBuffer buffer);

    public String getName() {
        return def.getName();
    }

    /**
     * Gets the compact name of this HeaderValue.
     * 
     */
    public String getCompactName() {
        return def.getCompactName();
    }

    /**
     * Returns true if this is a singleton header, false otherwise.
     * 
     */
    public boolean isSingleton() {
        return def.isSingleton();
    }

    /**
     * Gets a value indicating whether this header is to be encoded in compact
     * form.
     * 
     */
    public boolean isCompact() {
        return compact;
    }

    /**
     * Gets a value indicating whether this header might be encoded in a
     * comma-separated list, regardless of compactness.
     * 
     */
    public boolean isEncodeableAsList() {
        return def.isEncodeableAsList();
    }

    public HeaderParser getParser() {
        return def.getParser();
    }

    protected final HeaderDefinition getHeaderDefinition() {
        return def;
    }

    void setCompact(boolean value) {
        // Compact form sticks only when the definition has a compact name; asking for it otherwise
        // leaves the flag false.
        compact = value && def.getCompactName() != null;
    }

    private final HeaderDefinition def;

    private boolean compact;
}
