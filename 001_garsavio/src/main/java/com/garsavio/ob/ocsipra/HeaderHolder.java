package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.LazyParsingException;

/**
 * A parsed header value held in a message: the parsed twin of {@link LazyHeader}.
 */
public class HeaderHolder extends HeaderValue {
    private final HeaderObject header;

    public HeaderHolder(HeaderObject header, HeaderDefinition definition) {
        super(definition);
        this.header = header;
    }

    /**
     * The copy holds a clone of the header.
     */
    protected HeaderHolder(HeaderHolder other) {
        super(other);
        this.header = (HeaderObject) other.header.clone();
    }

    @Override
    HeaderObject getParsedHeader() {
        return header;
    }

    @Override
    boolean isParsed() {
        return true;
    }

    @Override
    HeaderValue[] parse() throws LazyParsingException {
        return new HeaderValue[] { this };
    }

    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        buffer.append(isCompact() ? getCompactName() : getName()).append(':').append(' ');
        return encodeBody(buffer);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        return ((BaseHeader) header).encodeBody(buffer);
    }

    /**
     * Unlike HeaderValue's, this compares the headers held, not only their names.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof HeaderHolder && super.equals(other) && header.equals(((HeaderHolder) other).header);
    }

    @Override
    public HeaderHolder clone() {
        return new HeaderHolder(this);
    }
}
