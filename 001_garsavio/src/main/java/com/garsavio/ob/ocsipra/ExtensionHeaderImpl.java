package com.garsavio.ob.ocsipra;

import javax.sip.header.ExtensionHeader;

/**
 * A header kept as its text: any header without a registered parser, and the base of the headers
 * whose value is one plain string.
 */
public class ExtensionHeaderImpl extends BaseHeader implements ExtensionHeader {
    private String value;

    public ExtensionHeaderImpl(String name, String value) {
        super(name);
        this.value = value;
    }

    protected ExtensionHeaderImpl(ExtensionHeaderImpl other) {
        super(other);
        this.value = other.value;
    }

    @Override
    public ExtensionHeaderImpl clone() {
        return new ExtensionHeaderImpl(this);
    }

    /**
     * Stores the text as it is: an unknown header has no parser to read it with.
     */
    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        return buffer.append(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExtensionHeaderImpl && super.equals(other) && value.equals(((ExtensionHeaderImpl) other).value);
    }
}
