/*
 * Holds a P-Charging-Vector charging id next to the parameters kept by the base class, and copies,
 * compares, encodes and resets both parts together.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * The P-Charging-Vector header (RFC 3455): "icid-value=" and the charging id, then parameters.
 */
public class IcidHeaderImpl extends ParameterizedHeaderBase implements ExtensionHeader {
    private String icid;

    /**
     * @param icid the charging id as written, quotes included if it was quoted.
     */
    public IcidHeaderImpl(String icid) {
        super("P-Charging-Vector");
        this.icid = icid;
    }

    protected IcidHeaderImpl(IcidHeaderImpl other) {
        super(other);
        this.icid = other.icid;
    }

    @Override
    public IcidHeaderImpl clone() {
        return new IcidHeaderImpl(this);
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when the base class parts match and the icid strings are identical as
        // written, so a quoted id and the same id unquoted differ.
        return other instanceof IcidHeaderImpl && super.equals(other) && icid.equals(((IcidHeaderImpl) other).icid);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // The id is written before the base class writes its part, so "icid-value=" always leads
        // the body.
        buffer.append("icid-value=").append(icid);
        return super.encodeBody(buffer);
    }

    @Override
    protected void setValueFromHeader(HeaderObject header) throws ParseException {
        super.setValueFromHeader(header);
        // The argument must be an IcidHeaderImpl; any other type fails this cast after the base
        // part has already been set.
        this.icid = ((IcidHeaderImpl) header).icid;
    }
}
