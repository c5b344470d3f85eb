/*
 * Holds an X-Flow-ID header whose body is one non-null string, written out verbatim by encodeBody.
 * The copy constructor backs clone, and setValueFromHeader refreshes the base state first and then
 * takes the flow string from another instance of this class.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.header.FlowIDHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

public class FlowIDHeaderImpl extends BaseHeader implements FlowIDHeader, ExtensionHeader {

    public FlowIDHeaderImpl(String flowID) {
        super("X-Flow-ID");

        if (flowID == null) {
            throw new NullPointerException("flowID");
        }

        this.flowID = flowID;
    }

    protected FlowIDHeaderImpl(FlowIDHeaderImpl copy) {
        super(copy);
        this.flowID = copy.flowID;
    }

    @Override
    public FlowIDHeaderImpl clone() {
        return new FlowIDHeaderImpl(this);
    }

    @Override
    public String getFlowID() {
        return flowID;
    }

    @Override
    protected void setValueFromHeader(HeaderObject header) throws ParseException {
        super.setValueFromHeader(header);
        // The argument must be a FlowIDHeaderImpl; any other header type fails the cast with
        // ClassCastException.
        this.flowID = ((FlowIDHeaderImpl) header).flowID;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        buffer.append(flowID);
        return buffer;
    }

    private String flowID;
}
